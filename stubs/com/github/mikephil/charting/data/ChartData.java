// Stand-in for MPAndroidChart's ChartData: the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public class ChartData<S extends DataSet<?>> {
    private final List<S> dataSets;

    protected ChartData(List<S> dataSets) {
        // No value range is computed here; MPAndroidChart calculates one on construction.
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public S getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (S set : dataSets) count += set.getEntryCount();
        return count;
    }

    public void setDrawValues(boolean enabled) {
        for (S set : dataSets) set.setDrawValues(enabled);
    }
}
