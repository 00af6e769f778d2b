// Stand-in for WaveformControl's WaveformView: draws the last block of 16-bit samples given to it as a line
// across the view; setSamples may be called from any thread.
package com.newventuresoftware.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private volatile short[] samples;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(80, 180, 255));
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setSamples(short[] samples) {
        this.samples = samples.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        short[] s = samples;
        if (s == null || s.length < 2)
            return;
        float mid = getHeight() / 2f;
        float xStep = (float) getWidth() / (s.length - 1);
        path.reset();
        path.moveTo(0, mid - s[0] * mid / 32768f);
        for (int i = 1; i < s.length; i++)
            path.lineTo(i * xStep, mid - s[i] * mid / 32768f);
        canvas.drawPath(path, paint);
    }
}
