/*
 * Gates a screen on the two location permissions that BLE scanning needs at run time. onResume
 * checks both and, if either is missing, asks for both in one request. The answer comes back
 * through onRequestPermissionsResult, which calls the subclass's onPermissionsGranted only when
 * every result is a grant.
 */
package com.torsavo.solar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base for screens that need the runtime permissions of BLE scanning. Each resume checks them and
 * either reports them granted or asks the user for them.
 */
public abstract class PermissionsActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Runs on every resume where both permissions are already held, and after a request whose
     * results are all grants, so a subclass can see it more than once.
     */
    public abstract void onPermissionsGranted();

    @Override
    protected void onResume() {
        super.onResume();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the whole array, not just the missing permission, and returns so
                // onPermissionsGranted waits for the answer.
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
                return;
            }
        }
        onPermissionsGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result array, as when the request is interrupted, passes the loop above
        // untouched, so it is refused here.
        if (grantResults.length > 0) {
            onPermissionsGranted();
        }
    }
}
