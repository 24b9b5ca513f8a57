/*
 * Stand-in for the solar charge controller, a Bluetooth LE device that cannot be had here. It keeps
 * its own state, advertises itself once a second to every running scan, and answers the app's GATT
 * reads and writes from and into that state (see ControllerGatt), in the frame layouts that the
 * app's Device parses and builds.
 */
package chargecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChargeController {
    public static final UUID CHARGE_SERVICE = uuid(0x1831);
    public static final UUID LOAD_SERVICE = uuid(0x1832);
    public static final UUID DEVICE_INFO = uuid(0x180A);
    public static final UUID DATA = uuid(0x2A51);
    public static final UUID POWER = uuid(0x2A52);
    public static final UUID TIMER = uuid(0x2A53);
    public static final UUID TIME_SYNC = uuid(0x2A54);
    public static final UUID CODE = uuid(0x2A57);
    public static final UUID SOFTWARE_REVISION = uuid(0x2A26);

    private static final Map<String, ChargeController> controllers = new HashMap<>();

    // Charge side: model type 1 = 500 W 12 V, 2 = 24 V, 3 = 48 V.
    public int modelType = 1;
    public int chargeStatus = 0;
    public float batteryVoltage = 12.6f;
    public float chargeCurrent = 9.5f;
    public int chargePower = 120;
    public int batteryPercent = 80;
    public int pvVoltage = 18;
    public int pvCurrent = 7;
    public double totalEnergy = 321.5;
    // Load side.
    public int loadStatus = 0;
    public float loadVoltage = 12.4f;
    public int loadCurrent = 3;
    public int loadPower = 36;
    public int loadPercent = 30;
    public boolean loadOn = true;
    /** Each timer as bytes 1 to 7 of the app's timer frame: on flag, on hour, on minute, off flag, off hour, off minute, repeat mask. */
    public final byte[][] timers = new byte[3][7];
    /** The last valid clock frame written: hour, minute, second, weekday (Monday = 1), checksum. */
    public byte[] clock;
    public String code = "0000";
    public String firmware = "1.0";
    /** False for a controller that is seen in scans but never answers a connection. */
    public boolean connectable = true;
    /** Every request answered, in order, as "read XXXX" or "write XXXX" with the characteristic's short id. */
    public final List<String> requests = new ArrayList<>();

    public final android.bluetooth.BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Every advertisement reports a fixed signal strength of -60 and an empty scan
                // record, whereas a real radio gives the strength measured for each received
                // packet.
                scan.onLeScan(device, -60, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public ChargeController(String address) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        services.add(service(CHARGE_SERVICE, DATA));
        services.add(service(LOAD_SERVICE, DATA, POWER, TIMER, TIME_SYNC, CODE));
        services.add(service(DEVICE_INFO, SOFTWARE_REVISION));
        controllers.put(address, this);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        handler.post(advertise);
    }

    static ChargeController at(String address) {
        return controllers.get(address);
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private void onConnect(BluetoothGatt gatt) {
        if (!connectable) {
            return;
        }
        final ControllerGatt link = Shadow.extract(gatt);
        for (BluetoothGattService service : services) {
            link.addDiscoverableService(service);
        }
        handler.post(() -> link.notifyConnection(device.getAddress()));
    }

    private static String shortId(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(4, 8).toUpperCase();
    }

    /** The frame that a read of this characteristic returns. */
    byte[] read(BluetoothGattCharacteristic characteristic) {
        requests.add("read " + shortId(characteristic));
        UUID id = characteristic.getUuid();
        UUID service = characteristic.getService().getUuid();
        if (id.equals(DATA) && service.equals(CHARGE_SERVICE)) {
            return new byte[] {(byte) modelType, 0, (byte) chargeStatus,
                    hi(tenths(batteryVoltage)), lo(tenths(batteryVoltage)),
                    hi(tenths(chargeCurrent)), lo(tenths(chargeCurrent)),
                    hi(chargePower), lo(chargePower), hi(batteryPercent), lo(batteryPercent),
                    hi(pvVoltage), lo(pvVoltage), hi(pvCurrent), lo(pvCurrent),
                    (byte) (tenths(totalEnergy) >> 24), (byte) (tenths(totalEnergy) >> 16),
                    hi(tenths(totalEnergy)), lo(tenths(totalEnergy))};
        } else if (id.equals(DATA)) {
            return new byte[] {(byte) modelType, 0, (byte) loadStatus, 0, 0,
                    hi(tenths(loadVoltage)), lo(tenths(loadVoltage)), hi(loadCurrent), lo(loadCurrent),
                    hi(loadPower), lo(loadPower), hi(loadPercent), lo(loadPercent)};
        } else if (id.equals(POWER)) {
            return new byte[] {(byte) (loadOn ? 1 : 0)};
        } else if (id.equals(TIMER)) {
            byte[] frame = new byte[6 * timers.length];
            for (int i = 0; i < timers.length; i++) {
                byte[] t = timers[i];
                frame[i * 6] = (byte) ((t[0] == 1 ? 0x80 : 0) | (t[3] == 1 ? 0x40 : 0));
                frame[i * 6 + 1] = t[1];
                frame[i * 6 + 2] = t[2];
                frame[i * 6 + 3] = t[4];
                frame[i * 6 + 4] = t[5];
                frame[i * 6 + 5] = t[6];
            }
            return frame;
        } else if (id.equals(TIME_SYNC)) {
            return clock == null ? new byte[5] : clock.clone();
        } else if (id.equals(CODE)) {
            return code.getBytes(StandardCharsets.UTF_8);
        }
        return firmware.getBytes(StandardCharsets.UTF_8);
    }

    /** Takes a written frame into the state; a frame with a wrong checksum or length is ignored. */
    void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        requests.add("write " + shortId(characteristic));
        UUID id = characteristic.getUuid();
        if (id.equals(POWER)) {
            if (value[0] == 1 || value[0] == 2) {
                loadOn = value[0] == 1;
            }
        } else if (id.equals(TIMER)) {
            if (value.length == 9 && value[0] >= 0 && value[0] < timers.length && checksum(value, 8) == value[8]) {
                timers[value[0]] = java.util.Arrays.copyOfRange(value, 1, 8);
            }
        } else if (id.equals(TIME_SYNC)) {
            if (value.length == 5 && checksum(value, 4) == value[4]) {
                clock = value.clone();
            }
        } else if (id.equals(CODE)) {
            code = new String(value, StandardCharsets.UTF_8);
        }
    }

    private static byte checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    private static long tenths(double value) {
        return Math.round(value * 10);
    }

    private static byte hi(long value) {
        return (byte) (value >> 8);
    }

    private static byte lo(long value) {
        return (byte) value;
    }
}
