package com.torsavo.solar;

import com.torsavo.solar.service.DeviceDiscoverService;
import com.torsavo.solar.view.SolarFragment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for a whole run, so the app's singletons would outlive the
 * application of the test that made them. Each test clears them after it runs.
 */
public final class Statics {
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
}
