// Stand-in for MPAndroidChart's LineDataSet: entries plus the drawing settings (sizes in dp) the app sets.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode {LINEAR, CUBIC_BEZIER}

    private final List<Entry> entries;
    private int color = Color.DKGRAY;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private int circleColor = Color.DKGRAY;
    private int circleHoleColor = Color.WHITE;
    /**
     * The library's default hole radius is 4 dp; here it is 2 dp, which fits inside the stub's
     * fixed 4 dp circle.
     */
    private float circleHoleRadius = 2f;
    private boolean drawValues = true;
    private float valueTextSize = 9f;
    private Mode mode = Mode.LINEAR;

    /**
     * The label is dropped because the stub has no legend; the library keeps it for its legend and
     * getLabel.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() { return entries; }
    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public int getCircleColor() { return circleColor; }
    public int getCircleHoleColor() { return circleHoleColor; }
    public float getCircleHoleRadius() { return circleHoleRadius; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public float getValueTextSize() { return valueTextSize; }
    public Mode getMode() { return mode; }

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public void setCircleHoleRadius(float radius) { circleHoleRadius = radius; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void setMode(Mode mode) { this.mode = mode; }
}
