/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }
}
