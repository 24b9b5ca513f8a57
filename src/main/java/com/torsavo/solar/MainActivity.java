/*
 * Launch screen that asks the user to enable Bluetooth on every resume. Once the
 * PermissionsActivity base reports that permissions are granted, it opens FragmentActivity after 3
 * seconds and finishes itself. The enable request's result is consumed without being checked, so
 * it does not hold back the launch.
 */
package com.torsavo.solar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class MainActivity extends PermissionsActivity {
    private BluetoothAdapter mBtAdapter;
    private static final int REQUEST_ENABLE_BT = 5;

    @Override
    public void onPermissionsGranted() {
        onBluetoothEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // The enable result is consumed here so the base class never sees it; other
                // request codes go to the base.
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reset in onCreate and set when the delayed launch is scheduled, so repeated permission
     * callbacks start FragmentActivity only once.
     */
    private boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isShow = false;
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which isBluetoothDisabled treats
        // as disabled.
        mBtAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkEnableBt();
    }

    private boolean isBluetoothDisabled() {
        // True when the adapter is missing or disabled, i.e. enabling is needed.
        return (mBtAdapter == null) || !mBtAdapter.isEnabled();
    }

    private void checkEnableBt() {
        if (isBluetoothDisabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private void onBluetoothEnabled() {
        if(!isShow) {
            isShow = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, FragmentActivity.class);
                    startActivity(intent);
                    // Finishing means Back from FragmentActivity does not return to this screen.
                    MainActivity.this.finish();
                }
            }, 3000);
        }
    }
}
