/*
 * Stand-in for the chart library (v3 API), which no registry here serves: only what the app calls.
 * It keeps the data it is given and draws nothing of its own.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    void addEntry(Entry entry);
}
