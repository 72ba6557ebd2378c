/*
 * Draws a line chart of the wallet balance over the period chosen in settings, with a period label
 * and a readout of the date and exact amount at the selected point or at today. The constructor
 * inflates the layout, sets up the chart, then calls redraw. redraw samples balances from
 * Singleton.data.accountsHistory into three data sets: the amounts line, a marker for today and an
 * empty set for the tapped point. The chart listener keeps that third set and the readout in step
 * with the selection, and falls back to today when nothing is selected.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Comparator;

public class AccountsHistoryView extends LinearLayout {
    TextView tvTitle;
    TextView tvPeriod;
    TextView tvAmount;

    LineChart chart;
    /**
     * The newest sample, built when day is 0 in getAccountsHistoryEntries; it is the same object
     * in the amounts set and the today set, and the readout shows it whenever nothing is selected.
     */
    Entry todayEntry;
    /**
     * Public so the owning screen can register it for a context menu and attach its own touch
     * listener.
     */
    public LinearLayout llPeriod;

    public AccountsHistoryView(Context context) {
        super(context);
        findControls();
        configureChart();
        // Runs last because it needs the chart found by findControls, and because it sets
        // todayEntry, which the listener reads.
        redraw();
    }

    private void configureChart() {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        // A tap up to 300 dp from a point still selects it, so the thin line is easy to hit.
        chart.setMaxHighlightDistance(300);
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                redrawAmountOnSelectedEntry(e);
                // Index 2 is the selection set, the third argument to LineData in redrawChart;
                // clearing it first leaves at most one selection circle.
                chart.getLineData().getDataSetByIndex(2).clear();
                // Today already has its own circle from set 1, so tapping it adds no second
                // marker.
                if (e != todayEntry) {
                    chart.getLineData().addEntry(e, 2);
                }
            }

            @Override
            public void onNothingSelected() {
                // The readout returns to today's balance when the selection is cleared.
                redrawAmountOnSelectedEntry(todayEntry);
            }
        });
    }

    /**
     * The entry's data must be the date and exact amount attached in getAccountsHistoryEntries;
     * the float y would round large amounts.
     */
    private void redrawAmountOnSelectedEntry(Entry e) {
        Object[] data = (Object[]) e.getData();
        DateTime date = (DateTime) data[0];
        // The amount comes from the long stored in the entry data, not from the float y value.
        tvAmount.setText(date.dayMonthOptionalYear(getContext()) + ": " + GV.intToMoney((Long) data[1]));
    }

    private void findControls() {
        // Attaches the layout to this view; the findViewById calls below only work after it.
        inflate(getContext(), R.layout.view_accounts_history, this);
        llPeriod = findViewById(R.id.llPeriod);
        tvTitle = findViewById(R.id.tvTitle);
        tvPeriod = findViewById(R.id.tvPeriod);
        chart = findViewById(R.id.chart);
        tvAmount = findViewById(R.id.tvAmount);
    }

    void redraw() {
        redrawChart();
        redrawPeriodTitle();
        // Must follow redrawChart, which sets the todayEntry this call reads.
        redrawAmountOnSelectedEntry(todayEntry);
    }

    private void redrawPeriodTitle() {
        // The switch expression has no default, so every period value needs a case here and in
        // getAccountsHistoryEntries.
        int resId = switch (Singleton.data.settings.accountsHistoryPeriod) {
            case last30Days -> R.string.last30days;
            case last90Days -> R.string.last90days;
            case last180Days -> R.string.last180days;
            case last365Days -> R.string.last365days;
            case lifelong -> R.string.lifelong;
        };
        // The leading comma lets this text follow the title as one phrase.
        tvPeriod.setText((", " + getContext().getText(resId)));
    }

    private void redrawChart() {
        // The order fixes the indexes the listener uses: 0 amounts, 1 today, 2 selection.
        LineData data = new LineData(getAmountDataSet(), getTodayHighlightSet(), getSelectionSet());
        data.setDrawValues(false);
        this.chart.setData(data);
        this.chart.invalidate();
    }

    private LineDataSet getAmountDataSet() {
        LineDataSet dataSet = new LineDataSet(getAccountsHistoryEntries(), "amounts");
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setCubicIntensity(0.2f);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(2.0f);
        dataSet.setDrawVerticalHighlightIndicator(false);
        dataSet.setColor(MyStyle.getColor(getContext(), R.attr.colorTextTertiary));
        dataSet.setDrawFilled(true);
        dataSet.setFillDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.chart_gradient));
        dataSet.setDrawHorizontalHighlightIndicator(false);
        return dataSet;
    }

    private LineDataSet getTodayHighlightSet() {
        ArrayList<Entry> entries = new ArrayList<>();
        entries.add(todayEntry);
        LineDataSet dataSet = new LineDataSet(entries, "today");
        dataSet.setDrawCircles(true);
        dataSet.setCircleRadius(5);
        dataSet.setCircleHoleColor(MyStyle.getColor(getContext(), R.attr.colorTextTertiary));
        dataSet.setCircleColor(MyStyle.getColor(getContext(), R.attr.colorTextTertiary));
        // Only the amounts set can be selected, so onValueSelected always receives an amount
        // entry, and for today that entry is todayEntry itself.
        dataSet.setHighlightEnabled(false);
        return dataSet;
    }

    private LineDataSet getSelectionSet() {
        LineDataSet dataSet = new LineDataSet(new ArrayList<>(), "selection");
        dataSet.setDrawCircles(true);
        dataSet.setCircleRadius(5);
        dataSet.setCircleHoleColor(MyStyle.getColor(getContext(), R.attr.colorPrimary));
        dataSet.setCircleColor(MyStyle.getColor(getContext(), R.attr.colorPrimary));
        dataSet.setDrawCircleHole(false);
        dataSet.setHighlightEnabled(false);
        return dataSet;
    }

    private ArrayList<Entry> getAccountsHistoryEntries() {
        // Caps how many samples are taken, not a calendar span; lifelong is capped at 36500.
        int DAYS_MAX = switch (Singleton.data.settings.accountsHistoryPeriod) {
            case last30Days -> 30;
            case last90Days -> 90;
            case last180Days -> 180;
            case last365Days -> 365;
            case lifelong -> 36500;
        };

        // The loop steps this date backwards, so it works on a copy of today.
        DateTime date = DateTime.today().getCopy();
        int daysInterval;

        // The span is the number of days back to the earliest record, capped at DAYS_MAX. With a
        // lifelong period and 1000 days of history the span is 1000, so daysInterval is 1000 / 200
        // = 5. With 30 days the division gives 0, which is raised to 1.
        int span = (int) Math.min(Math.abs(Singleton.data.accountsHistory.earliestDate().diff()), DAYS_MAX);
        int EXPECTED_POINTS_COUNT = 200;
        daysInterval = Math.max(span / EXPECTED_POINTS_COUNT, 1);


        ArrayList<Entry> entries = new ArrayList<>();
        DateTime earliestDate = Singleton.data.accountsHistory.earliestDate();
        int day = 0;
        // On a day with no record, the value found most recently in this walk from today backwards
        // is reused. Before any record is found, the value is 0.
        Long walletAmount = 0L;
        // Today is always sampled; older dates only while strictly later than earliestDate.
        while ((day == 0 || date.compareTo(earliestDate) >= 1) && day < DAYS_MAX) {
            Long scannedAmount = Singleton.data.accountsHistory.walletBalance(date.toStringWP());
            if (scannedAmount != null) {
                walletAmount = scannedAmount;
            }
            // x falls as the walk goes back, so today is the largest x, 36500. The data holds a
            // copy of the date and the exact long amount for the readout.
            Entry entry = new Entry(36500 - day, walletAmount, new Object[]{date.getCopy(), walletAmount});
            if (day == 0) {
                todayEntry = entry;
            }
            entries.add(entry);
            date.incrementByDays(-daysInterval);
            day++;
        }

        // Entries were built newest first, and the chart needs them in ascending x order.
        entries.sort(Comparator.comparing((Entry e) -> e.getX()));
        return entries;
    }
}
