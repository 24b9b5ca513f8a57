/*
 * Hosts a three-page pager that shows one discovered device's status and manages that device's
 * Bluetooth link. Each resume starts discovery. The device reported when the list is empty is
 * selected and connected, and discovery stops. retryRunnable then reconnects every 10 seconds
 * until a data-change broadcast arrives. That broadcast cancels the retries, schedules a status
 * request 3 seconds later and refreshes the visible pages. Pausing stops discovery, the receiver
 * and both timers, and disconnects the device; the next resume restarts retries straight away.
 */
package com.torsavo.solar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torsavo.solar.module.Device;
import com.torsavo.solar.receiver.DataChangeReceiver;
import com.torsavo.solar.service.DeviceDiscoverService;
import com.torsavo.solar.view.AdvanceModeFragment;
import com.torsavo.solar.view.SolarFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends AppCompatActivity implements DeviceDiscoverService.DiscoverCallback {
	/**
	 * Devices reported by discovery. Only the one that brings the list to size one becomes
	 * selected, so the list must be cleared before discovery can select another device.
	 */
	private List<Device> mDeviceList;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	private View mProgress;
	private Handler mHandler = new Handler();
	private Device mSelectedDevice;

	private static final int REQUEST_ENABLE_BT = 5;
	private DeviceDiscoverService mDeviceDiscoverService;

	/**
	 * Reconnect attempts made by retryRunnable since the last reset in onResume or
	 * onDeviceDiscover.
	 */
	private int retry_count = 0;

	private static boolean isShow = false;

	/**
	 * Serves the three pages from SolarFragment.getFragment(position). getItem pushes the current
	 * device into a page before returning it, so a page created late still starts with the latest
	 * status.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter{

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			SolarFragment.getFragment(position).updateView(mSelectedDevice);
			return SolarFragment.getFragment(position);
		}

		@Override
		public int getCount() {
			// Must match positions 0 to 2 used by getPageTitle and goStatusView.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
				case 0:
					title = "Sample Mode";
					break;
				case 1:
					title = "Advance Mode";
					break;
				case 2:
					title = "Output Mode";
					break;
			}

			return title;
		}
	}

	/**
	 * Hides the spinner and refreshes only the pages whose isShow reports true.
	 */
	private void goStatusView(){
		mProgress.setVisibility(View.GONE);
		if(SolarFragment.getFragment(0).isShow())
			SolarFragment.getFragment(0).updateView(mSelectedDevice);
		if(SolarFragment.getFragment(1).isShow())
			SolarFragment.getFragment(1).updateView(mSelectedDevice);
		if(SolarFragment.getFragment(2).isShow())
			SolarFragment.getFragment(2).updateView(mSelectedDevice);
	}

    /**
     * A data-change broadcast is taken as proof the link works: it cancels pending retries and
     * requests status again 3 seconds later, so each reply triggers the next request while the
     * device stays connected. The registered "firmware_update" action matches neither check and
     * has no effect here.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.digimax.converter.datachange".equals(intent.getAction())) {
                if(mSelectedDevice != null && mSelectedDevice.isConnected()){
					mHandler.removeCallbacks(retryRunnable);
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mSelectedDevice.updateStatus();
                        }
                    }, 3000);
                }
				goStatusView();
			}
		}

    };

	private Runnable updateViewRunnable = new Runnable() {
		@Override
		public void run() {
			AdvanceModeFragment fragment = (AdvanceModeFragment) SolarFragment.getFragment(1);
			if(fragment.isShow()){
				fragment.updateView(mSelectedDevice);
			}
			mSelectedDevice.updateStatus();
			mHandler.postDelayed(updateViewRunnable, 4000);
		}
	};

	private Runnable retryRunnable = new Runnable(){
		@Override
		public void run() {
			// Makes up to three reconnects, 10 seconds apart (about 30 seconds in all). After
			// that, discovery restarts afresh, so the next device found is selected, and the user
			// sees a failure toast.
			if(retry_count<3){
				// Disconnecting before connecting makes each attempt start from a closed link.
				mSelectedDevice.disconnect();
				retry_count++;
				mSelectedDevice.connect();
				mHandler.postDelayed(retryRunnable, 10000);
			}else{
				// Emptying the list lets onDeviceDiscover select a device again when discovery
				// restarts.
				mDeviceList.clear();
				mDeviceDiscoverService.startDiscover(FragmentActivity.this);
				mProgress.setVisibility(View.GONE);
				Toast.makeText(FragmentActivity.this, "Connect fail.", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if(!bluetoothAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);
		mDeviceDiscoverService.startDiscover(this);

		// Clears the tracker's device, so its reconnect timer does nothing while this screen
		// handles reconnection itself.
		LifeCycleCallbacks.get().setConnectedDevice(null);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.digimax.converter.datachange");
		filter.addAction("firmware_update");
		// Registered here and unregistered in onPause, so each resume and pause pair stays
		// balanced.
		registerReceiver(mBroadcast, filter);
		mProgress.setVisibility(View.VISIBLE);
		// The device was disconnected in onPause, so returning to this screen restarts retries
		// from zero at once.
		if(mSelectedDevice!=null) {
			retry_count = 0;
			mHandler.removeCallbacks(retryRunnable);
			mHandler.post(retryRunnable);
		}
	}

	@Override
	protected void onPause() {
		// The device is disconnected while this screen is not visible, and the retry timer stops;
		// onResume reconnects it through retryRunnable.
		mHandler.removeCallbacks(retryRunnable);
		mDeviceDiscoverService.stopDiscover();
		unregisterReceiver(mBroadcast);
		if(mSelectedDevice!=null) {
			mSelectedDevice.disconnect();
		}
		mHandler.removeCallbacks(updateViewRunnable);
		super.onPause();
	}

	@Override
	public void onDeviceDiscover(Device device) {
		mDeviceList.add(device);
		// Later devices are stored but never selected. A retry is scheduled 10 seconds out in case
		// no data-change broadcast follows the connect.
		if(mDeviceList.size()==1){
			mSelectedDevice = device;
			mSelectedDevice.disconnect();
			mSelectedDevice.connect();
			mProgress.setVisibility(View.VISIBLE);
			retry_count = 0;
			mHandler.postDelayed(retryRunnable, 10000);
			mDeviceDiscoverService.stopDiscover();
		}
	}

	@Override
	public void onDiscoverFinish() {
		// Restarts scanning each time the service reports that a scan finished.
		mDeviceDiscoverService.startDiscover(this);
	}

	@Override
	public void onDeviceDisconnect(Device device) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity_main);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Created here, before onResume can deliver any discoveries.
		mDeviceList = new ArrayList<>();
		mProgress = findViewById(R.id.progress);
	}
}
