/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
    private final ComponentBase mDescription = new ComponentBase();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public LineData getLineData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    // Touch, zoom, grid and viewport settings: this stand-in draws nothing, so they change nothing.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setGridBackgroundColor(int color) {
    }

    public void setVisibleXRangeMaximum(float range) {
    }

    public void setVisibleXRangeMinimum(float range) {
    }

    public void moveViewToX(float x) {
    }
}
