/*
 * Launches MainActivity, which must ask to enable Bluetooth and request the location permissions,
 * then answers that request. When the permissions are granted, the test checks that
 * FragmentActivity starts 3 s later, not before 2.9 s, and that MainActivity finishes. It then
 * builds FragmentActivity from that intent with a controller nearby and prints its tab titles and
 * Sample Mode icons. When the permissions are refused, nothing starts and MainActivity stays open.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launch: MainActivity asks for Bluetooth and the scan permissions, and 3 s after they are
 * granted opens FragmentActivity and finishes. Run alone, the first test is the app's start command: it
 * follows the app on to FragmentActivity, which finds the charge controller stand-in, and prints the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        List<String> started = new ArrayList<>();
        // Drains every started intent, since the enable request need not be the only one or the
        // last one.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started.add(intent.getAction());
        }
        assertTrue(started.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        return activity;
    }

    /**
     * Answers the last permission request with the same result for every permission, using the
     * request code the activity sent.
     */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void launch_grantedOpensFragmentActivityAfterThreeSeconds() {
        MainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        // Also grants the permissions in the shadow application, so later checkSelfPermission
        // calls agree with the answer.
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        TestApp.idle(2900);
        // At 2.9 s nothing has started yet; the next 100 ms brings the start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestApp.idle(100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The user turns Bluetooth on, and the charge controller stand-in is nearby.
        TestApp.bluetoothOn();
        // Only the construction matters here; the reference is not kept.
        new ChargeController("00:11:22:33:44:55");
        // The user's next screen: FragmentActivity with its three titled tabs.
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class, started).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        // Joins the pager's page titles with " | " in page order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        assertEquals("Sample Mode | Advance Mode | Output Mode", tabs.toString());
        System.out.println("FragmentActivity shows tabs: " + tabs);

        // One second lets the scan find the controller and the first status read reach the screen.
        TestApp.idle(1000);
        ImageView sun = screen.findViewById(R.id.sun);
        ImageView battery = screen.findViewById(R.id.battery);
        ImageView load = screen.findViewById(R.id.power);
        TextView watt = screen.findViewById(R.id.watt);
        // The sun icon is read from its background, the battery and load icons from their image
        // drawables; TestApp.name gives each resource's entry name or "none".
        System.out.println("Sample Mode shows: sun " + TestApp.name(sun.getBackground()) + ", battery "
                + TestApp.name(battery.getDrawable()) + ", load " + TestApp.name(load.getDrawable()) + ", total power " + watt.getText());
    }

    @Test
    public void launch_refusedPermissionsStartNothing() {
        MainActivity activity = launch();
        // Denied without granting in the shadow application, so the permissions stay missing.
        answer(activity, PackageManager.PERMISSION_DENIED);
        TestApp.idle(5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
