/*
 * Builds a timer editor in code. It has an on check box with a 24-hour time picker, an off check
 * box with its own picker, and a row of seven day boxes labelled with the first three letters of
 * each Weekday name. setTimer copies a Timer into these views, and getTimer builds a new Timer
 * from them, packing the checked days into the repeat mask. Every box and picker reports its
 * changes to this view, which only raises the isChanged flag.
 */
package com.torsavo.solar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.torsavo.solar.module.Timer;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits one timer: the on switch and time, the off switch and time, and the repeat days.
 * isChanged tells whether the user has changed anything since setTimer.
 */
public class TimerSettingView extends LinearLayout
        implements CompoundButton.OnCheckedChangeListener, TimePicker.OnTimeChangedListener {
    private CheckBox mOnEnable;
    private TimePicker mOnTime;
    private CheckBox mOffEnable;
    private TimePicker mOffTime;
    /**
     * Indexed by Weekday ordinal, with Monday at 0.
     */
    private CheckBox[] mDays = new CheckBox[Timer.Weekday.values().length];
    private boolean isChanged = false;

    public TimerSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mOnEnable = addSwitch(this, "On");
        mOnTime = addTime();
        mOffEnable = addSwitch(this, "Off");
        mOffTime = addTime();
        LinearLayout days = new LinearLayout(context);
        addView(days);
        for (Timer.Weekday day : Timer.Weekday.values()) {
            mDays[day.ordinal()] = addSwitch(days, day.name().substring(0, 3));
        }
    }

    private CheckBox addSwitch(LinearLayout parent, String text) {
        CheckBox box = new CheckBox(getContext());
        box.setText(text);
        box.setOnCheckedChangeListener(this);
        parent.addView(box);
        return box;
    }

    private TimePicker addTime() {
        TimePicker picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        picker.setOnTimeChangedListener(this);
        addView(picker);
        return picker;
    }

    /**
     * Shows the Date's hour and minute as read in the default time zone; the date part is dropped.
     */
    private static void setTime(TimePicker picker, Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    private static Date getTime(TimePicker picker) {
        Calendar c = Calendar.getInstance();
        // Starts from the current instant, so the result carries today's date and the current
        // seconds and milliseconds; only the hour and minute come from the picker.
        c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        c.set(Calendar.MINUTE, picker.getCurrentMinute());
        return c.getTime();
    }

    public void setTimer(Timer timer) {
        mOnEnable.setChecked(timer.isOnEnable());
        setTime(mOnTime, timer.getOnTime());
        mOffEnable.setChecked(timer.isOffEnable());
        setTime(mOffTime, timer.getOffTime());
        for (Timer.Weekday day : Timer.Weekday.values()) {
            mDays[day.ordinal()].setChecked(timer.getRepeat().contains(day));
        }
        // Cleared last, because the setChecked and setCurrentHour calls above can fire the
        // listeners, which set the flag.
        isChanged = false;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public Timer getTimer() {
        // Each checked day ORs in its bit. With Monday and Wednesday checked, the mask is 1 | 4 =
        // 5, which Timer.setTimer decodes back to those two days.
        int repeats = 0;
        for (Timer.Weekday day : Timer.Weekday.values()) {
            if (mDays[day.ordinal()].isChecked()) {
                repeats |= day.getValue();
            }
        }
        Timer timer = new Timer(null, false, null, false);
        timer.setTimer(getTime(mOnTime), mOnEnable.isChecked(), getTime(mOffTime), mOffEnable.isChecked(), repeats);
        return timer;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isChanged = true;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        isChanged = true;
    }
}
