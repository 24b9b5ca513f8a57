/*
 * Loads one fixed Timer into a TimerSettingView, applies a single edit through one of its child
 * views, and checks isChanged and the describe text of getTimer. This is repeated for each of five
 * edits: the two switches, the two time pickers, and one weekday button.
 */
package com.torsavo.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TimePicker;

import com.torsavo.solar.TestApp;
import com.torsavo.solar.module.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** TimerSettingView: isChanged and getTimer after each kind of edit the user can make. */
@RunWith(RobolectricTestRunner.class)
public class TimerSettingViewTest {
    @Test
    public void eachKindOfEdit_isChangedAndShownInGetTimer() {
        TimerSettingView view = new TimerSettingView(RuntimeEnvironment.getApplication(), null);
        Calendar on = Calendar.getInstance();
        on.set(Calendar.HOUR_OF_DAY, 7);
        on.set(Calendar.MINUTE, 30);
        // The clone keeps minute 30 and the same date, so the off time is 19:30.
        Calendar off = (Calendar) on.clone();
        off.set(Calendar.HOUR_OF_DAY, 19);
        Timer timer = new Timer(on.getTime(), true, off.getTime(), false);
        timer.setTimer(on.getTime(), true, off.getTime(), false, Timer.Weekday.MONDAY.getValue());

        // Child views in order: 0 on switch, 1 on picker, 2 off switch, 3 off picker, 4 weekday
        // buttons, of which child 6 is Sunday.
        TimePicker onTime = (TimePicker) view.getChildAt(1);
        TimePicker offTime = (TimePicker) view.getChildAt(3);
        ViewGroup days = (ViewGroup) view.getChildAt(4);
        Runnable[] edits = {
                () -> view.getChildAt(0).performClick(),
                () -> onTime.setCurrentMinute(45),
                () -> view.getChildAt(2).performClick(),
                () -> offTime.setCurrentHour(21),
                () -> days.getChildAt(6).performClick(),
        };
        String[] shown = {
                "on- 07:30, off- 19:30, [MONDAY]",
                "on 07:45, off- 19:30, [MONDAY]",
                "on 07:30, off 19:30, [MONDAY]",
                "on 07:30, off- 21:30, [MONDAY]",
                "on 07:30, off- 19:30, [MONDAY, SUNDAY]",
        };
        for (int i = 0; i < edits.length; i++) {
            // Loading the same timer again before each edit resets the view and its changed state,
            // so each edit is checked alone against the baseline.
            view.setTimer(timer);
            assertFalse(view.isChanged());
            assertEquals("on 07:30, off- 19:30, [MONDAY]", TestApp.describe(view.getTimer()));
            edits[i].run();
            assertTrue(shown[i], view.isChanged());
            assertEquals(shown[i], TestApp.describe(view.getTimer()));
        }
    }
}
