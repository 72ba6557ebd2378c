// Stand-in for MPAndroidChart's BarChart: a chart of bars, drawn by its BarChartRenderer.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;

/**
 * Extends Chart directly, unlike MPAndroidChart, whose BarChart extends BarLineChartBase.
 */
public class BarChart extends Chart<BarData> implements BarDataProvider {
    private BarChartRenderer renderer = new BarChartRenderer(this, getAnimator(), getViewPortHandler());

    public BarChart(Context context) {
        super(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(BarChartRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public BarData getBarData() {
        return data;
    }

    @Override
    protected float xSpace() {
        return 0.5f;
    }

    @Override
    protected float touchDistance(float dx, float dy) {
        return Math.abs(dx);
    }

    @Override
    protected void drawData(Canvas c) {
        renderer.drawData(c);
        if (highlighted != null) renderer.drawHighlighted(c, highlighted);
    }
}
