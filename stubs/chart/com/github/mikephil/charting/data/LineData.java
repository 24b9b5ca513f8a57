/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets = new ArrayList<>();

    // Value labels are not drawn by this stand-in.
    public void setValueTextColor(int color) {
    }

    public void addDataSet(ILineDataSet set) {
        mDataSets.add(set);
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return (index >= 0 && index < mDataSets.size()) ? mDataSets.get(index) : null;
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        mDataSets.get(dataSetIndex).addEntry(entry);
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void clearValues() {
        mDataSets.clear();
    }

    // Nothing is cached from the data sets, so there is nothing to recompute.
    public void notifyDataChanged() {
    }
}
