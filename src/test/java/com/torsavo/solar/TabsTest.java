/*
 * Exercises the three FragmentActivity tabs with a connected ChargeController, changing the
 * controller's values and waiting for the 3 s status read to bring them to the screen. Sample Mode
 * is checked through its sun, battery and load icons and its total power, and its load icon is
 * also checked as a switch that writes to the controller. Advance Mode and Output Mode are checked
 * through their text views and their two line charts.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.torsavo.solar.module.Device;
import com.torsavo.solar.view.SolarFragment;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The three tabs of FragmentActivity and the load switch, with the controller connected. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private ChargeController controller;
    private ActivityController<FragmentActivity> screen;

    @Before
    public void setUp() {
        TestApp.bluetoothOn();
        controller = new ChargeController("00:11:22:33:44:55");
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // One second for scanning, connecting and the first status read, so every test starts with
        // data on screen.
        TestApp.idle(1000);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    private String sampleMode() {
        FragmentActivity activity = screen.get();
        // Reads the sun icon from its background and the battery and load icons from their image
        // drawables, joined with the watt text, for example "sun_mid battery_high load_on 321.5".
        return TestApp.name(((ImageView) activity.findViewById(R.id.sun)).getBackground()) + " "
                + TestApp.name(((ImageView) activity.findViewById(R.id.battery)).getDrawable()) + " "
                + TestApp.name(((ImageView) activity.findViewById(R.id.power)).getDrawable()) + " "
                + text(activity.getWindow().getDecorView(), R.id.watt);
    }

    /** Shows a tab as the user's swipe does, and gives its root view. */
    private View tab(int position) {
        ((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(position);
        // Lets the pager settle so the fragment's view exists before it is read.
        TestApp.idle(100);
        // Takes the fragment that SolarFragment holds for that position, rather than asking the
        // pager for it.
        return SolarFragment.getFragment(position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The newest value that a chart plots. */
    private static float last(LineChart chart) throws Exception {
        // Entries are read by reflection from the first data set; the last entry is the newest.
        List<?> entries = TestApp.field(chart.getLineData().getDataSetByIndex(0), "mEntries");
        return TestApp.field(entries.get(entries.size() - 1), "mY");
    }

    @Test
    public void sampleMode_iconsFollowChargeCurrentBatteryAndLoad() {
        // Each row gives the charge current, battery percent, load switch and expected icons. The
        // sun shows none below 0.5 A, low up to 8 A, mid up to 15 A and high from 15 A. The
        // battery shows low below 35 %, mid up to 75 % and high from 75 %.
        Object[][] cases = {
                {0.4f, 34, false, "none battery_low load_off"},
                {0.5f, 35, true, "sun_low battery_mid load_on"},
                {7.9f, 74, true, "sun_low battery_mid load_on"},
                {8.0f, 75, false, "sun_mid battery_high load_off"},
                {14.9f, 100, true, "sun_mid battery_high load_on"},
                {15.0f, 0, true, "sun_high battery_low load_on"},
        };
        // Before any change, 9.5 A and 80 % give sun_mid and battery_high.
        assertEquals("sun_mid battery_high load_on 321.5", sampleMode());
        for (Object[] c : cases) {
            controller.chargeCurrent = (Float) c[0];
            controller.batteryPercent = (Integer) c[1];
            controller.loadOn = (Boolean) c[2];
            // A new total each round shows the screen was really refreshed and is not left over
            // from the previous case.
            controller.totalEnergy += 1;
            TestApp.idle(3000);
            assertEquals(c[0] + " A, " + c[1] + " %", c[3] + " " + controller.totalEnergy, sampleMode());
        }
    }

    @Test
    public void loadSwitch_tapSwitchesControllerAndNextReadShowsIt() {
        ImageView load = screen.get().findViewById(R.id.power);
        // The tap writes to the controller within 100 ms, but the icon changes only with the next
        // status read.
        load.performClick();
        TestApp.idle(100);
        assertFalse(controller.loadOn);
        TestApp.idle(3000);
        assertEquals("load_off", TestApp.name(load.getDrawable()));
        load.performClick();
        TestApp.idle(3100);
        assertTrue(controller.loadOn);
        assertEquals("load_on", TestApp.name(load.getDrawable()));
    }

    @Test
    public void advanceMode_readingsAndOneChartEntryASecondWhileResumed() {
        View view = tab(1);
        TestApp.idle(1000);
        assertEquals("12.6", text(view, R.id.battery_voltage));
        assertEquals("9.5", text(view, R.id.charge_ampere));
        assertEquals("120.0", text(view, R.id.charge_watt));
        assertEquals("321.5", text(view, R.id.life_time_watt));

        LineChart current = view.findViewById(R.id.chart_current);
        LineChart power = view.findViewById(R.id.chart_power);
        int before = current.getLineData().getEntryCount();
        assertEquals(before, power.getLineData().getEntryCount());
        TestApp.idle(3000);
        // One chart entry per second while resumed, so three seconds add three entries to each
        // chart.
        assertEquals(before + 3, current.getLineData().getEntryCount());
        assertEquals(before + 3, power.getLineData().getEntryCount());
        screen.pause();
        TestApp.idle(3000);
        // Once paused, the charts stop growing.
        assertEquals(before + 3, current.getLineData().getEntryCount());
    }

    @Test
    public void outputMode_readingsAndTimerButtonOpensTimerActivity() throws Exception {
        View view = tab(2);
        // This tab reuses the Advance Mode view ids to show battery percent, load current, load
        // power and load percent: 80, 3.0, 36.0 and 30 from the controller's status.
        assertEquals("80", text(view, R.id.battery_voltage));
        assertEquals("3.0", text(view, R.id.charge_ampere));
        assertEquals("36.0", text(view, R.id.charge_watt));
        assertEquals("30", text(view, R.id.life_time_watt));
        LineChart current = view.findViewById(R.id.chart_current);
        int before = current.getLineData().getEntryCount();
        TestApp.idle(3000);
        assertTrue("charts are fed on each refresh", current.getLineData().getEntryCount() > before);
        assertEquals(3.0f, last(current), 0.001);
        assertEquals(36.0f, last((LineChart) view.findViewById(R.id.chart_power)), 0.001);

        view.findViewById(R.id.btn_timer).performClick();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        Device device = TestApp.field(screen.get(), "mSelectedDevice");
        java.lang.reflect.Field selected = TimerActivity.class.getDeclaredField("mSelectedDevice");
        selected.setAccessible(true);
        // The same Device object, not merely an equal one, reaches TimerActivity through its
        // static field.
        assertTrue(device == selected.get(null));
    }
}
