/*
 * Drives the timer screen end to end: the main activity is paged to the fragment with the timer
 * button, the button is clicked, and the captured intent starts TimerActivity twice against one
 * ChargeController. The first instance is saved untouched. The second is edited through the child
 * views of its second TimerSettingView, and Save is expected to show progress and stay open until
 * the new frame reaches controller.timers.
 */
package com.torsavo.solar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.torsavo.solar.view.SolarFragment;
import com.torsavo.solar.view.TimerSettingView;

import chargecontroller.ChargeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The timers screen, opened from Output Mode, shows, edits and saves the controller's timers. */
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
    @After
    public void tearDown() throws Exception {
        TestApp.clear();
    }

    @Test
    public void timers_shownFromControllerEditedAndSavedUntilConfirmed() {
        TestApp.bluetoothOn();
        ChargeController controller = new ChargeController("00:11:22:33:44:55");
        // Per ChargeController.timers the bytes are: on enabled at 07:30, off disabled at 19:00,
        // repeat mask 0x01, which the describe assertion below expects as [MONDAY].
        controller.timers[1] = new byte[] {1, 7, 30, 0, 19, 0, 0x01};
        ActivityController<FragmentActivity> main = Robolectric.buildActivity(FragmentActivity.class).setup();
        TestApp.idle(1000);
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(2);
        TestApp.idle(100);
        SolarFragment.getFragment(2).getView().findViewById(R.id.btn_timer).performClick();
        // One intent is reused for both TimerActivity instances below, so each gets the same
        // extras.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();

        TimerActivity unchanged = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
        TestApp.idle(1000);
        shadowOf(unchanged).clickMenuItem(R.id.save);
        assertTrue("with nothing changed Save closes at once", unchanged.isFinishing());

        TimerActivity screen = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
        TestApp.idle(1000);
        TimerSettingView second = screen.findViewById(R.id.timer2);
        assertEquals("on 07:30, off- 19:00, [MONDAY]", TestApp.describe(second.getTimer()));
        // timers[0] is never set, so all seven bytes stay zero: both switches off at 00:00 and no
        // repeat days.
        assertEquals("on- 00:00, off- 00:00, []",
                TestApp.describe(((TimerSettingView) screen.findViewById(R.id.timer1)).getTimer()));

        ((TimePicker) second.getChildAt(1)).setCurrentHour(6);
        ((TimePicker) second.getChildAt(1)).setCurrentMinute(15);
        // Child 2 enables the off switch. Child 4 holds the weekday buttons, and its child 2 adds
        // bit 0x04, so mask 0x01 becomes the 0x05 expected in the written frame.
        second.getChildAt(2).performClick();
        ((ViewGroup) second.getChildAt(4)).getChildAt(2).performClick();
        shadowOf(screen).clickMenuItem(R.id.save);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        assertFalse(screen.isFinishing());

        TestApp.idle(100);
        // ChargeController.write copies bytes 1 to 7 of the frame only when its length is 9 and
        // its checksum matches, so this also checks the frame the screen built.
        assertArrayEquals(new byte[] {1, 6, 15, 1, 19, 0, 0x05}, controller.timers[1]);
        assertTrue("closes once the write is confirmed", screen.isFinishing());
    }
}
