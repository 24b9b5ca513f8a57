/*
 * Runs timed BLE scans through one shared instance. startDiscover resets to a clean state, starts
 * the adapter's scan and posts a finish task SCAN_PERIOD later. Each address seen for the first
 * time in that scan is wrapped in a Device and passed to the callback. When the period ends, the
 * scan stops and the callback gets onDiscoverFinish. Results that arrive after stopDiscover are
 * dropped because the callback has been cleared.
 */
package com.torsavo.solar.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.torsavo.solar.module.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for BLE devices for a fixed period and reports each device seen for the first time in that
 * scan. One instance serves the whole app.
 */
public class DeviceDiscoverService {
    /**
     * Scan length in milliseconds, that is 10 s.
     */
    private static final long SCAN_PERIOD = 10000;

    public interface DiscoverCallback {
        void onDeviceDiscover(Device device);
        void onDiscoverFinish();
        void onDeviceDisconnect(Device device);
    }

    private static DeviceDiscoverService instance;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Bound to the looper of the thread that first builds the service; that looper runs the finish
     * task.
     */
    private final Handler mHandler = new Handler();
    private final Set<String> mFound = new HashSet<>();
    private DiscoverCallback mCallback;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // add returns false for an address already seen in this scan, so each device is
            // reported once per scan.
            if (mCallback != null && mFound.add(device.getAddress())) {
                mCallback.onDeviceDiscover(new Device(mContext, device));
            }
        }
    };

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            // Read before stopDiscover, which clears mCallback.
            DiscoverCallback callback = mCallback;
            stopDiscover();
            callback.onDiscoverFinish();
        }
    };

    private DeviceDiscoverService(Context context) {
        // The application context, so the shared instance holds no activity.
        mContext = context.getApplicationContext();
        mAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static DeviceDiscoverService getDiscoverService(Context context) {
        if (instance == null) {
            instance = new DeviceDiscoverService(context);
        }
        return instance;
    }

    public void startDiscover(DiscoverCallback callback) {
        // Cancels any earlier scan and its pending finish, so a restart gets a full period.
        stopDiscover();
        mCallback = callback;
        mFound.clear();
        mAdapter.startLeScan(mScanCallback);
        mHandler.postDelayed(mFinishRunnable, SCAN_PERIOD);
    }

    public void stopDiscover() {
        mHandler.removeCallbacks(mFinishRunnable);
        mCallback = null;
        mAdapter.stopLeScan(mScanCallback);
    }
}
