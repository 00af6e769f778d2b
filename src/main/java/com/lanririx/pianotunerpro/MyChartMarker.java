/*
 * Formats the chart point the user selects as its x rounded to a whole number and its y as signed
 * cents with one decimal, shown in the marker layout's text view.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Marker on the curve chart: shows the selected point as key number and cents.
 */
public class MyChartMarker extends MarkerView {
    private TextView markerTextView;

    public MyChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        // The layout passed in must contain a TextView with id marker_textView; it is looked up
        // once here and reused on every refresh.
        markerTextView = (TextView) findViewById(R.id.marker_textView);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Example: x 40.6 and y 3.27 show "41: +3.3".
        markerTextView.setText(String.format("%d: %+.1f", Math.round(e.getX()), e.getY()));
    }
}
