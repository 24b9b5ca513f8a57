/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.components;

/** Looks of a chart part: this stand-in draws nothing, so they change nothing. */
public class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
