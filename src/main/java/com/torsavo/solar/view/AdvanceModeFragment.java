/*
 * Shows live charging readings for one device as text: battery voltage, charge current, charge
 * power and lifetime power. Charge current and power are also plotted on two scrolling line
 * charts. onCreateView inflates the layout and configures both charts, and onResume starts a
 * runnable that calls updateView() every second until onPause removes it. Each tick reads the
 * device last passed to updateView(Device), writes the text fields and appends one point to each
 * chart. Passing a different device object wipes both chart histories.
 */
package com.torsavo.solar.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsavo.solar.R;
import com.torsavo.solar.module.Device;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.LinkedList;

public class AdvanceModeFragment extends SolarFragment {
	private View mRootView;
	private LineChart mCurrentLineChart;
	private LineChart mPowerLineChart;
	private LinkedList<Entry> mCurrentData;
	private ImageButton mBreakButton;
	private TextView mBatteryVoltage;
	private TextView mChargeCurrent;
	private TextView mChargePower;
	private TextView mLifeTimePower;
	private Device mCurrentDevice;
	
	private Handler mHandler;
	/**
	 * Re-posts itself 1000 ms after each refresh, so while it is posted the view refreshes once a
	 * second on the handler's thread. Removing the callback is the only thing that ends the loop.
	 */
	private Runnable updateViewRunnable = new Runnable() {
        @Override
        public void run() {
        	updateView();
        	mHandler.postDelayed(this, 1000);
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.advance_mode_view, container, false);
		
		mCurrentLineChart = (LineChart)mRootView.findViewById(R.id.chart_current);
		 
        //init chart entry
        createCurrentChartEntry();
        
        mPowerLineChart = (LineChart)mRootView.findViewById(R.id.chart_power);
        createPowerChartEntry();
        
        mBatteryVoltage =(TextView)mRootView.findViewById(R.id.battery_voltage);
        mChargeCurrent = (TextView)mRootView.findViewById(R.id.charge_ampere);
        mChargePower = (TextView)mRootView.findViewById(R.id.charge_watt);
        mLifeTimePower = (TextView)mRootView.findViewById(R.id.life_time_watt);
        
        // Fills the text and adds a first chart point right away if a device was set before the
        // view existed. With no device yet it does nothing.
        updateView();
		// Created here because onCreateView runs before onResume, which is the first place the
		// handler is used.
		mHandler = new Handler();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the once-a-second refresh loop. The first run happens as soon as the handler's
		// looper reaches it.
		mHandler.post(updateViewRunnable);
	}
	
	@Override
	public void onPause() {
		// Without this the runnable would keep re-posting itself after the fragment is paused.
		mHandler.removeCallbacks(updateViewRunnable);
		super.onPause();
	}
	
	private void createCurrentChartEntry() {
		mCurrentLineChart.getDescription().setEnabled(false);

		// disable touch gestures
		mCurrentLineChart.setTouchEnabled(false);

		// disable dragging, enable scaling
		mCurrentLineChart.setDragEnabled(false);
		mCurrentLineChart.setScaleEnabled(true);

		mCurrentLineChart.setDrawGridBackground(true);
		mCurrentLineChart.setGridBackgroundColor(Color.WHITE);

		// set an alternative background color
		mCurrentLineChart.setPinchZoom(false);
		mCurrentLineChart.setBackgroundColor(Color.WHITE);
		// Only this later grid colour call takes effect, so the plot area is black.
		mCurrentLineChart.setGridBackgroundColor(Color.BLACK);

		// The chart starts with empty data and no data set. addCurrentEntry creates the set when
		// the first point arrives.
		LineData data = new LineData();
		data.setValueTextColor(Color.WHITE);

		// add empty data
		mCurrentLineChart.setData(data);

		// get the legend (only possible after setting data)
		Legend l = mCurrentLineChart.getLegend();

		// modify the legend ...
		l.setEnabled(false);
		l.setForm(Legend.LegendForm.LINE);
		l.setTextColor(Color.WHITE);

		XAxis xl = mCurrentLineChart.getXAxis();
		xl.setTextColor(Color.BLACK);
		xl.setDrawGridLines(false);
		xl.setAvoidFirstLastClipping(true);
		xl.setEnabled(false);

		YAxis leftAxis = mCurrentLineChart.getAxisLeft();
		leftAxis.setTextColor(Color.BLACK);
		// A fixed axis range keeps the scale from jumping as readings change. The axis does not
		// grow for points outside -2.5 to 30.
		leftAxis.setAxisMaximum(30f);
		leftAxis.setAxisMinimum(-2.5f);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = mCurrentLineChart.getAxisRight();
		rightAxis.setEnabled(false);
	}
	
	private void createPowerChartEntry() {
		mPowerLineChart.getDescription().setEnabled(false);

		// disable touch gestures
		mPowerLineChart.setTouchEnabled(false);

		// disable dragging, enable scaling
		mPowerLineChart.setDragEnabled(false);
		mPowerLineChart.setScaleEnabled(true);

		mPowerLineChart.setDrawGridBackground(true);
		mPowerLineChart.setGridBackgroundColor(Color.WHITE);

		// set an alternative background color
		mPowerLineChart.setPinchZoom(false);
		mPowerLineChart.setBackgroundColor(Color.WHITE);
		mPowerLineChart.setGridBackgroundColor(Color.BLACK);

		LineData data = new LineData();
		data.setValueTextColor(Color.WHITE);

		// add empty data
		mPowerLineChart.setData(data);

		// get the legend (only possible after setting data)
		Legend l = mPowerLineChart.getLegend();

		// modify the legend ...
		l.setEnabled(false);
		l.setForm(Legend.LegendForm.LINE);
		l.setTextColor(Color.WHITE);

		XAxis xl = mPowerLineChart.getXAxis();
		xl.setTextColor(Color.BLACK);
		xl.setDrawGridLines(false);
		xl.setAvoidFirstLastClipping(true);
		xl.setEnabled(false);

		YAxis leftAxis = mPowerLineChart.getAxisLeft();
		leftAxis.setTextColor(Color.BLACK);
		// Fixed range of -50 to 600 for the power chart, set independently of the incoming data.
		leftAxis.setAxisMaximum(600f);
		leftAxis.setAxisMinimum(-50f);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = mPowerLineChart.getAxisRight();
		rightAxis.setEnabled(false);
	}
	
	/**
	 * Builds the one line style used by both charts: a blue line of width 2 with no circles and no
	 * value labels.
	 */
	private LineDataSet createSet() {
		LineDataSet set = new LineDataSet(null, "Dynamic Data");
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(ColorTemplate.getHoloBlue());
		set.setCircleColor(Color.WHITE);
		set.setLineWidth(2f);
		set.setFillAlpha(65);
		set.setFillColor(Color.rgb(207, 136, 30));
		set.setDrawCircles(false);
		set.setValueTextColor(Color.rgb(207, 136, 30));
		set.setValueTextSize(1f);
		set.setDrawValues(false);
		return set;
	}
	
	private void addCurrentEntry(float current) {

		LineData data = mCurrentLineChart.getData();

		if (data != null) {
			// Null on the first point and again after clearValues empties the data, so a fresh set
			// is created and x numbering restarts at 0.
			ILineDataSet set = data.getDataSetByIndex(0);
			if (set == null) {
				set = createSet();
				data.addDataSet(set);
			}

			// The x value is the set's count before the add, so points get x = 0, 1, 2 and so on.
			// At one tick a second, x counts seconds since the set began.
			data.addEntry(new Entry(set.getEntryCount(), current), 0);
			data.notifyDataChanged();
			// let the chart know it's data has changed
			mCurrentLineChart.notifyDataSetChanged();
			// limit the number of visible entries
			mCurrentLineChart.setVisibleXRangeMaximum(30);
			// Setting both max and min to 30 fixes the window at 30 x units. moveViewToX then
			// scrolls to the newest point; for example, after 45 points (x 0 to 44) the view moves
			// to the right end.
			mCurrentLineChart.setVisibleXRangeMinimum(30);
			mCurrentLineChart.moveViewToX(data.getEntryCount()+2);
		}	
	}
	
	private void addPowerEntry(float power) {

		LineData data = mPowerLineChart.getData();

		if (data != null) {
			ILineDataSet set = data.getDataSetByIndex(0);
			if (set == null) {
				set = createSet();
				data.addDataSet(set);
			}

			// Same steps as addCurrentEntry, applied to the power chart.
			data.addEntry(new Entry(set.getEntryCount(), power), 0);
			data.notifyDataChanged();
			// let the chart know it's data has changed
			mPowerLineChart.notifyDataSetChanged();
			// limit the number of visible entries
			mPowerLineChart.setVisibleXRangeMaximum(30);
			mPowerLineChart.setVisibleXRangeMinimum(30);
			mPowerLineChart.moveViewToX(data.getEntryCount()+2);
		}	
	}
	
    private void updateView() {
    	// mRootView is set only in onCreateView, which also looked up every chart and text view
    	// used below.
    	if(mCurrentDevice != null && mRootView != null) {
    		// %.1f rounds to one decimal, so 12.46 shows as 12.5. String.format uses the default
    		// locale, so the separator may be a comma.
    		mBatteryVoltage.setText(String.format("%.1f",mCurrentDevice.getBatteryVoltage()));
        	mChargeCurrent.setText(String.format("%.1f",mCurrentDevice.getChargeCurrent()));
        	// Each tick appends one point per chart, so both charts grow by one point a second.
        	addCurrentEntry(mCurrentDevice.getChargeCurrent());
        	mChargePower.setText(String.format("%.1f",mCurrentDevice.getChargePower()));
        	addPowerEntry(mCurrentDevice.getChargePower());
        	mLifeTimePower.setText(String.format("%.1f",mCurrentDevice.getTotalPower()));
    	}	
	}
    
	@Override
	public void updateView(Device device) {
		// A different device clears both charts so their history does not mix with the new
		// device. The same device keeps its history. The charts exist only after onCreateView.
		if (mCurrentDevice != device && mRootView != null) {
			// The check uses reference identity, so a different Device object clears the charts
			// even if it describes the same unit. Nothing is redrawn here; the next tick shows the
			// new device.
			mCurrentLineChart.getLineData().clearValues();
			mPowerLineChart.getLineData().clearValues();
		}
		// Stored even when null. A null device makes updateView() write nothing.
		mCurrentDevice = device;
	}

	@Override
	public boolean isShow() {
		// Reports the Fragment's own visibility state.
		return isVisible();
	}
}
