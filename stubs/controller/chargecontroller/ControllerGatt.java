/*
 * Stand-in for the phone's GATT link to the charge controller stand-in: a Robolectric shadow of
 * BluetoothGatt (registered with shadows= in robolectric.properties). Robolectric's own shadow calls
 * back before readCharacteristic and writeCharacteristic return; a phone calls back later, so this
 * one posts each answer to the main looper, and drops it if the link has gone down meanwhile.
 */
package chargecontroller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ControllerGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ControllerGatt() {
    }

    private ChargeController controller() {
        return ChargeController.at(gatt.getDevice().getAddress());
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        handler.post(() -> {
            if (isConnected()) {
                characteristic.setValue(controller().read(characteristic));
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue().clone();
        handler.post(() -> {
            if (isConnected()) {
                controller().write(characteristic, value);
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }
}
