/*
 * Checks how connections follow the screen lifecycle, counting GATT clients on the controller's
 * device as connection attempts. The first test drives TimerActivity with a Device connected by
 * hand. The second lets FragmentActivity connect through its own scan.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torsavo.solar.module.Device;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Leaving the app disconnects the controller, and coming back reconnects it. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private ChargeController controller;

    @Before
    public void setUp() {
        TestApp.bluetoothOn();
        controller = new ChargeController("00:11:22:33:44:55");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    private int connections() {
        return shadowOf(controller.device).getBluetoothGatts().size();
    }

    @Test
    public void background_disconnectsAfter500msUnlessPaused_foregroundReconnectsEvery30s() {
        // Connected directly, without a scan, then handed to TimerActivity through its static
        // setter.
        Device device = new Device(RuntimeEnvironment.getApplication(), controller.device);
        device.connect();
        TestApp.idle(500);
        TimerActivity.setDevice(device);
        ActivityController<TimerActivity> screen = Robolectric.buildActivity(TimerActivity.class).setup();

        // With LifeCycleCallbacks paused before the screen pauses, the device is still connected
        // after a full second.
        LifeCycleCallbacks.get().pause();
        screen.pause();
        TestApp.idle(1000);
        assertTrue(device.isConnected());
        LifeCycleCallbacks.get().resume();
        // With LifeCycleCallbacks resumed, pausing the screen disconnects 500 ms later: still
        // connected at 400 ms, gone at 500 ms.
        screen.resume().pause();
        TestApp.idle(400);
        assertTrue(device.isConnected());
        TestApp.idle(100);
        assertFalse(device.isConnected());

        controller.connectable = false;
        screen.resume();
        // Resuming makes one attempt right away, so the manual connect plus this attempt give two
        // clients.
        TestApp.idle(100);
        assertEquals(2, connections());
        controller.connectable = true;
        // No further attempt until 30 s after the resume: still two at 29.9 s, then a third,
        // successful one by 30.3 s.
        TestApp.idle(29800);
        assertEquals(2, connections());
        TestApp.idle(400);
        assertEquals(3, connections());
        assertTrue(device.isConnected());
        // Once connected, another minute brings no new attempts.
        TestApp.idle(60000);
        assertEquals(3, connections());
    }

    @Test
    public void fragmentActivity_disconnectsOnPauseAndReconnectsOnEachResume() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        TestApp.idle(1000);
        Device device = TestApp.field(screen.get(), "mSelectedDevice");
        for (int i = 0; i < 4; i++) {
            screen.pause();
            // Checked without idling, so the disconnect happens within pause itself.
            assertFalse(device.isConnected());
            screen.resume();
            TestApp.idle(1000);
            assertTrue("reconnected after resume " + (i + 1), device.isConnected());
        }

        controller.connectable = false;
        screen.pause();
        screen.resume();
        TestApp.idle(1000);
        screen.pause();
        int tries = connections();
        // A minute spent paused, with the controller refusing, brings no new attempt and no
        // failure toast.
        TestApp.idle(60000);
        assertEquals("no retries while paused", tries, connections());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
