/*
 * Drives FragmentActivity through Robolectric with Bluetooth on and checks the scan-and-connect
 * cycle against a ChargeController at one address. The first test lets a full scan period pass
 * with nothing nearby, then shows that a later scan finds the controller and connects to it. The
 * second test makes the controller refuse connections and follows the retries, the failure toast
 * and the rescan until the connection succeeds.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.torsavo.solar.module.Device;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FragmentActivity scans, connects to the first controller found, and watches the connection. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverConnectTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    @Test
    public void finishedScanStartsAnother_thenFirstControllerFoundIsConnected() throws Exception {
        BluetoothAdapter adapter = TestApp.bluetoothOn();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Past the 10 s scan period, so the first scan has ended and another must have started.
        TestApp.idle(11000);
        assertFalse("a new scan runs after the first ends", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Made after the first scan has ended, so the connection below comes from a later scan.
        ChargeController controller = new ChargeController(ADDRESS);
        TestApp.idle(1000);
        Device device = TestApp.field(activity, "mSelectedDevice");
        assertEquals(ADDRESS, device.toString());
        assertTrue(device.isConnected());
        assertTrue("scanning stops once a device is chosen", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        TestApp.idle(30000);
        // A single GATT client over 30 s means the connection was never reopened.
        assertEquals("no watchdog reconnects while data arrives", 1, shadowOf(controller.device).getBluetoothGatts().size());
    }

    @Test
    public void silentController_watchdogReconnectsThreeTimesThenFailsAndScansAgain() throws Exception {
        TestApp.bluetoothOn();
        ChargeController controller = new ChargeController(ADDRESS);
        controller.connectable = false;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestApp.idle(1000);
        assertEquals(1, shadowOf(controller.device).getBluetoothGatts().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        TestApp.idle(30000);
        // Four clients after about 31 s: the first attempt plus three more, and still no toast.
        assertEquals(4, shadowOf(controller.device).getBluetoothGatts().size());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        TestApp.idle(10000);
        // The failure toast appears only after the tries run out, and a new scan then makes a
        // fifth attempt.
        assertEquals("Connect fail.", ShadowToast.getTextOfLatestToast());
        assertEquals("the new scan finds the controller and tries it anew", 5, shadowOf(controller.device).getBluetoothGatts().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        controller.connectable = true;
        TestApp.idle(10000);
        Device device = TestApp.field(activity, "mSelectedDevice");
        assertTrue("the watchdog connects the controller found again", device.isConnected());
    }
}
