/*
 * Shows a simple picture of one device: a sun image chosen by charge current, total power as text,
 * a battery image chosen by battery percentage, and a load on/off icon. updateView(Device) stores
 * the device and, once onCreateView has built the views, picks each image from fixed thresholds.
 * onCreateView replays the stored device, so a device set earlier appears as soon as the view
 * exists. Tapping the load icon calls switchPower on the device.
 */
package com.torsavo.solar.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavo.solar.R;
import com.torsavo.solar.module.Device;

public class SampleModeFragment extends SolarFragment{
	private ImageView mSun;
	private ImageView mPowerView;
	private ImageView mBatteryView;
	private ImageView mFan;
	private TextView mWattView;
	private boolean isShow = false;
	private View mRootView;
	private Device mSelectedDevice = null;
	
	@Override
	public void updateView(Device device) {
		mSelectedDevice = device;
		if(mRootView != null && mSelectedDevice != null) {		
			// Charge current bands: below 0.5 clears the background (resource 0), 0.5 to under 8
			// is low, 8 to under 15 is mid, and 15 and above is high. For example, 10 gives
			// sun_mid.
			if(device.getChargeCurrent() < 0.5) mSun.setBackgroundResource(0);
			else if(device.getChargeCurrent() >= 15 ) mSun.setBackgroundResource(R.drawable.sun_high);
			else if(device.getChargeCurrent() >= 8 && device.getChargeCurrent() < 15) mSun.setBackgroundResource(R.drawable.sun_mid);
			else if(device.getChargeCurrent() >= 0.5 && device.getChargeCurrent() < 8) mSun.setBackgroundResource(R.drawable.sun_low);
						
			// Plain string concatenation, so the value is shown without rounding.
			mWattView.setText(""+device.getTotalPower());
			
			// Battery bands: 75 and above is high, 35 to under 75 is mid, and under 35 is low. For
			// example, 50 gives battery_mid.
			if(device.getBatteryPercentage() >= 75)mBatteryView.setImageResource(R.drawable.battery_high);
			else if(device.getBatteryPercentage() >= 35 && device.getBatteryPercentage() < 75 )mBatteryView.setImageResource(R.drawable.battery_mid);
			else if(device.getBatteryPercentage() < 35 ) mBatteryView.setImageResource(R.drawable.battery_low);
			
			if(device.isPowerOn()) mPowerView.setImageResource(R.drawable.load_on);
			else mPowerView.setImageResource(R.drawable.load_off);
		}
	}

	@Override
	public boolean isShow() {
		return isVisible();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.simple_mode_view, container, false);
		isShow = true;
		mSun = (ImageView) mRootView.findViewById(R.id.sun);
		mWattView = (TextView)mRootView.findViewById(R.id.watt);
		mPowerView = (ImageView)mRootView.findViewById(R.id.power);
		mBatteryView = (ImageView)mRootView.findViewById(R.id.battery);
		mFan = (ImageView)mRootView.findViewById(R.id.load);
		mPowerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This only toggles the device. The icon changes on the next updateView call.
				if(mSelectedDevice != null) mSelectedDevice.switchPower();
			}		
		});
		updateView(mSelectedDevice);
		return mRootView;
	}
}
