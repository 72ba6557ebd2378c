// Stand-in for MPAndroidChart's LineData: the data sets of a line chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void addEntry(Entry e, int dataSetIndex) {
        getDataSetByIndex(dataSetIndex).addEntry(e);
    }
}
