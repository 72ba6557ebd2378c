// Stand-in for MPAndroidChart's LineChart: a chart of lines with optional fill and point circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends Chart<LineData> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawData(Canvas c) {
        RectF r = getViewPortHandler().getContentRect();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            int n = set.getEntryCount();
            if (n > 1) {
                buildPath(set, n);
                if (set.isDrawFilledEnabled()) drawFill(c, set, r, n);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor());
                paint.setStrokeWidth(dp(set.getLineWidth()));
                c.drawPath(path, paint);
            }
            if (set.isDrawCirclesEnabled()) drawCircles(c, set, n);
        }
        if (highlighted == null) return;
        paint.setStyle(Paint.Style.STROKE);
        // The highlight lines use a fixed orange and a 0.5 dp width here. In MPAndroidChart these
        // come from the data set's highlight colour and highlight line width, and these are their
        // defaults.
        paint.setColor(Color.rgb(255, 187, 115));
        paint.setStrokeWidth(dp(0.5f));
        for (Highlight h : highlighted) {
            LineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = set.getEntryForXValue(h.getX());
            if (set.isVerticalHighlightIndicatorEnabled()) c.drawLine(px(e.getX()), r.top, px(e.getX()), r.bottom, paint);
            if (set.isHorizontalHighlightIndicatorEnabled()) c.drawLine(r.left, py(e.getY()), r.right, py(e.getY()), paint);
        }
    }

    private void buildPath(LineDataSet set, int n) {
        path.reset();
        path.moveTo(px(set.getEntryForIndex(0).getX()), py(set.getEntryForIndex(0).getY()));
        float k = set.getCubicIntensity();
        for (int j = 1; j < n; j++) {
            Entry prev = set.getEntryForIndex(j - 1);
            Entry cur = set.getEntryForIndex(j);
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                Entry before = set.getEntryForIndex(Math.max(j - 2, 0));
                Entry next = set.getEntryForIndex(Math.min(j + 1, n - 1));
                path.cubicTo(px(prev.getX()) + (px(cur.getX()) - px(before.getX())) * k,
                        py(prev.getY()) + (py(cur.getY()) - py(before.getY())) * k,
                        px(cur.getX()) - (px(next.getX()) - px(prev.getX())) * k,
                        py(cur.getY()) - (py(next.getY()) - py(prev.getY())) * k,
                        px(cur.getX()), py(cur.getY()));
            } else {
                path.lineTo(px(cur.getX()), py(cur.getY()));
            }
        }
    }

    private void drawFill(Canvas c, LineDataSet set, RectF r, int n) {
        Path fill = new Path(path);
        fill.lineTo(px(set.getEntryForIndex(n - 1).getX()), r.bottom);
        fill.lineTo(px(set.getEntryForIndex(0).getX()), r.bottom);
        fill.close();
        c.save();
        c.clipPath(fill);
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            drawable.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            drawable.draw(c);
        } else {
            // The fill is the line colour at alpha 0x55. MPAndroidChart instead uses the set's own
            // fill colour and fill alpha, whose default alpha is 85.
            c.drawColor(set.getColor() & 0x00ffffff | 0x55000000);
        }
        c.restore();
    }

    private void drawCircles(Canvas c, LineDataSet set, int n) {
        paint.setStyle(Paint.Style.FILL);
        float radius = dp(set.getCircleRadius());
        // The hole radius is fixed at 4 dp here. MPAndroidChart lets setCircleHoleRadius change
        // it.
        float hole = Math.min(dp(4), radius);
        for (int j = 0; j < n; j++) {
            Entry e = set.getEntryForIndex(j);
            paint.setColor(set.getCircleColor());
            c.drawCircle(px(e.getX()), py(e.getY()), radius, paint);
            if (set.isDrawCircleHoleEnabled() && hole < radius) {
                paint.setColor(set.getCircleHoleColor());
                c.drawCircle(px(e.getX()), py(e.getY()), hole, paint);
            }
        }
    }
}
