// Stand-in for MPAndroidChart's LineChart: a View that draws LineData as lines and circles between value axes,
// highlights an entry, reports touched entries to its listener and shows a MarkerView at the selection. No zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Collections;
import java.util.List;

public class LineChart extends View {
    /**
     * This description is never drawn, whatever its enabled state; the library draws its text in a
     * corner of the chart while it is enabled.
     */
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float dp;
    private final float labelH;
    private boolean drawGridBackground;
    private boolean drawBorders;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private OnChartValueSelectedListener listener;
    private MarkerView marker;
    private LineData data;
    private Highlight highlight;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        labelH = 18 * dp;
    }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setMarker(MarkerView marker) { this.marker = marker; }

    /** This chart never zooms, so there is nothing to switch off. */
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }

    public float getXChartMin() { return xMin; }
    public float getXChartMax() { return xMax; }
    public float getYChartMin() { return yMin; }
    public float getYChartMax() { return yMax; }
    /**
     * With no zoom or scroll, the visible range is always the whole data range, so these give the
     * same values as the chart minimum and maximum.
     */
    public float getLowestVisibleX() { return xMin; }
    public float getHighestVisibleX() { return xMax; }

    public void setData(LineData data) {
        this.data = data;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = yMin = 0;
            xMax = yMax = 1;
        }
        float space = yMax > yMin ? (yMax - yMin) * 0.1f : 1f;
        yMin -= space;
        yMax += space;
        invalidate();
    }

    /** Selects the entry with this x in the given data set and tells the listener, as a touch would. */
    public void highlightValue(float x, int dataSetIndex) {
        Highlight h = new Highlight(x, dataSetIndex);
        select(entryFor(h) == null ? null : h);
    }

    private Entry entryFor(Highlight h) {
        if (h == null || data == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size())
            return null;
        for (Entry e : data.getDataSets().get(h.getDataSetIndex()).getEntries())
            if (e.getX() == h.getX())
                return e;
        return null;
    }

    private void select(Highlight h) {
        highlight = h;
        invalidate();
        if (listener == null)
            return;
        if (h == null)
            listener.onNothingSelected();
        else
            listener.onValueSelected(entryFor(h), h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && dragEnabled)) {
            calcContent();
            Highlight nearest = null;
            float best = Float.MAX_VALUE;
            List<ILineDataSet> sets = data == null ? Collections.<ILineDataSet>emptyList() : data.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getEntries()) {
                    float d = (float) Math.hypot(px(e.getX()) - event.getX(), py(e.getY()) - event.getY());
                    if (d < best) {
                        best = d;
                        nearest = new Highlight(e.getX(), i);
                    }
                }
            }
            // Touching the entry that is already highlighted keeps it selected and does not call
            // the listener again, whereas the library clears the highlight in that case.
            if (nearest == null || highlight == null || nearest.getX() != highlight.getX()
                    || nearest.getDataSetIndex() != highlight.getDataSetIndex())
                select(nearest);
        }
        return true;
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin == 0 ? 1 : xMax - xMin) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** Places the plot area inside the view, leaving room for the enabled axes' labels. */
    private void calcContent() {
        paint.setTextSize(10 * dp);
        float pad = 8 * dp;
        float labelW = paint.measureText("-000.0") + pad;
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        content.set(axisLeft.isEnabled() ? labelW : pad, xLabels && !bottom ? labelH : pad,
                getWidth() - (axisRight.isEnabled() ? labelW : pad), getHeight() - (xLabels && bottom ? labelH : pad));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calcContent();
        if (data == null || content.width() <= 0 || content.height() <= 0)
            return;
        float pad = 8 * dp;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawAxis(canvas, axisLeft, false, content.left, Paint.Align.RIGHT, content.left - pad / 2);
        drawAxis(canvas, axisRight, false, content.right, Paint.Align.LEFT, content.right + pad / 2);
        drawAxis(canvas, xAxis, true, bottom ? content.bottom : content.top, Paint.Align.CENTER,
                bottom ? content.bottom + labelH - pad / 2 : content.top - pad / 2);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(content, paint);
        }

        canvas.save();
        canvas.clipRect(content.left - 6 * dp, content.top - 6 * dp, content.right + 6 * dp, content.bottom + 6 * dp);
        for (ILineDataSet set : data.getDataSets())
            drawDataSet(canvas, set);
        Entry e = entryFor(highlight);
        if (e != null) {
            paint.setStyle(Paint.Style.STROKE);
            int color = data.getDataSets().get(highlight.getDataSetIndex()).getColor();
            drawLine(canvas, true, px(e.getX()), color, dp);
            drawLine(canvas, false, py(e.getY()), color, dp);
        }
        canvas.restore();
        if (e != null && marker != null) {
            marker.refreshContent(e, highlight);
            marker.draw(canvas, px(e.getX()), py(e.getY()));
        }
    }

    /** Grid lines, labels and axis line of the x axis (x) or a value axis; line/text: where the axis line and labels go. */
    private void drawAxis(Canvas canvas, AxisBase axis, boolean x, float line, Paint.Align align, float text) {
        if (!axis.isEnabled())
            return;
        float min = x ? xMin : yMin, max = x ? xMax : yMax, step = niceStep(max - min);
        for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
            float p = x ? px(v) : py(v);
            if (axis.isDrawGridLinesEnabled())
                drawLine(canvas, x, p, Color.LTGRAY, dp / 2);
            if (axis.isDrawLabelsEnabled()) {
                paint.setColor(axis.getTextColor());
                paint.setTextAlign(align);
                canvas.drawText(label(v, step), x ? p : text, x ? text : p + paint.getTextSize() / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled())
            drawLine(canvas, !x, line, Color.GRAY, dp);
    }

    /** A vertical line at x = at or a horizontal one at y = at across the plot area. */
    private void drawLine(Canvas canvas, boolean vertical, float at, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        if (vertical)
            canvas.drawLine(at, content.top, at, content.bottom, paint);
        else
            canvas.drawLine(content.left, at, content.right, at, paint);
    }

    /** A 1, 2 or 5 times power-of-ten step giving about five labels over the range. */
    private static float niceStep(float range) {
        double raw = Math.max(range, 1e-6) / 5;
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double m = raw / p;
        return (float) ((m < 1.5 ? 1 : m < 3.5 ? 2 : m < 7.5 ? 5 : 10) * p);
    }

    private static String label(float v, float step) {
        int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
        return String.format("%." + decimals + "f", v);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        List<Entry> entries = set.getEntries();
        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = px(entries.get(i).getX()), y = py(entries.get(i).getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                Entry p0 = entries.get(Math.max(i - 2, 0)), p1 = entries.get(i - 1);
                Entry p3 = entries.get(Math.min(i + 1, entries.size() - 1));
                // Control points use a fixed sixth of the neighbouring spans; the library scales
                // them by the data set's cubic intensity, 0.2 by default.
                path.cubicTo(px(p1.getX()) + (x - px(p0.getX())) / 6, py(p1.getY()) + (y - py(p0.getY())) / 6,
                        x - (px(p3.getX()) - px(p1.getX())) / 6, y - (py(p3.getY()) - py(p1.getY())) / 6, x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * dp);
        // Circles always get a 4 dp radius because the stub has no circle-radius setting; the
        // library's data set defaults to 8 dp.
        float radius = 4 * dp;
        for (Entry e : entries) {
            float x = px(e.getX()), y = py(e.getY());
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, Math.min(set.getCircleHoleRadius() * dp, radius), paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getColor());
                canvas.drawText(label(e.getY(), 0.1f), x, y - radius - 2 * dp, paint);
            }
        }
    }
}
