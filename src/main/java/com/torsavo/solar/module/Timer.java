package com.torsavo.solar.module;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * One on/off timer of the device: the on time and the off time, each with its switch, and the days
 * on which it repeats.
 */
public class Timer {
    /**
     * Repeat days. Each day is one bit of the device's repeat mask, Monday the lowest bit, following
     * the device's Monday=1 to Sunday=7 numbering.
     */
    public enum Weekday {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

        public int getValue() {
            return 1 << ordinal();
        }
    }

    private Date mOnTime;
    private boolean mOnEnable;
    private Date mOffTime;
    private boolean mOffEnable;
    private Set<Weekday> mRepeat = EnumSet.noneOf(Weekday.class);

    public Timer(Date onTime, boolean onEnable, Date offTime, boolean offEnable) {
        setTimer(onTime, onEnable, offTime, offEnable, 0);
    }

    public void setTimer(Date onTime, boolean onEnable, Date offTime, boolean offEnable, int repeats) {
        mOnTime = onTime;
        mOnEnable = onEnable;
        mOffTime = offTime;
        mOffEnable = offEnable;
        mRepeat.clear();
        for (Weekday day : Weekday.values()) {
            if ((repeats & day.getValue()) != 0) {
                mRepeat.add(day);
            }
        }
    }

    public boolean isOnEnable() {
        return mOnEnable;
    }

    public Date getOnTime() {
        return mOnTime;
    }

    public boolean isOffEnable() {
        return mOffEnable;
    }

    public Date getOffTime() {
        return mOffTime;
    }

    public Set<Weekday> getRepeat() {
        return mRepeat;
    }
}
