package com.telvitix.monetal.activityTransactions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the bars with rounded tops. The highlighted bar is drawn the same way in the data set's
 * highlight colour.
 */
public class RoundedBarChart extends BarChartRenderer {

    private final Path barPath = new Path();

    public RoundedBarChart(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawDataSet(Canvas c, BarDataSet dataSet, int index) {
        mRenderPaint.setColor(dataSet.getColor());
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            drawRoundedBar(c, getBarRect(dataSet.getEntryForIndex(i)), mRenderPaint);
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        for (Highlight h : indices) {
            BarDataSet dataSet = mChart.getBarData().getDataSetByIndex(h.getDataSetIndex());
            mHighlightPaint.setColor(dataSet.getHighLightColor());
            mHighlightPaint.setAlpha(dataSet.getHighLightAlpha());
            drawRoundedBar(c, getBarRect(dataSet.getEntryForXValue(h.getX())), mHighlightPaint);
        }
    }

    private void drawRoundedBar(Canvas c, RectF bar, Paint paint) {
        // The top corners take half the bar width, but never more than the bar's height, so a low
        // bar stays a flat cap instead of a bulge.
        float radius = Math.min(bar.width() / 2, bar.height());
        barPath.reset();
        barPath.addRoundRect(bar, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
        c.drawPath(barPath, paint);
    }
}
