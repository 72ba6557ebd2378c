/*
 * Binds a statistics panel. The constructor finds the count, average, min, max and date text views
 * and the bar chart under a root view, styles the chart once, and stores itself as the root's tag.
 * setChartData then loads a model's BarData: it hides the chart and date label when there is no
 * data or no positive bar, and otherwise highlights the tallest bar. Tapping a positive bar
 * updates the label above the chart and moves a dashed limit line to that bar's height. Tapping an
 * empty bar or empty space puts the highlight back on the tallest bar. Labels depend on the global
 * showingYear and showingTotalForEveryYear flags.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityTransactions.RoundedBarChart;
import com.telvitix.monetal.models.MyStyle;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

public class TransactionsInfoViewHolder {

    public TextView count;
    public TextView averageAmount;
    public TextView averageAllDays;
    public TextView averageMonthAmount;
    public TextView days;
    public TextView minAmount;
    public TextView maxAmount;
    /**
     * Only the first data set of its data is ever read by this class.
     */
    public BarChart chart;
    /**
     * Label above the chart with the date and amount of the selected bar.
     */
    public TextView selectedDate;

    /**
     * The root must contain views with every id below, and the chart must be a BarChart, or the
     * casts fail. The chart is styled here once, so setChartData only has to load data.
     */
    public TransactionsInfoViewHolder(final Context context, View root) {
        count = (TextView) root.findViewById(R.id.count);
        averageAmount = (TextView) root.findViewById(R.id.averageAmount);
        averageAllDays = (TextView) root.findViewById(R.id.averageAllDays);
        averageMonthAmount = (TextView) root.findViewById(R.id.averageMonthAmount);
        days = (TextView) root.findViewById(R.id.days);
        minAmount = (TextView) root.findViewById(R.id.minAmount);
        maxAmount = (TextView) root.findViewById(R.id.maxAmount);
        selectedDate = (TextView) root.findViewById(R.id.selectedDate);
        chart = (BarChart) root.findViewById(R.id.chart);

        configureChart(context);

        // Storing the holder as the root's tag lets the same holder be fetched back from the view
        // without repeating the lookups.
        root.setTag(this);
    }

    /**
     * Touch stays on so bars can be tapped and selected, but dragging, scaling and pinch zoom are
     * off, so taps are the only interaction.
     */
    private void configureChart(final Context context) {
        // disable description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        // hide y-axis
        chart.getAxisLeft().setEnabled(true);
        // The left axis stays enabled, but its labels, axis line, grid and zero line are not
        // drawn. Its minimum and the limit line from redrawLimitLine are still set on it.
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawZeroLine(false);
        chart.getAxisRight().setEnabled(false);

        // disable legend
        chart.getLegend().setEnabled(false);

        // line under charts
        chart.getXAxis().setAxisLineWidth(1.4f);
        chart.getXAxis().setDrawGridLines(false);
        // Starting the x axis at -0.5 leaves room left of x 0, so a bar centred there is not cut
        // off at the edge.
        chart.getXAxis().setAxisMinimum(-0.5f);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // Fixes the bottom of the value axis at zero, so bar heights are measured from 0.
        chart.getAxisLeft().setAxisMinimum(0f);

        // The axis colour is read from the current theme's tertiary text attribute.
        chart.getXAxis().setAxisLineColor(MyStyle.getColor(context, R.attr.colorTextTertiary));

        // rounded corners
        chart.setRenderer(new RoundedBarChart(chart, chart.getAnimator(), chart.getViewPortHandler()));
    }

    /**
     * Must run after the constructor. A null chartData, or one whose first data set has no entry
     * above zero, hides both the chart and the date label and leaves the old data in place.
     * Otherwise all old data and limit lines are dropped before the new data is set.
     */
    public void setChartData(final Context context, TransactionsInfoViewModel infoModel) {

        if (infoModel.chartData == null) {
            chart.setVisibility(View.GONE);
            selectedDate.setVisibility(View.GONE);
            return;
        }

        // Returns -1 when no bar is above zero, for example when every bar is 0.
        final int maxAmountIndex = findMaxAmountIndex(infoModel);

        if (maxAmountIndex == -1) {
            chart.setVisibility(View.GONE);
            selectedDate.setVisibility(View.GONE);
            return;
        }

        // prepare chart, shown again after a period that hid it
        chart.setVisibility(View.VISIBLE);
        selectedDate.setVisibility(View.VISIBLE);
        chart.clear();
        // Limit lines live on the left axis, so they are removed separately; this way no line from
        // an earlier selection survives.
        chart.getAxisLeft().removeAllLimitLines();

        // The label count is set to the number of entries, so each bar position can get its own
        // label.
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(getBottomLabels(infoModel)));
        chart.getXAxis().setLabelCount(infoModel.chartData.getEntryCount());
        chart.getXAxis().setTextColor(MyStyle.getColor(context, R.attr.colorTextSecondary));
        chart.setData(infoModel.chartData);

        // highlight max element and update top selected period label
        chart.highlightValue(maxAmountIndex, 0);
        // Shows the tallest bar's date and amount in the top label straight away.
        updateSelectedPeriodLabel(context, infoModel.chartData.getDataSetByIndex(0).getEntryForIndex(maxAmountIndex));

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                // avoid highlighting items with 0 amount
                if (e.getY() == 0) {
                    chart.highlightValue(maxAmountIndex, 0);
                }
                else {
                    // Casting to BarEntry holds while the chart only has bar data. The y value is
                    // truncated to a whole long before it becomes the limit line height, so 120.9
                    // puts the line at 120.
                    updateSelectedPeriodLabel(context, (BarEntry)e);
                    redrawLimitLine(context, (long)e.getY());
                }
            }

            @Override
            public void onNothingSelected() {

                // avoid unhighlighting elements
                chart.highlightValue(maxAmountIndex, 0);
            }
        });

        // redraw chart
        chart.invalidate();
    }

    /**
     * The entry's data must be a DateTime or null, and null clears the label. In year or
     * every-year mode the label shows month and year; otherwise it shows the day and month from
     * dayMonthOptionalYear. Both forms end with ": " and the amount formatted by GV.intToMoney.
     */
    private void updateSelectedPeriodLabel(Context context, BarEntry entry) {
        DateTime dateTime = (DateTime)entry.getData();

        if (dateTime == null) {
            selectedDate.setText("");
            return;
        }

        if (GV.showingYear || GV.showingTotalForEveryYear) {
            selectedDate.setText(dateTime.getMonth()
                    + " "
                    + dateTime.year
                    + ": "
                    + GV.intToMoney((long)entry.getY()));
        }
        else {
            selectedDate.setText(dateTime.dayMonthOptionalYear(context)
                    + ": "
                    + GV.intToMoney((long)entry.getY()));
        }
    }

    /**
     * Returns the index of the first strictly largest value above zero in the first data set, or
     * -1. Values 0, 300, 500, 500 give 2, because a later tie does not replace the winner; values
     * 0, 0 give -1. The running maximum keeps only the truncated whole part, so 500.2 after 500.7
     * still wins.
     */
    private static int findMaxAmountIndex(TransactionsInfoViewModel infoModel) {
        long maxAmount = 0;
        int maxAmountIndex = -1;

        // Requires chartData to be non-null and to hold at least one data set. setChartData checks
        // for null before calling this.
        BarDataSet dataSet = (BarDataSet) infoModel.chartData.getDataSetByIndex(0);

        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            BarEntry entry = dataSet.getEntryForIndex(i);

            if (entry.getY() > maxAmount) {
                maxAmount = (long)entry.getY();
                maxAmountIndex = i;
            }
        }

        return maxAmountIndex;
    }

    /**
     * Keeps at most one limit line: any existing ones are removed, then a dashed line with dashes
     * of 36, gaps of 16 and no text label is added at the given amount.
     */
    private void redrawLimitLine(Context context, long limitLineSum) {
        chart.getAxisLeft().removeAllLimitLines();

        LimitLine limitLine = new LimitLine(limitLineSum, "");
        limitLine.enableDashedLine(36f, 16f, 0);

        limitLine.setLineColor(MyStyle.getColor(context, R.attr.colorTextSecondary));
        limitLine.setLineWidth(0.7f);

        chart.getAxisLeft().addLimitLine(limitLine);
    }

    /**
     * Year mode gives the locale's short month names; that array has 13 entries, the last one
     * empty. Every-year mode gives an empty list. Otherwise labels run from 1 to the entry count
     * with even numbers left blank, so five entries give 1, "", 3, "", 5.
     */
    private static ArrayList<String> getBottomLabels(TransactionsInfoViewModel infoModel) {
        ArrayList<String> labels = new ArrayList<>();

        if (GV.showingYear) {
            labels.addAll(Arrays.asList(new DateFormatSymbols().getShortMonths()));
        }
        else if (!GV.showingTotalForEveryYear) {
            for (int i = 1; i <= infoModel.chartData.getEntryCount(); i++) {
                labels.add(i % 2 == 1 ? String.valueOf(i) : "");
            }
        }

        return labels;
    }
}
