// Stand-in for MPAndroidChart's DataSet: a list of entries with the settings all chart types share.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class DataSet<E extends Entry> {
    private final List<E> entries;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public E getEntryForIndex(int index) {
        return entries.get(index);
    }

    /**
     * This stub scans every entry and keeps the first of equally close ones, whereas
     * MPAndroidChart binary-searches entries sorted by x.
     */
    public E getEntryForXValue(float x) {
        E closest = null;
        for (E e : entries) {
            if (closest == null || Math.abs(e.getX() - x) < Math.abs(closest.getX() - x)) closest = e;
        }
        return closest;
    }

    public void addEntry(E e) {
        entries.add(e);
    }

    public void clear() {
        entries.clear();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }
}
