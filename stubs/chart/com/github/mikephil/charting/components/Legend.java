/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    public void setForm(LegendForm form) {
    }
}
