// Stand-in for MPAndroidChart's BarChartRenderer: draws a bar chart's bars and its highlighted bars.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer {
    protected final BarDataProvider mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The bar width is fixed at 0.85, MPAndroidChart's default, whereas the real renderer reads it
     * from BarData.
     */
    protected float mBarWidth = 0.85f;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        // The animator is stored but never read, so bars ignore animation phase, unlike
        // MPAndroidChart.
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
    }

    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        for (int i = 0; i < data.getDataSetCount(); i++) drawDataSet(c, data.getDataSetByIndex(i), i);
    }

    protected void drawDataSet(Canvas c, BarDataSet dataSet, int index) {
        mRenderPaint.setColor(dataSet.getColor());
        for (int i = 0; i < dataSet.getEntryCount(); i++) c.drawRect(getBarRect(dataSet.getEntryForIndex(i)), mRenderPaint);
    }

    public void drawHighlighted(Canvas c, Highlight[] indices) {
        // Sets with highlighting disabled are still drawn here, whereas MPAndroidChart skips them.
        for (Highlight h : indices) {
            BarDataSet set = mChart.getBarData().getDataSetByIndex(h.getDataSetIndex());
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            c.drawRect(getBarRect(set.getEntryForXValue(h.getX())), mHighlightPaint);
        }
    }

    protected RectF getBarRect(BarEntry e) {
        RectF content = mViewPortHandler.getContentRect();
        float scaleX = content.width() / (mChart.getXChartMax() - mChart.getXChartMin());
        float scaleY = content.height() / (mChart.getYChartMax() - mChart.getYChartMin());
        float left = content.left + (e.getX() - mBarWidth / 2 - mChart.getXChartMin()) * scaleX;
        float top = content.bottom - (Math.max(e.getY(), 0) - mChart.getYChartMin()) * scaleY;
        float bottom = content.bottom - (Math.min(e.getY(), 0) - mChart.getYChartMin()) * scaleY;
        return new RectF(left, top, left + mBarWidth * scaleX, Math.min(bottom, content.bottom));
    }
}
