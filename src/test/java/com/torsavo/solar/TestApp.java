package com.torsavo.solar;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torsavo.solar.module.Timer;
import com.torsavo.solar.service.DeviceDiscoverService;
import com.torsavo.solar.view.SolarFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests. */
public final class TestApp {
    /**
     * Robolectric keeps one class loader for a whole run, so the app's singletons would outlive the
     * application of the test that made them. Each test clears them after it runs.
     */
    public static void clear() throws Exception {
        set(LifeCycleCallbacks.class, "instance");
        set(DeviceDiscoverService.class, "instance");
        set(SolarFragment.class, "simpleFragment");
        set(SolarFragment.class, "advanceFragment");
        set(SolarFragment.class, "outputFragment");
        set(TimerActivity.class, "mSelectedDevice");
    }

    private static void set(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A private field of the app's, read as the screen holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The name of the drawable resource that an image shows, or "none". */
    public static String name(Drawable drawable) {
        return drawable == null ? "none"
                : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    /** A timer as one line, e.g. "on 07:30, off- 19:00, [MONDAY]" ("-" where that switch is off). */
    public static String describe(Timer timer) {
        return String.format("on%s %tR, off%s %tR, %s", timer.isOnEnable() ? "" : "-", timer.getOnTime(),
                timer.isOffEnable() ? "" : "-", timer.getOffTime(), timer.getRepeat());
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
