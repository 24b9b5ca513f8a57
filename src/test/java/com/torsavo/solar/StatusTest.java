/*
 * Connects FragmentActivity to a ChargeController and checks what the app sends and reads within
 * one second. It checks the clock frame the controller kept, each status value parsed into the
 * selected Device, and the total power shown on screen. It then changes two controller values and
 * checks that the read 3 s later carries them through to the Device and the view.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torsavo.solar.module.Device;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Once connected, the app sets the controller's clock, reads its status into the Device,
 * refreshes the tab on screen on each datachange broadcast and reads the status again 3 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    @Test
    public void connectedController_clockSetStatusReadShownAndPolled() throws Exception {
        TestApp.bluetoothOn();
        ChargeController controller = new ChargeController("00:11:22:33:44:55");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestApp.idle(1000);

        // The controller kept the clock frame (it keeps only frames whose checksum is right).
        assertNotNull(controller.clock);
        // Maps Calendar's Sunday=1..Saturday=7 to the device's Monday=1..Sunday=7: Monday (2)
        // gives (2+5)%7+1 = 1, and Sunday (1) gives 6%7+1 = 7.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // In the clock frame, index 3 holds the weekday and index 0 holds the hour.
        assertEquals(weekday, controller.clock[3]);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), controller.clock[0]);

        Device device = TestApp.field(activity, "mSelectedDevice");
        assertEquals(Device.MpptType.S_500W_12V, device.getMpptType());
        assertEquals(Device.ChargeStatus.NORMAL, device.getChargeStatus());
        assertEquals(12.6f, device.getBatteryVoltage(), 0.001);
        assertEquals(9.5f, device.getChargeCurrent(), 0.001);
        assertEquals(120, device.getChargePower(), 0);
        assertEquals(80, device.getBatteryPercentage());
        assertEquals(18, device.getPvVoltage(), 0);
        assertEquals(7, device.getPvCurrent(), 0);
        assertEquals(321.5, device.getTotalPower(), 0.001);
        assertEquals(Device.LoadStatus.NORMAL, device.getLoadStatus());
        assertEquals(12.4f, device.getLoadVoltage(), 0.001);
        assertEquals(3, device.getLoadCurrent(), 0);
        assertEquals(36, device.getLoadPower(), 0);
        assertEquals(30, device.getLoadPercentage());
        assertTrue(device.isPowerOn());
        TextView watt = activity.findViewById(R.id.watt);
        // The watt view shows the Device's total power as plain text.
        assertEquals("321.5", watt.getText().toString());

        controller.totalEnergy = 400.2;
        controller.loadStatus = 8;
        // One poll period; by then both new values must have reached the Device and the view.
        TestApp.idle(3000);
        assertEquals(400.2, device.getTotalPower(), 0.001);
        // The test expects load status 8 to read back as LOAD_CURRENT_HIGH.
        assertEquals(Device.LoadStatus.LOAD_CURRENT_HIGH, device.getLoadStatus());
        assertEquals("400.2", watt.getText().toString());
    }
}
