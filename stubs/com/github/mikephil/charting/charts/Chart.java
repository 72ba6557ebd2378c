// Stand-in for MPAndroidChart's Chart: a View that holds the data, axes and selection, draws the axes and selects an entry on a tap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    protected T data;
    protected Highlight[] highlighted;
    private Highlight lastHighlighted;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;
    private float maxHighlightDistance = 500f;
    private float downX, downY;
    private float xMin, xMax, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        highlighted = null;
        lastHighlighted = null;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * This setter and the next three ignore their argument, so the chart never drags, scales or
     * pinch-zooms and draws no grid background, whereas the library honours each setting.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMaxHighlightDistance(float distanceDp) {
        maxHighlightDistance = distanceDp;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public float getXChartMin() {
        return xMin;
    }

    public float getXChartMax() {
        return xMax;
    }

    public float getYChartMin() {
        return yMin;
    }

    public float getYChartMax() {
        return yMax;
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount() ? null : new Highlight(x, dataSetIndex));
    }

    private void highlightValue(Highlight h) {
        Entry e = h == null ? null : data.getDataSetByIndex(h.getDataSetIndex()).getEntryForXValue(h.getX());
        lastHighlighted = e == null ? null : h;
        highlighted = e == null ? null : new Highlight[]{h};
        if (listener != null) {
            if (e == null) listener.onNothingSelected();
            else listener.onValueSelected(e, h);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            performClick();
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            highlightValue(h == null || h.equalTo(lastHighlighted) ? null : h);
        }
        return true;
    }

    private Highlight getHighlightByTouchPoint(float touchX, float touchY) {
        RectF r = viewPortHandler.getContentRect();
        float x = xMin + (touchX - r.left) / r.width() * (xMax - xMin);
        float best = dp(maxHighlightDistance);
        Highlight h = null;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet<?> set = data.getDataSetByIndex(i);
            Entry e = set.getEntryForXValue(x);
            if (!set.isHighlightEnabled() || e == null) continue;
            float distance = touchDistance(px(e.getX()) - touchX, py(e.getY()) - touchY);
            if (distance <= best) {
                best = distance;
                h = new Highlight(e.getX(), i);
            }
        }
        return h;
    }

    protected float touchDistance(float dx, float dy) {
        return (float) Math.hypot(dx, dy);
    }

    protected float xSpace() {
        return 0f;
    }

    protected abstract void drawData(Canvas c);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float px(float x) {
        RectF r = viewPortHandler.getContentRect();
        return r.left + (x - xMin) / (xMax - xMin) * r.width();
    }

    protected float py(float y) {
        RectF r = viewPortHandler.getContentRect();
        return r.bottom - (y - yMin) / (yMax - yMin) * r.height();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (data == null || data.getEntryCount() == 0) return;
        calcMinMax();
        textPaint.setTextSize(dp(10));
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float offset = dp(15);
        float labelOffset = Math.max(offset, xLabels ? textPaint.getFontSpacing() + dp(5) : 0);
        viewPortHandler.getContentRect().set(getPaddingLeft() + offset, getPaddingTop() + (bottom ? offset : labelOffset),
                getWidth() - getPaddingRight() - offset, getHeight() - getPaddingBottom() - (bottom ? labelOffset : offset));
        // The legend and description are never drawn, while the library draws each when it is
        // enabled.
        drawData(c);
        drawXAxis(c, bottom);
        drawYAxis(c, axisLeft, viewPortHandler.getContentRect().left);
        drawYAxis(c, axisRight, viewPortHandler.getContentRect().right);
        drawValues(c);
    }

    private void calcMinMax() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet<?> set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : xMin - xSpace();
        xMax += xSpace();
        if (xMax <= xMin) {
            xMin -= 1;
            xMax += 1;
        }
        // Only the left axis's custom minimum is read, and it sets one range for both Y axes; the
        // library scales each axis from its own settings.
        if (axisLeft.isAxisMinCustom()) yMin = axisLeft.getAxisMinimum();
        if (yMax <= yMin) {
            yMin -= 1;
            yMax += 1;
        }
        float space = (yMax - yMin) * 0.1f;
        if (!axisLeft.isAxisMinCustom()) yMin -= space;
        yMax += space;
    }

    private Paint line(int color, float widthDp, PathEffect effect) {
        linePaint.setColor(color);
        linePaint.setStrokeWidth(dp(widthDp));
        linePaint.setPathEffect(effect);
        return linePaint;
    }

    private void drawXAxis(Canvas c, boolean bottom) {
        if (!xAxis.isEnabled()) return;
        RectF r = viewPortHandler.getContentRect();
        float y = bottom ? r.bottom : r.top;
        if (xAxis.isDrawAxisLineEnabled()) c.drawLine(r.left, y, r.right, y, line(xAxis.getAxisLineColor(), xAxis.getAxisLineWidth(), null));
        textPaint.setColor(xAxis.getTextColor());
        float labelY = bottom ? y + dp(5) - textPaint.ascent() : y - dp(5) - textPaint.descent();
        // Labels fall on whole numbers, stepping by the x range over the label count, rounded up;
        // the library chooses rounded intervals of its own.
        int step = (int) Math.max(1, Math.ceil((xMax - xMin) / xAxis.getLabelCount()));
        for (int x = (int) Math.ceil(xMin); x <= xMax; x += step) {
            if (xAxis.isDrawGridLinesEnabled()) c.drawLine(px(x), r.top, px(x), r.bottom, line(Color.GRAY, 1, null));
            if (xAxis.isDrawLabelsEnabled()) c.drawText(xAxis.getValueFormatter().getFormattedValue(x), px(x), labelY, textPaint);
        }
    }

    /**
     * A Y axis gets only its axis line, zero line and limit lines, with none of the library's
     * value labels, grid lines or limit-line labels.
     */
    private void drawYAxis(Canvas c, YAxis axis, float x) {
        if (!axis.isEnabled()) return;
        RectF r = viewPortHandler.getContentRect();
        if (axis.isDrawAxisLineEnabled()) c.drawLine(x, r.top, x, r.bottom, line(axis.getAxisLineColor(), axis.getAxisLineWidth(), null));
        if (axis.isDrawZeroLineEnabled()) c.drawLine(r.left, py(0), r.right, py(0), line(Color.GRAY, 1, null));
        for (LimitLine limitLine : axis.getLimitLines()) {
            linePath.reset();
            linePath.moveTo(r.left, py(limitLine.getLimit()));
            linePath.lineTo(r.right, py(limitLine.getLimit()));
            c.drawPath(linePath, line(limitLine.getLineColor(), limitLine.getLineWidth(), limitLine.getDashPathEffect()));
        }
    }

    private void drawValues(Canvas c) {
        textPaint.setColor(Color.BLACK);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet<?> set = data.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                // Values print through String.valueOf, so 3 shows as 3.0, rather than through the
                // data set's value formatter as in the library.
                c.drawText(String.valueOf(e.getY()), px(e.getX()), py(e.getY()) - dp(5), textPaint);
            }
        }
    }
}
