// Stand-in for MPAndroidChart's MarkerView: a layout shown by the LineChart stand-in next to the selected entry.
// Subclasses fill it in refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    private LineChart chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
        this.chart = chart;
    }

    public void refreshContent(Entry e, Highlight highlight) {
    }

    /** Draws the marker centred above the point (below it when there is no room), kept inside the chart. */
    public void draw(Canvas canvas, float posX, float posY) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // The library puts the marker's top-left at the point plus its offset; this stub centres
        // it.
        float left = posX - getWidth() / 2f;
        float top = posY - getHeight();
        if (top < 0)
            top = posY;
        if (chart != null)
            left = Math.max(0, Math.min(left, chart.getWidth() - getWidth()));
        canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restore();
    }
}
