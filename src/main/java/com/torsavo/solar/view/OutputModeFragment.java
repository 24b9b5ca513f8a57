/*
 * Shows live load-side readings for one device as text: battery percentage, output current, output
 * power and load percentage. Output current and power are also plotted on two scrolling line
 * charts, and a button opens the timer screen for the device. onCreateView inflates the layout,
 * configures both charts and wires the button. Readings refresh whenever updateView(Device) is
 * called. That call stores the device, clears chart history when the device object changes, and
 * appends one point to each chart.
 */
package com.torsavo.solar.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsavo.solar.R;
import com.torsavo.solar.TimerActivity;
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

public class OutputModeFragment extends SolarFragment {
	private View mRootView;
	private LineChart mCurrentLineChart;
	private LineChart mPowerLineChart;
	private LinkedList<Entry> mCurrentData;
	private TextView mBatteryPercentage;
	private TextView mOutputCurrent;
	private TextView mOutputPower;
	private TextView mLifeTimePower;
	private Device mCurrentDevice;
	private Button mTimerButton;
	private Handler mHandler;
	private Runnable updateViewRunnable = new Runnable() {
        @Override
        public void run() {
        	updateView();
        	mHandler.postDelayed(this, 1000);
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.output_mode_view, container, false);
		
		mCurrentLineChart = (LineChart)mRootView.findViewById(R.id.chart_current);
		 
        //init chart entry
        createCurrentChartEntry();
        
        mPowerLineChart = (LineChart)mRootView.findViewById(R.id.chart_power);
        createPowerChartEntry();
                
        // The text views reuse charge-named layout ids. Here they hold battery percentage, output
        // current, output power and load percentage.
        mBatteryPercentage =(TextView)mRootView.findViewById(R.id.battery_voltage);
        mOutputCurrent = (TextView)mRootView.findViewById(R.id.charge_ampere);
        mOutputPower = (TextView)mRootView.findViewById(R.id.charge_watt);
        mLifeTimePower = (TextView)mRootView.findViewById(R.id.life_time_watt);
        
        // Shows a device that was set before the view existed. With no device yet it does nothing.
        updateView();

        mTimerButton = (Button)mRootView.findViewById(R.id.btn_timer);
        mTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with no device selected is ignored. The device reaches TimerActivity
				// through a static setter called before the activity starts, because the Intent
				// carries no extras.
				if(mCurrentDevice != null) { 
					TimerActivity.setDevice(mCurrentDevice);
					Intent intent = new Intent(getActivity(),TimerActivity.class);
				    getActivity().startActivity(intent);
				}
			}
        });
        
		mHandler = new Handler();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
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

		// The chart starts with empty data and no data set. The first added point creates the set.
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
		// A fixed range of -2.5 to 30 keeps the axis from rescaling with each new point.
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
		// Fixed range of -50 to 600 for output power, independent of the data.
		leftAxis.setAxisMaximum(600f);
		leftAxis.setAxisMinimum(-50f);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = mPowerLineChart.getAxisRight();
		rightAxis.setEnabled(false);
	}
	
	/**
	 * One line style shared by both charts: a blue line of width 2 with no circles and no value
	 * labels.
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
			// Null for the first point and after clearValues empties the data, so a new set is
			// made and x restarts at 0.
			ILineDataSet set = data.getDataSetByIndex(0);
			if (set == null) {
				set = createSet();
				data.addDataSet(set);
			}

			// x is the set's count before the add, so points get x = 0, 1, 2, one per
			// updateView(Device) call.
			data.addEntry(new Entry(set.getEntryCount(), current), 0);
			data.notifyDataChanged();
			// let the chart know it's data has changed
			mCurrentLineChart.notifyDataSetChanged();
			// limit the number of visible entries
			mCurrentLineChart.setVisibleXRangeMaximum(30);
			// Max and min of 30 fix the window at 30 x units. moveViewToX then scrolls to the
			// newest point; for example, with 50 points (x 0 to 49) the view moves to the right
			// end.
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
    	if(mCurrentDevice != null && mRootView != null) {
    		// %d prints an integral value with no decimals, so 87 shows as 87.
    		mBatteryPercentage.setText(String.format("%d",mCurrentDevice.getBatteryPercentage()));
        	// %.1f rounds to one decimal in the default locale, so 3.26 shows as 3.3.
        	mOutputCurrent.setText(String.format("%.1f",mCurrentDevice.getLoadCurrent()));
        	addCurrentEntry(mCurrentDevice.getLoadCurrent());
        	mOutputPower.setText(String.format("%.1f",mCurrentDevice.getLoadPower()));
        	addPowerEntry(mCurrentDevice.getLoadPower());
        	// The field named for lifetime power shows the load percentage here.
        	mLifeTimePower.setText(String.format("%d",mCurrentDevice.getLoadPercentage()));
    	}	
	}
    
	@Override
	public void updateView(Device device) {
		// Switching devices clears both charts. The same device keeps its history.
		if (mCurrentDevice != device && mRootView != null) {
			mCurrentLineChart.getLineData().clearValues();
			mPowerLineChart.getLineData().clearValues();
		}
		mCurrentDevice = device;
		// Refreshes immediately, so every call adds one point to each chart. The charts' x spacing
		// therefore follows how often this is called, not elapsed time.
		updateView();
	}

	@Override
	public boolean isShow() {
		// Reports the Fragment's own visibility state.
		return isVisible();
	}

}
