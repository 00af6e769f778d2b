// Stand-in for MPAndroidChart's ILineDataSet: what the LineChart stand-in reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();
    int getColor();
    float getLineWidth();
    boolean isDrawCirclesEnabled();
    boolean isDrawCircleHoleEnabled();
    int getCircleColor();
    int getCircleHoleColor();
    float getCircleHoleRadius();
    boolean isDrawValuesEnabled();
    float getValueTextSize();
    LineDataSet.Mode getMode();
}
