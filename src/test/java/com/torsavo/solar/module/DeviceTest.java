/*
 * Tests Device against a ChargeController whose state each test sets and then reads back. Most
 * tests go through connect(), which waits for the posted connection. Others then feed data frames
 * straight into the GATT callback, or inspect the request log the controller keeps. Two tests use
 * the BusyGatt shadow to queue a request in the middle of a read, and they check the order in
 * which reads and writes reach the controller.
 */
package com.torsavo.solar.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Bitmap;

import com.torsavo.solar.R;
import com.torsavo.solar.TestApp;

import chargecontroller.ChargeController;
import chargecontroller.ControllerGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * Device against the charge controller stand-in: the firmware check, the device code, the stored
 * name, code and icon, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Application app;
    /**
     * The ChargeController constructor registers the address, sets the connection interceptor and
     * posts its advertising, so a fresh one is made for each test in setUp.
     */
    private ChargeController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApp.bluetoothOn();
        controller = new ChargeController("00:11:22:33:44:55");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    /**
     * ChargeController.onConnect posts notifyConnection to the main looper, so the idle is needed
     * before isConnected can be true. A controller with connectable false would make this
     * assertion fail.
     */
    private Device connect() {
        Device device = new Device(app, controller.device);
        device.connect();
        TestApp.idle(500);
        assertTrue(device.isConnected());
        return device;
    }

    /**
     * Walks every broadcast sent so far and keeps the extra of the last firmware-update one. It
     * returns null when none was sent, and a missing extra reads as false.
     */
    private Boolean lastFirmwareUpdate() {
        Boolean needed = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Device.ACTION_FIRMWARE_UPDATE.equals(intent.getAction())) {
                needed = intent.getBooleanExtra("is_need_update", false);
            }
        }
        return needed;
    }

    @Test
    public void firmwareCheck_comparesRevisionWithSupportedVersion() {
        controller.firmware = app.getString(R.string.firmware_version);
        Device device = connect();
        assertEquals(Boolean.FALSE, lastFirmwareUpdate());

        // ChargeController.read answers any characteristic it does not match, the software
        // revision included, with this string. The test reconnects so that the new value is read.
        controller.firmware = "0.9";
        device.disconnect();
        device.connect();
        TestApp.idle(500);
        assertEquals(Boolean.TRUE, lastFirmwareUpdate());
    }

    @Test
    public void deviceCode_readOnConnectWrittenAndPersisted() {
        controller.code = "4321";
        Device device = connect();
        assertEquals("4321", device.getDeviceCode());
        assertTrue(device.checkDeviceCode("4321"));
        assertFalse(device.checkDeviceCode("0000"));

        // The code goes to the CODE characteristic, and ChargeController.write stores it as UTF-8
        // text. The idle lets that write be sent.
        device.setDeviceCode("5678");
        TestApp.idle(100);
        assertEquals("5678", controller.code);
        assertTrue(device.checkDeviceCode("5678"));
        // A new Device that never connects still returns the code, so setDeviceCode is expected to
        // keep it locally as well as on the controller.
        assertEquals("5678", new Device(app, controller.device).getCode());
    }

    @Test
    public void nameCodeAndIcon_comeBackForTheSameBluetoothDevice() {
        Device device = new Device(app, controller.device);
        assertEquals(app.getString(R.string.default_name), device.getName());
        device.setName("Roof");
        device.setCode("1111");
        device.setIcon(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        Device again = new Device(app, controller.device);
        assertEquals("Roof", again.getName());
        assertEquals("1111", again.getCode());
        // The icon was 200 by 100, and the test expects it back as 480 by 480 whatever its aspect.
        assertEquals(480, again.getIcon().getWidth());
        assertEquals(480, again.getIcon().getHeight());
    }

    private void answer(Device device, java.util.UUID service, byte[] frame) {
        List<BluetoothGatt> gatts = shadowOf(controller.device).getBluetoothGatts();
        // Every connect adds a gatt to the device's list, so the last one belongs to the current
        // connection.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(ChargeController.DATA);
        characteristic.setValue(frame);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // This calls the read callback directly with the given value, so the frame never passes
        // through ChargeController.read and is not logged in requests.
        callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    @Test
    public void dataFrames_shortOrUnknownModelLeaveReadingsAsTheyWere() {
        Device device = connect();
        // ChargeController.read builds charge frames of 19 bytes and load frames of 13. Each frame
        // here is one byte short, and its 50 sits where a voltage would be 5.0 V. The expected
        // 12.6 and 12.4 are the values read on connect.
        answer(device, ChargeController.CHARGE_SERVICE, Arrays.copyOf(new byte[] {1, 0, 0, 0, 50}, 18));
        answer(device, ChargeController.LOAD_SERVICE, Arrays.copyOf(new byte[] {1, 0, 0, 0, 0, 0, 50}, 12));
        assertEquals(12.6f, device.getBatteryVoltage(), 0.001);
        assertEquals(12.4f, device.getLoadVoltage(), 0.001);

        // Model type 7 is none of 1 to 3, so the 24 V readings that follow are expected to be
        // ignored.
        controller.modelType = 7;
        controller.batteryVoltage = 24.0f;
        controller.loadVoltage = 24.0f;
        device.updateStatus();
        TestApp.idle(100);
        assertEquals(Device.MpptType.UNKNOWN, device.getMpptType());
        assertEquals(12.6f, device.getBatteryVoltage(), 0.001);
        assertEquals(12.4f, device.getLoadVoltage(), 0.001);

        controller.modelType = 2;
        device.updateStatus();
        TestApp.idle(100);
        assertEquals(Device.MpptType.S_500W_24V, device.getMpptType());
        assertEquals(24.0f, device.getBatteryVoltage(), 0.001);
    }

    @Test
    public void statusCodes_unlistedAndFfAreUnknown() {
        assertEquals(Device.ChargeStatus.SHORT_CIRCUIT, Device.ChargeStatus.checkMpptStatus(5));
        assertEquals(Device.ChargeStatus.UNKNOW, Device.ChargeStatus.checkMpptStatus(9));
        // (byte) 0xff is -1, so this checks that a negative code does not map to any listed
        // status.
        assertEquals(Device.ChargeStatus.UNKNOW, Device.ChargeStatus.checkMpptStatus((byte) 0xff));
        assertEquals(Device.LoadStatus.LOAD_OVERLOAD, Device.LoadStatus.checkMpptStatus(10));
        assertEquals(Device.LoadStatus.UNKNOW, Device.LoadStatus.checkMpptStatus(1));
        assertEquals(Device.LoadStatus.UNKNOW, Device.LoadStatus.checkMpptStatus((byte) 0xff));
    }

    @Test
    public void readTimers_sixByteRecordsWithFlagBits() {
        // ChargeController.read packs each timer into 6 bytes, with the on flag as 0x80 and the
        // off flag as 0x40 in the first byte. Mask 0x41 sets bits 0 and 6, and 0x1c sets bits 2 to
        // 4, which the assertions below expect as Monday and Sunday, and Wednesday to Friday.
        controller.timers[1] = new byte[] {1, 7, 30, 1, 19, 5, 0x41};
        controller.timers[2] = new byte[] {0, 6, 0, 1, 22, 45, 0x1c};
        Timer[] timers = connect().getTimers();

        Calendar c = Calendar.getInstance();
        assertFalse(timers[0].isOnEnable() || timers[0].isOffEnable());
        assertTrue(timers[0].getRepeat().isEmpty());
        assertTrue(timers[1].isOnEnable() && timers[1].isOffEnable());
        c.setTime(timers[1].getOnTime());
        // Only the hour and minute are compared, as minutes since midnight, because the date the
        // Timer holds is not part of the frame.
        assertEquals(7 * 60 + 30, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        c.setTime(timers[1].getOffTime());
        assertEquals(19 * 60 + 5, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        assertEquals(EnumSet.of(Timer.Weekday.MONDAY, Timer.Weekday.SUNDAY), timers[1].getRepeat());
        assertFalse(timers[2].isOnEnable());
        assertTrue(timers[2].isOffEnable());
        assertEquals(EnumSet.of(Timer.Weekday.WEDNESDAY, Timer.Weekday.THURSDAY, Timer.Weekday.FRIDAY),
                timers[2].getRepeat());
    }

    @Test
    public void timerFrame_checksumWrapsAndEveryDaySetsTheMask() {
        Device device = connect();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        Timer timer = new Timer(c.getTime(), true, c.getTime(), true);
        // Mask 0x7f sets bits 0 to 6, one for each weekday in the bit order shown by the read
        // test.
        timer.setTimer(c.getTime(), true, c.getTime(), true, 0x7f);
        device.setTimer(2, timer);
        TestApp.idle(100);
        // 2+1+23+59+1+23+59+127 = 295: the stand-in keeps the frame only with checksum 295 & 0xff.
        assertArrayEquals(new byte[] {1, 23, 59, 1, 23, 59, 0x7f}, controller.timers[2]);
    }

    @Test
    public void remoteDisconnect_closesTheGattClient() {
        connect();
        // connect() ran once, so index 0 is the only gatt. The test expects Device to close it
        // when the remote side drops the link.
        BluetoothGatt gatt = shadowOf(controller.device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyDisconnection(controller.device.getAddress());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** A link on which the app queues a request while it sends a read, as another thread may. */
    @Implements(BluetoothGatt.class)
    public static class BusyGatt extends ControllerGatt {
        /**
         * This hook fires once. It is cleared before it runs, so the read it triggers, and any
         * later read, passes straight through.
         */
        static Runnable duringRead;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            Runnable run = duringRead;
            duringRead = null;
            if (run != null) run.run();
            return super.readCharacteristic(characteristic);
        }
    }

    @Test
    @Config(shadows = BusyGatt.class)
    public void requestQueue_writeQueuedWhileAReadIsSentIsKept() {
        Device device = connect();
        // The idle lets the reads sent on connect finish, and clearing requests then leaves only
        // what this test causes.
        TestApp.idle(100);
        controller.requests.clear();
        BusyGatt.duringRead = device::switchPower;
        device.updateStatus();
        TestApp.idle(100);
        // The hook fires on the first read sent, the power read, and the write it queues is sent
        // before both data reads. loadOn false means the written value was 2, the off code in
        // ChargeController.write.
        assertEquals(Arrays.asList("read 2A52", "write 2A52", "read 2A51", "read 2A51"), controller.requests);
        assertFalse(controller.loadOn);
    }

    @Test
    public void requestQueue_writesGoFirstAndPendingReadsAreNotQueuedTwice() {
        Device device = connect();
        TestApp.idle(100);
        controller.requests.clear();
        device.updateStatus();
        device.updateStatus();
        device.switchPower();
        TestApp.idle(100);
        // The write goes ahead of the queued data reads. The second updateStatus adds no repeat of
        // the reads still pending, and a final power read follows.
        assertEquals(Arrays.asList("read 2A52", "write 2A52", "read 2A51", "read 2A51", "read 2A52"),
                controller.requests);
        assertFalse(controller.loadOn);
        assertFalse(device.isPowerOn());
    }
}
