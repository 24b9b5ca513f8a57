/*
 * Models one Bluetooth LE solar charge controller with a switchable load. It connects over GATT,
 * finds the charger, load and device-info services, decodes status frames into fields that the
 * getters expose, and writes power, clock, timer and code commands. Every GATT read and write
 * passes through updateData's queue, which sends one request at a time; the read and write
 * callbacks send the next one when each completes, and isRead marks a request in flight. Name,
 * code and icon path persist in SharedPreferences keyed by device address. The characteristic
 * handles are set only in onServicesDiscovered, so the write methods depend on discovery having
 * run first.
 */
package com.torsavo.solar.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.torsavo.solar.LifeCycleCallbacks;
import com.torsavo.solar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;

public class Device extends BaseModule {

    /**
     * Action of the broadcast sent after the software revision string is read; its boolean extra
     * is_need_update says whether that string differs from the firmware_version resource.
     */
    public static final String ACTION_FIRMWARE_UPDATE = "firmware_update";
    /**
     * Constant false, so the update broadcast carries true on a version mismatch and false on a
     * match.
     */
    private final static boolean is_old_version = false;

    public BluetoothDevice getBluetoothDevice() {
        return mBLEDevice;
    }

    /**
     * Fault codes reported in byte 2 of a load data frame; every text field is an empty string.
     */
    public enum LoadStatus {
        NORMAL((byte) 0,""),
        BATTERY_HIGH((byte) 3,""),
        BATTERY_LOW((byte) 4,""),
        SHORT_CIRCUIT((byte) 5,""),
        BATTERY_CURRENT_HIGH((byte) 6,""),
        HIGH_TEMPERATURE((byte) 7,""),
        LOAD_CURRENT_HIGH((byte) 8,""),
        LOAD_VOLTAGE_HIGH((byte) 9,""),
        LOAD_OVERLOAD((byte) 10,""),
        LOAD_SHORT_CIRCUIT((byte) 11,""),
        /**
         * The byte 0xff is stored as -1, and value() returns it sign-extended, so a raw status
         * byte 0xff passed as a signed byte matches UNKNOW directly.
         */
        UNKNOW((byte) 0xff,"");

        byte status;
        String text;

        LoadStatus(byte status, String text){
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Linear search over the codes; a status with no matching entry, such as 1, 2 or 12, also
         * falls back to UNKNOW.
         */
        public static LoadStatus checkMpptStatus(int status) {
            for (LoadStatus chargeStatus : LoadStatus.values()) {
                if ( chargeStatus.value() == status) {
                    return chargeStatus;
                }
            }
            return LoadStatus.UNKNOW;
        }
    }

    /**
     * Fault codes reported in byte 2 of a charge data frame, looked up the same way as LoadStatus.
     */
    public enum ChargeStatus {
        NORMAL((byte) 0,""),
        PV_INPUT_HIGH((byte) 1,""),
        PV_INPUT_LOW((byte) 2,""),
        BATTERY_HIGH((byte) 3,""),
        BATTERY_LOW((byte) 4,""),
        SHORT_CIRCUIT((byte) 5,""),
        CHARGE_CURRENT_HIGH((byte) 6,""),
        MPPT_HIGH_TEMPERATURE((byte) 7,""),
        UNKNOW((byte) 0xff,"");

        byte status;
        String text;

        ChargeStatus(byte status, String text){
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Returns the first entry whose code equals status, or UNKNOW when none does.
         */
        public static ChargeStatus checkMpptStatus(int status) {
            for (ChargeStatus chargeStatus : ChargeStatus.values()) {
                if ( chargeStatus.value() == status) {
                    return chargeStatus;
                }
            }

            return ChargeStatus.UNKNOW;
        }
    }

    /**
     * Controller model read from byte 0 of both the charge frame and the load frame; the rest of a
     * frame is parsed only for the three known models.
     */
    public enum MpptType  {
        S_500W_12V, S_500W_24V, S_500W_48V, UNKNOWN;

        /**
         * Maps 1, 2 and 3 to the three models; any other value, including 0 or a negative signed
         * byte, gives UNKNOWN.
         */
        private static MpptType getType(int type) {
            MpptType mppt_type = MpptType.UNKNOWN;
            switch (type) {
                case 1:
                    mppt_type = S_500W_12V;
                    break;

                case 2:
                    mppt_type = S_500W_24V;
                    break;

                case 3:
                    mppt_type = S_500W_48V;
                    break;
            }

            return mppt_type;
        }
    }

    /**
     * 16-bit short UUIDs written as hex text. Services and characteristics are matched by
     * searching for these strings inside the full UUID string, so one short value can name
     * different characteristics under different services.
     */
    private static final String LOAD_SERVICE = "1832";
    private static final String MPPT_SERVICE  = "1831";
    private static final String DEVICE_INFO = "180A";
    private static final String DEVICE_INFO_SOFTWARE_REVISION = "2A26";
    /**
     * Charge data and load data share 2A51, so checkCharacteristic tells them apart only by the
     * service the characteristic belongs to.
     */
    private static final String C_MPPT_CHARGE_DATA_UUID="2A51";
    private static final String C_LOAD_DATA_UUID="2A51";
    private static final String C_LOAD_POWER_UUID="2A52";
    private static final String C_LOAD_TIME_SYNC_UUID="2A54";
    private static final String C_LOAD_TIMER_UUID="2A53";
    private static final String C_LOAD_CODE_UUID="2A57";

    /**
     * Handles captured in onServicesDiscovered. Each stays null until its service is found, and
     * switchPower and setTimer write through them without checking for null.
     */
    private BluetoothGattCharacteristic mChargeDataCharacteristic = null;
    private BluetoothGattCharacteristic mLoadDataCharacteristic = null;
    private BluetoothGattCharacteristic mTimeSyncCharacteristic = null;
    private BluetoothGattCharacteristic mPowerCharacteristic = null;
    private BluetoothGattCharacteristic mTimerCharacteristic = null;
    private BluetoothGattCharacteristic mCodeCharacteristic = null;

    private BluetoothDevice mBLEDevice;
    private BluetoothGatt mBLEDeviceGatt;
    private String mName;
    private Bitmap mIcon;
    /**
     * mCode is the locally persisted code, "0000" by default; mDeviceCode is the code read from or
     * written to the device in the current session, and disconnect clears it.
     */
    private String mCode;
    private String mDeviceCode;
    /**
     * Busy flag for the request queue. It is true while one GATT read or write is in flight and is
     * cleared by the read and write callbacks and on each new connection.
     */
    private boolean isRead;
    /**
     * Pending GATT requests with the head sent first: writes are pushed to the head and reads are
     * appended. Only the BluetoothDevice constructor creates this list.
     */
    private LinkedList<RequestQueue> mQueue;

    //status for solar charger
    private ChargeStatus mChargeStatus;
    /**
     * Charger values decoded by updateChargeStatusData; they keep their last values when a frame
     * is too short or of unknown type.
     */
    private MpptType mMpptType;
    private float mBatteryVoltage;
    private float mChargeCurrent;
    private float mChargePower;
    private int mBatteryPercentage;
    private float mPvVoltage;
    private float mPvCurrent;
    private double mTotalPower;

    //status for load
    private LoadStatus mLoadStatus;
    /**
     * Load values decoded by updateLoadStatusData; they are left unchanged by short or
     * unrecognised frames.
     */
    private float mLoadVoltage;
    private float mLoadCurrent;
    private float mLoadPower;
    private int mLoadPercentage;

    private boolean isConnected;

    /**
     * Three schedule slots. The constructor fills them with disabled placeholders, and readTimers
     * or setTimer overwrite them.
     */
    private Timer[] mTimerList;
    /**
     * Last power state read from the device; switchPower only queues a command and does not change
     * this flag.
     */
    private boolean power;

    /**
     * Sets the default name from resources and the code "0000", and creates three timer slots
     * whose on and off times are now with both switches off.
     */
    public Device(final Context context, String address) {
        super(context, address);

        mName = context.getString(R.string.default_name);
        mIcon = null;
        mCode = "0000";
        mDeviceCode = null;

        mTimerList = new Timer[3];
        for (int i=0; i<3; i++) {
            mTimerList[i] = new Timer(new Date(), false, new Date(), false);
        }
    }

    /**
     * Preference keys embed the MAC address, so each device keeps its own name, code and icon;
     * with no BluetoothDevice every key is the empty string, and all three share it.
     */
    private String getNamePreference() {
        return (mBLEDevice != null) ? ("name_" + mBLEDevice.getAddress()) : "";
    }

    private String getCodePreference() {
        return (mBLEDevice != null) ? ("code_" + mBLEDevice.getAddress()) : "";
    }

    private String getIconPreference() {
        return (mBLEDevice != null) ? ("icon_" + mBLEDevice.getAddress()) : "";
    }

    /**
     * All devices share one private preferences file named after the app package.
     */
    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Uses a random UUID string in place of an address and leaves mBLEDevice and mQueue null.
     */
    public Device(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    /**
     * Restores the saved name, code and icon for this address. Each value is read only when its
     * key exists; otherwise the default from the base constructor stays.
     */
    public Device(Context context, BluetoothDevice device) {
        this(context, device.getAddress());
        mBLEDevice = device;

        mQueue = new LinkedList<>();

        SharedPreferences settings = getPreferences();
        if (settings.contains(getNamePreference())) {
            mName = settings.getString(getNamePreference(), mName);
        }

        if (settings.contains(getCodePreference())) {
            mCode = settings.getString(getCodePreference(), mCode);
        }

        if (settings.contains(getIconPreference())) {
            String fileName = settings.getString(getIconPreference(), "");
            // The stored value is the path of the JPEG written by setIcon; when the file cannot be
            // decoded, decodeFile returns null and the device has no icon.
            if (fileName != ""){
                mIcon = BitmapFactory.decodeFile(fileName);
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns the MAC address, so it depends on mBLEDevice being set, as it is only for devices
     * built from a BluetoothDevice.
     */
    @Override
    public String toString() {
        return mBLEDevice.getAddress();
    }

    /**
     * Objects that are not Devices are never equal; for Devices, BaseModule decides.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Device ? super.equals(obj) : false;
    }

    /**
     * Clears the cached services of the previous client before opening a new one with autoConnect
     * false. On the first connect no client is held yet, so refreshDeviceCache meets a null and
     * returns false. The new client is stored only when the connected state arrives.
     */
    public void connect() {
        if (mBLEDevice != null) {
            refreshDeviceCache(mBLEDeviceGatt);
            mBLEDevice.connectGatt(mContext, false, new BluetoothGattCallback());
        }
    }

    /**
     * Clears the session device code, marks the device disconnected and closes the client,
     * swallowing a NullPointerException from close. isConnected is set directly here, without the
     * dataChange call that setConnected makes.
     */
    public void disconnect() {
        mDeviceCode = null;
        if (mBLEDevice != null && mBLEDeviceGatt != null) {
            isConnected = false;
            mBLEDeviceGatt.disconnect();
            try {
                mBLEDeviceGatt.close();
            } catch (NullPointerException e) {}
        }
    }

    /**
     * Returns false while no code has been read or set this session, so every code fails until the
     * CODE characteristic has been read.
     */
    public boolean checkDeviceCode(String code) {
        Log.d("test", "checkDeviceCode");
        return (mDeviceCode != null) ? mDeviceCode.equals(code) : false;
    }

    public String getDeviceCode(){
        return mDeviceCode;
    }


    /**
     * Sends the opposite of the last read state: 2 when power is on, 1 when it is off. The command
     * goes to the head of the queue as a write. The power flag changes only when a later POWER
     * read returns its value. Always returns true.
     */
    public boolean switchPower() {
        Log.d("test", "switchOnOff 1");

        if (power) {
            mPowerCharacteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mPowerCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mPowerCharacteristic,true);
        return true;
    }


    /**
     * Receives GATT events for the client opened in connect and drives the request queue: each
     * read or write completion clears isRead and asks updateData to send the next request.
     */
    class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
        /**
         * On connect, stores the client, asks for high connection priority on API 21 and above,
         * clears isRead so the queue can start, and starts service discovery. On disconnect, drops
         * the client and every pending request and marks the device disconnected. The status
         * argument is not checked.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("device", "device connected");
                mBLEDeviceGatt = gatt;
                if (Build.VERSION.SDK_INT >= 21) {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                isRead = false;
                mBLEDeviceGatt.discoverServices();
                LifeCycleCallbacks.get().setConnectedDevice(Device.this);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("device", "device disconnected");
                // The client is closed whoever ended the link, so reconnects do not pile up clients.
                gatt.close();
                mBLEDeviceGatt = null;
                mQueue.clear();
                isConnected = false;
                setConnected(false);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d("device", "device connecting");
            }
        }

        /**
         * Walks every service once. The device info service queues a read of the software
         * revision. The charger service gives the charge data handle. The load service gives its
         * handles and triggers the clock write. Each recognised characteristic is then queued for
         * a read. isConnected is set before any charger or load service is seen.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("device", "onServicesDiscovered");
            isConnected = true;
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d("test", "service " + service.getUuid().toString());
                // Only the device info UUID contains a letter, so only this check upper-cases the
                // string; the other short UUIDs are all digits.
                if (service.getUuid().toString().toUpperCase().contains(DEVICE_INFO)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                            updateData(characteristic, false);
                        }
                    }
                } else if (service.getUuid().toString().contains(MPPT_SERVICE)) {
                    setConnected(true);

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        switch (checkCharacteristic(characteristic)) {
                            case CHARGE_DATA:
                                mChargeDataCharacteristic = characteristic;
                                break;
                        }
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                } else if (service.getUuid().toString().contains(LOAD_SERVICE)) {
                    setConnected(true);

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        switch (checkCharacteristic(characteristic)) {
                            case POWER:
                                Device.this.mPowerCharacteristic = characteristic;
                                break;

                            case LOAD_DATA:
                                Device.this.mLoadDataCharacteristic = characteristic;
                                break;

                            case CODE:
                                Device.this.mCodeCharacteristic = characteristic;
                                break;

                            // The clock is written as soon as its handle is found, as hour,
                            // minute, second, weekday and a checksum byte. Being a write, it goes
                            // to the head of the queue, ahead of any reads still waiting.
                            case TIME_SYNC:
                                Device.this.mTimeSyncCharacteristic = characteristic;

                                Calendar now = Calendar.getInstance();
                                byte[] values = new byte[5];
                                values[0] = (byte)now.get(Calendar.HOUR_OF_DAY);
                                values[1] = (byte)now.get(Calendar.MINUTE);
                                values[2] = (byte)now.get(Calendar.SECOND);

                                // Maps Calendar weekdays to 1 for Monday through 7 for Sunday.
                                switch (now.get(Calendar.DAY_OF_WEEK)) {
                                    case Calendar.SUNDAY:
                                        values[3] = 7;
                                        break;

                                    case Calendar.MONDAY:
                                        values[3] = 1;
                                        break;

                                    case Calendar.TUESDAY:
                                        values[3] = 2;
                                        break;

                                    case Calendar.WEDNESDAY:
                                        values[3] = 3;
                                        break;

                                    case Calendar.THURSDAY:
                                        values[3] = 4;
                                        break;

                                    case Calendar.FRIDAY:
                                        values[3] = 5;
                                        break;

                                    case Calendar.SATURDAY:
                                        values[3] = 6;
                                        break;
                                }

                                Log.d("time sync", values[0] + ":" + values[1] + " : " + values[2] + " " + values[3]);

                                // The checksum is the sum of the four bytes, and the byte cast
                                // keeps only its low 8 bits. For 14:30:15 on a Wednesday the bytes
                                // are 14, 30, 15 and 3, the sum is 62, and values[4] is 62.
                                int sum = values[0] + values[1] + values[2] + values[3];
                                values[4] = (byte)(sum & 0xffff);

                                mTimeSyncCharacteristic.setValue(values);
                                updateData(mTimeSyncCharacteristic,true);
                                break;

                            case TIMER:
                                Device.this.mTimerCharacteristic = characteristic;
                                break;
                        }
                        // The duplicate check in updateData also matches queued writes, so the
                        // read of the time sync handle is dropped while its clock write is still
                        // waiting.
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                }
            }
        }

        /**
         * Byte 0 read as unsigned: 1 means on, and any other value, including 2, means off.
         */
        private void updatePowerData(BluetoothGattCharacteristic characteristic) {
            int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d("device", "power " + result);
            Device.this.power = (result == 1);
            dataChange();
        }

        /**
         * Layout, with big-endian 16-bit fields: byte 0 model, byte 2 status, 3-4 battery voltage
         * in tenths, 5-6 charge current in tenths, 7-8 charge power, 9-10 battery percent, 11-12
         * PV voltage, 13-14 PV current, and 15-18 total power in tenths; byte 1 is not read. For
         * example, bytes 3-4 of 0x00 0x7D give 125 / 10 = 12.5 V. An empty frame changes nothing.
         */
        private void updateChargeStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Log.d("test", "length " + values.length);
            if (values.length != 0) {
                mMpptType = MpptType.getType(values[0]);
                switch (mMpptType) {
                    case S_500W_48V:
                    case S_500W_24V:
                    case S_500W_12V:
                        // A frame shorter than 19 bytes leaves every value unchanged, though
                        // mMpptType is already updated and dataChange still runs below.
                        if (values.length < 19) {
                            break;
                        }
                        mChargeStatus = ChargeStatus.checkMpptStatus(values[2]);
                        mBatteryVoltage = ((unsignedbyte(values[3]) * 256)
                                + ( unsignedbyte(values[4]))) / 10.0f;
                        mChargeCurrent = ((unsignedbyte(values[5]) * 256)
                                + ( unsignedbyte(values[6]))) / 10.0f;
                        mChargePower = (unsignedbyte(values[7]) * 256)
                                + (unsignedbyte(values[8]));
                        mBatteryPercentage = (unsignedbyte(values[9]) * 256)
                                + (unsignedbyte(values[10]));
                        mPvVoltage = (unsignedbyte(values[11]) * 256)
                                + (unsignedbyte(values[12]));
                        mPvCurrent = (unsignedbyte(values[13]) * 256)
                                + (unsignedbyte(values[14]));
                        // The four bytes form an unsigned 32-bit count in tenths; for 00 00 01 F4
                        // the sum is 500 and the total is 50.0.
                        mTotalPower = ((unsignedbyte(values[15]) * Math.pow(256, 3.0))
                                + (unsignedbyte(values[16]) * Math.pow(256, 2.0))
                                + (unsignedbyte(values[17]) * 256)
                                + (unsignedbyte(values[18]))) / 10;
                        break;
                }

                Log.d("test", "mChargeStatus " + mChargeStatus);
                Log.d("test", "mBatteryVoltage " + mBatteryVoltage);
                Log.d("test", "mChargeCurrent " + mChargeCurrent);
                Log.d("test", "mChargePower " + mChargePower);
                Log.d("test", "mBatteryPercentage " + mBatteryPercentage);
                Log.d("test", "mPvVoltage " + mPvVoltage);
                Log.d("test", "mPvCurrent " + mPvCurrent);
                Log.d("test", "mTotalPower " + mTotalPower);

                dataChange();
            }
        }

        /**
         * Layout, all big-endian: byte 0 model, byte 2 load status, 5-6 load voltage in tenths,
         * 7-8 load current, 9-10 load power, 11-12 load percent; bytes 1, 3 and 4 are not read. A
         * frame under 13 bytes, or one of unknown model, leaves the load values as they were. The
         * model byte also overwrites the mMpptType set from the charger frame.
         */
        private void updateLoadStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Log.d("test", "length " + values.length);
            if (values.length != 0) {
                mMpptType = MpptType.getType(values[0]);
                switch (mMpptType) {
                    case S_500W_48V:
                    case S_500W_24V:
                    case S_500W_12V:
                        if (values.length < 13) {
                            break;
                        }
                        mLoadStatus = LoadStatus.checkMpptStatus(values[2]);
                        // For bytes 0x00 0xF0 the voltage is 240 / 10 = 24.0.
                        mLoadVoltage = ((unsignedbyte(values[5]) * 256) + unsignedbyte(values[6])) / 10.0f;
                        mLoadCurrent = (unsignedbyte(values[7]) * 256)+ unsignedbyte(values[8]);
                        mLoadPower = (unsignedbyte(values[9]) * 256) + (unsignedbyte(values[10]));
                        mLoadPercentage = (unsignedbyte(values[11]) * 256) + (unsignedbyte(values[12]));
                        break;
                }

                Log.d("test", "mChargeStatus " + mChargeStatus);
                Log.d("test", "mBatteryVoltage " + mBatteryVoltage);
                Log.d("test", "mChargeCurrent " + mChargeCurrent);
                Log.d("test", "mChargePower " + mChargePower);
                Log.d("test", "mBatteryPercentage " + mBatteryPercentage);
                Log.d("test", "mPvVoltage " + mPvVoltage);
                Log.d("test", "mPvCurrent " + mPvCurrent);
                Log.d("test", "mTotalPower " + mTotalPower);

                dataChange();
            }
        }

        /**
         * Dispatches the completed read by its type. It then clears the busy flag and calls
         * updateData with no new request, so the next queued request is sent. The status argument
         * is not checked.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                case CHARGE_DATA:
                    Log.d("device", "read DATA_OUTPUT");
                    updateChargeStatusData(characteristic);
                    break;

                case POWER:
                    Log.d("device", "read POWER");
                    updatePowerData(characteristic);
                    break;

                case LOAD_DATA:
                    updateLoadStatusData(characteristic);
                    break;

                case CODE:
                    // The code is read as a string from offset 0. It becomes the session device
                    // code and is also persisted through setCode.
                    String code = characteristic.getStringValue(0);
                    Log.d("device", "code read");
                    mDeviceCode = code;
                    setCode(code);
                    break;

                // readTimers reads mTimerCharacteristic, which is the object this read was issued
                // on, because discovery queued the read through that handle.
                case TIMER:
                    readTimers();
                    break;

                case VERSION:
                    final String version = characteristic.getStringValue(0);
                    final String support_version = mContext.getString(R.string.firmware_version);
                    // With is_old_version false, the extra is true when the device version differs
                    // from the firmware_version resource and false when it matches.
                    if (!version.equals(support_version)) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_FIRMWARE_UPDATE);
                        intent.putExtra("is_need_update", !is_old_version);
                        mContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_FIRMWARE_UPDATE);
                        intent.putExtra("is_need_update", is_old_version);
                        mContext.sendBroadcast(intent);
                    }
                    break;

                default:
                    break;
            }

            isRead = false;
            updateData(null, false);
        }

        /**
         * Each timer takes 6 bytes: a flags byte (0x80 on switch enabled, 0x40 off switch
         * enabled), then on hour, on minute, off hour, off minute and a repeat byte. Both the
         * frame and the three slots limit the count: 18 bytes fill all three, while 14 bytes fill
         * two and ignore the rest. A null value leaves the slots unchanged.
         */
        private void readTimers() {
            byte[] values = mTimerCharacteristic.getValue();
            if (values != null) {
                for (int i=0; i<(values.length / 6) && i<mTimerList.length; i++) {
                    boolean power_on = ((values[i * 6] & 0x80) == 0x80);
                    boolean off_enable = ((values[i * 6] & 0x40) == 0x40);
                    int on_hour = values[i * 6 + 1];
                    int on_minute = values[i * 6 + 2];
                    int off_hour = values[i * 6 + 3];
                    int off_minute = values[i * 6 + 4];
                    int repeats = values[i * 6 + 5];

                    // Only hour and minute are set, so each date is today with the current second
                    // and millisecond; the repeat byte is passed on as a signed int.
                    Calendar on_time = Calendar.getInstance();
                    on_time.set(Calendar.HOUR_OF_DAY, on_hour);
                    on_time.set(Calendar.MINUTE, on_minute);

                    Calendar off_time= Calendar.getInstance();
                    off_time.set(Calendar.HOUR_OF_DAY, off_hour);
                    off_time.set(Calendar.MINUTE, off_minute);

                    mTimerList[i].setTimer(on_time.getTime(), power_on, off_time.getTime(), off_enable, repeats);
                }
            }
        }

        /**
         * Masks away the sign extension, so (byte) 0xC8, which is -56, becomes 200.
         */
        private int unsignedbyte(byte value) {
            return value & 0x000000FF;
        }

        /**
         * Classifies by service first and by characteristic second, using substring matches on the
         * UUID strings. Anything else, including characteristics of other services, is UNKNOW and
         * is not queued during discovery.
         */
        private CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getService().getUuid().toString().contains(MPPT_SERVICE)) {
                if (characteristic.getUuid().toString().toUpperCase().contains(C_MPPT_CHARGE_DATA_UUID)) {
                    return CharacteristicType.CHARGE_DATA;
                }
            } else if (characteristic.getService().getUuid().toString().contains(LOAD_SERVICE)) {
                if (characteristic.getUuid().toString().toUpperCase().contains(C_LOAD_DATA_UUID)) {
                    return CharacteristicType.LOAD_DATA;
                } else if (characteristic.getUuid().toString().toUpperCase().contains(C_LOAD_TIME_SYNC_UUID)) {
                    return CharacteristicType.TIME_SYNC;
                } else if (characteristic.getUuid().toString().toUpperCase().contains(C_LOAD_TIMER_UUID)) {
                    return CharacteristicType.TIMER;
                } else if (characteristic.getUuid().toString().toUpperCase().contains(C_LOAD_CODE_UUID)) {
                    return CharacteristicType.CODE;
                } else if (characteristic.getUuid().toString().toUpperCase().contains(C_LOAD_POWER_UUID)) {
                    return CharacteristicType.POWER;
                }
            } else if (characteristic.getService().getUuid().toString().toUpperCase().contains(DEVICE_INFO)) {
                if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                    return CharacteristicType.VERSION;
                }
            }

            return CharacteristicType.UNKNOW;
        }

        /**
         * Only a timer write has a follow-up: a broadcast announcing that the schedule changed.
         * Every write then clears the busy flag and sends the next queued request. The status
         * argument is not checked.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                case TIMER:
                    Intent intent = new Intent();
                    intent.setAction("com.digimax.converter.timerupdate");
                    mContext.sendBroadcast(intent);
                    break;

                case POWER:
                    break;

                case TIME_SYNC:
                    break;
            }

            isRead = false;
            updateData(null, false);
        }
    }

    /**
     * One pending GATT operation. data holds the value taken from the characteristic at queue
     * time; updateData sets it back on the characteristic just before a write.
     */
    class RequestQueue {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        RequestQueue(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    /**
     * Sets the flag and then calls dataChange, as the setters in this class do after changing
     * state; both service discovery and the disconnect callback use it.
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
        dataChange();
    }

    public boolean isPowerOn() {
        return power;
    }

    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public float getChargeCurrent() {
        return mChargeCurrent;
    }

    public float getChargePower() {
        return mChargePower;
    }

    public double getTotalPower() {
        return mTotalPower;
    }

    /**
     * Persists synchronously with commit under this device's name key, then calls dataChange.
     */
    public void setName(String name) {
        mName = name;
        SharedPreferences settings = getPreferences();
        settings.edit()
                .putString(getNamePreference(), mName)
                .commit();
        dataChange();
    }

    /**
     * Stores and persists the code locally only, without writing it to the device; each code read
     * from the device also passes through here.
     */
    public void setCode(String code) {
        mCode = code;
        SharedPreferences settings = getPreferences();
        settings.edit()
                .putString(getCodePreference(), mCode)
                .commit();
        dataChange();
    }

    /**
     * Sets the session code, persists it, and writes it to the device when the code characteristic
     * is known; without that handle the change stays local. The string goes to the head of the
     * queue as a write.
     */
    public void setDeviceCode(String code) {
        Log.d("test", "setDeviceCode " + mCodeCharacteristic);
        mDeviceCode = code;

        setCode(code);

        if (mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Writes one slot as a 9-byte frame: index, on switch (1 or 0), on hour, on minute, off
     * switch, off hour, off minute, the OR of the repeat weekdays, and a checksum. index must be 0
     * to 2, and mTimerCharacteristic must have been set by discovery. The slot is replaced locally
     * before any reply arrives.
     */
    public void setTimer(int index, Timer timer) {
        Log.d("test", "setTimer");
        mTimerList[index] = timer;
        byte[] values = new byte[9];
        values[0] = (byte) (index);
        values[1] = (byte) (timer.isOnEnable() ? 1 : 0);

        Calendar c = Calendar.getInstance();
        c.setTime(timer.getOnTime());
        values[2] = (byte) c.get(Calendar.HOUR_OF_DAY);
        values[3] = (byte) c.get(Calendar.MINUTE);

        values[4] = (byte) (timer.isOffEnable() ? 1 : 0);
        c = Calendar.getInstance();
        c.setTime(timer.getOffTime());
        values[5] = (byte) c.get(Calendar.HOUR_OF_DAY);
        values[6] = (byte) c.get(Calendar.MINUTE);

        values[7] = 0;
        for (Timer.Weekday day : mTimerList[index].getRepeat()) {
            values[7] = (byte) (values[7] | day.getValue());
        }

        // For index 0, both switches enabled, on at 7:30, off at 19:00 and repeat byte 3, the sum
        // is 0+1+7+30+1+19+0+3 = 61, so values[8] is 61. A repeat byte with bit 7 set adds as a
        // negative number, but the mask still yields the low byte of the unsigned sum.
        int sum = 0;
        for (int i=0; i<8; i++) {
            sum += values[i];
        }

        values[8] = (byte) (sum & 0xFF);
        mTimerCharacteristic.setValue(values);

        updateData(mTimerCharacteristic, true);
    }

    /**
     * Returns the live array, so later changes by readTimers or setTimer show through it.
     */
    public Timer[] getTimers() {
        return mTimerList;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public ChargeStatus getChargeStatus() {
        return mChargeStatus;
    }

    public float getPvVoltage() {
        return mPvVoltage;
    }

    public float getPvCurrent() {
        return mPvCurrent;
    }

    public LoadStatus getLoadStatus() {
        return mLoadStatus;
    }

    public float getLoadVoltage() {
        return mLoadVoltage;
    }

    public float getLoadCurrent() {
        return mLoadCurrent;
    }

    public float getLoadPower() {
        return mLoadPower;
    }

    public int getLoadPercentage() {
        return mLoadPercentage;
    }

    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    public MpptType getMpptType() {
        return mMpptType;
    }

    /**
     * Scales the image to 480 by 480 without filtering and saves it as a JPEG at quality 100 in
     * app storage. The file is named after the connected device's address or, when no client is
     * held, a random UUID. The path is saved under the icon key only if the write succeeds; a
     * failure is printed, and the scaled icon still stays in memory.
     */
    public void setIcon(Bitmap image) {
        mIcon = image;

        mIcon = Bitmap.createScaledBitmap(image, 480, 480, false);
        File file;
        if (mBLEDeviceGatt != null) {
            file = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        } else {
            file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
            SharedPreferences settings = getPreferences();
            settings.edit().putString(getIconPreference(), file.getAbsolutePath()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        dataChange();
    }

    /**
     * Queues reads of power, charge data and load data. updateData skips handles that are still
     * null, and a read already waiting is not queued twice, so repeated polling does not grow the
     * queue.
     */
    public void updateStatus() {
        updateData(mPowerCharacteristic, false);
        updateData(mChargeDataCharacteristic, false);
        updateData(mLoadDataCharacteristic, false);
    }

    // Queues a GATT request (writes go first, duplicate reads are skipped) and sends the next one if idle
    private void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {
        // A call with no characteristic only tries to send. A read is skipped when any queued
        // request, read or write, has the same characteristic object; a write always goes to the
        // head, so it is sent before the waiting reads.
        Log.d("device", "==>updateData " + characteristic + " size " + mQueue.size() + " write " + isWrite);
        if (characteristic != null) {
            synchronized (mQueue) {
                if (!isWrite) {
                    boolean isContain = false;
                    for (RequestQueue request : mQueue) {
                        if (request.characteristic == characteristic) {
                            isContain = true;
                            break;
                        }
                    }

                    if (!isContain) {
                        RequestQueue queue = new RequestQueue(
                                characteristic,
                                characteristic.getValue(), isWrite);
                        mQueue.add(queue);
                    }
                } else {
                    RequestQueue queue = new RequestQueue(
                            characteristic,
                            characteristic.getValue(), isWrite);
                    mQueue.addFirst(queue);
                }
            }
        }

        // Sends the head only while nothing is in flight; the matching read or write callback
        // clears isRead and calls back here. When no client is held, the request is dropped, and
        // isRead stays true until a callback or a new connection clears it.
        if (!isRead && mQueue.size() > 0) {
            isRead = true;
            RequestQueue queue = mQueue.get(0);
            if (mBLEDeviceGatt != null) {
                if (queue.isWrite) {
                    // Restores the value captured at queue time, since the characteristic object
                    // may have been given other bytes after this request was queued.
                    queue.characteristic.setValue(queue.data);
                    mBLEDeviceGatt.writeCharacteristic(queue.characteristic);
                } else {
                    mBLEDeviceGatt.readCharacteristic(queue.characteristic);
                }
            }
            try {
                // Removes the request just sent, not the head: a write that another thread queued
                // meanwhile went to the head and is still to be sent.
                synchronized (mQueue) {
                    mQueue.remove(queue);
                }
            } catch (NoSuchElementException e) {
            }
            updateData(null, false);
        }
    }

    // Clears the cached GATT services through the hidden refresh() method
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Any failure, including a null client or a missing method, is swallowed and returns
        // false.
        boolean result = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Kinds returned by checkCharacteristic; UNKNOW covers every characteristic that discovery
     * does not queue for reading.
     */
    private enum CharacteristicType {
        LOAD_DATA,
        CHARGE_DATA,
        POWER,
        TIME_SYNC,
        TIMER,
        CODE, VERSION, UNKNOW,
    }
}
