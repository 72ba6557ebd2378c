/*
 * Exercises an account's transaction list: the month view with day sums and future rows, and
 * stepping to earlier months, the year and all years. It also covers the per-tag statistics with
 * their bar chart, the toasts on sums in another currency, and the bounce of the tip. Tests seed
 * data through AppTestBase helpers, call start(), open the list with openAccount, move between
 * periods with butPrev and butNext, and read rows back with rows. Tapping a row's tag opens a
 * second list, taken with follow, that holds the statistics and chart.
 */
package com.telvitix.monetal.activityTransactions;

import static com.telvitix.monetal.activityTransactions.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.TransactionType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class TransactionListTest extends AppTestBase {

    @Test
    public void accountRowOpensItsMonthWithDaySumsFutureAndOtherPeriods() {
        install("Cash", 100000L, "");
        pay("Cash", "Food", 1500, 0, "bread");
        pay("Cash", "Food", 700, 0, "milk");
        DateTime last = DateTime.today().decrementMonth();
        last.day = 3;
        add("Cash", "Salary", 50000, TransactionType.income, last, "", "");
        DateTime soon = DateTime.today();
        soon.incrementByDays(3);
        add("Cash", "Taxi", 900, TransactionType.payment, soon, "planned", "");
        start();

        ActivityTransactionList list = openAccount("Cash");
        assertEquals("Cash", ((TextView) list.findViewById(R.id.accountTextView)).getText().toString());
        // 1,469 = 1,000 − 15 − 7 + 500 − 9: the planned Taxi payment already counts in the
        // balance.
        assertEquals("1,469", ((TextView) list.findViewById(R.id.amountTextView)).getText().toString());
        List<String> rows = rows(list);
        DateTime today = DateTime.today();
        assertEquals("In the future", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith("in 3 days"));
        // The month header reads income, net and payments: +0 -22 -22 for today's 15 and 7, with
        // the future 9 left out of the sums.
        assertEquals(Arrays.asList("Taxi planned − 9", "", "Scroll up to see future transactions.",
                today.getMonth() + " +0 -22 -22", today.day + ", today -22", "Food milk − 7", "Food bread − 15", ""),
                rows.subList(2, rows.size()));

        list.findViewById(R.id.butPrev).performClick();
        rows = rows(list);
        // The year is added only when last month falls in an earlier year, as it does in January;
        // +500 +500 -0 is the Salary alone.
        assertEquals(last.getMonth() + (last.year < today.year ? " " + last.year : "") + " +500 +500 -0", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("3, ") && rows.get(1).endsWith(" +500"));
        assertEquals("Salary + 500", rows.get(2));

        list.findViewById(R.id.butNext).performClick();
        // The first Next returns to this month; the second moves on to the whole year.
        list.findViewById(R.id.butNext).performClick(); // past this month: the year
        rows = rows(list);
        assertTrue(rows.get(0), rows.get(0).startsWith(today.year + " "));
        assertTrue(rows.contains(today.toStringWP() + " -22"));

        rows = allYears(list);
        // For all years, income is 500, net is 500 − 22 = 478 and payments are 22; the future Taxi
        // stays out again.
        assertEquals("Total +500 +478 -22", rows.get(0));
        assertTrue(rows.contains("Salary + 500"));
    }

    @Test
    public void tagOfARowShowsStatisticsWithTheTallestBarHighlighted() {
        install("Cash", 100000L, "");
        DateTime last = DateTime.today().decrementMonth();
        // Pairs of day and amount in hundredths. Day 9 has two payments, so the daily sums are 4,
        // 12 and 9 over three days, with four transactions.
        int[][] days = {{2, 400}, {5, 1200}, {9, 700}, {9, 200}};
        for (int[] d : days)
            add("Cash", "Sport", d[1], TransactionType.payment, new DateTime(d[0], last.month, last.year), "day " + d[0], "");
        start();
        ActivityTransactionList month = openAccount("Cash");
        month.findViewById(R.id.butPrev).performClick();
        tag(row(month, "day 5"), "Sport").performClick();
        ActivityTransactionList list = follow(month);

        String label = new DateTime(5, last.month, last.year).dayMonthOptionalYear(list);
        List<String> rows = rows(list);
        // The label is day 5 with 12, the highest daily sum, which heads the statistics row.
        assertTrue(rows.get(1), rows.get(1).startsWith(label + ": 12 Number of transactions: 4"));
        assertTrue(rows.get(1), rows.get(1).contains("Days with transactions: 3,  daily average: 8"));
        assertTrue(rows.get(1), rows.get(1).contains("Days in period: " + last.daysInMonth() + ","));

        // the chart as drawn: the tallest bar (day 5) in the highlight colour, the others alike
        BarChart chart = all(list.findViewById(R.id.listView), BarChart.class).get(0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // A pixel row three pixels above the bottom of the chart's content crosses every bar,
        // whatever its height.
        int bottom = (int) chart.getViewPortHandler().getContentRect().bottom - 3;
        int[] lefts = new int[4], bars = new int[4], tops = new int[4]; // the bars from the left: days 2, 5, 9
        int n = 0;
        // Scans that row from left to right, treating each run of opaque pixels as one bar. The
        // bar's middle goes into bars, and its first opaque pixel from the top into tops. Room for
        // a fourth bar lets the count assertion catch an extra one.
        for (int x = 0; x < bitmap.getWidth() && n < 4; x++) {
            if (Color.alpha(bitmap.getPixel(x, bottom)) == 0) continue;
            lefts[n] = x;
            while (Color.alpha(bitmap.getPixel(x, bottom)) != 0) x++;
            bars[n] = (lefts[n] + x) / 2;
            while (Color.alpha(bitmap.getPixel(bars[n], tops[n])) == 0) tops[n]++;
            n++;
        }
        assertEquals(3, n);
        // Higher bars start nearer the top: day 5 (12) above day 9 (9) above day 2 (4).
        assertTrue(tops[1] < tops[2] && tops[2] < tops[0]);
        int plain = bitmap.getPixel(bars[0], bottom);
        assertEquals(plain, bitmap.getPixel(bars[2], bottom));
        assertNotEquals(plain, bitmap.getPixel(bars[1], bottom));
        // Just inside the top-left corner of the tallest bar the pixel stays transparent, where a
        // square top would be filled.
        assertEquals("rounded top", 0, Color.alpha(bitmap.getPixel(lefts[1] + 1, tops[1] + 1)));

        // a tap on another bar selects it; a tap on an empty day goes back to the tallest
        tap(chart, bars[2], bottom);
        assertEquals(new DateTime(9, last.month, last.year).dayMonthOptionalYear(list) + ": 9",
                ((TextView) list.findViewById(R.id.selectedDate)).getText().toString());
        // Sixty pixels from the right edge lies a day past the 9th with no bar, and tapping it
        // brings the selection back to day 5's 12.
        tap(chart, bitmap.getWidth() - 60, bottom);
        assertEquals(label + ": 12", ((TextView) list.findViewById(R.id.selectedDate)).getText().toString());
    }

    /** A month whose only payment is 0 hides the chart; the month before, with a payment, shows it again. */
    @Test
    public void aMonthWithBarsShowsTheChartAfterOneWithout() {
        install("Cash", 100000L, "");
        DateTime last = DateTime.today().decrementMonth();
        add("Cash", "Sport", 1200, TransactionType.payment, new DateTime(5, last.month, last.year), "day 5", "");
        pay("Cash", "Sport", 0, 0, "free");
        start();
        ActivityTransactionList month = openAccount("Cash");
        tag(row(month, "free"), "Sport").performClick();
        ActivityTransactionList list = follow(month);
        // This month's only Sport payment is 0, so there is no bar and the chart is gone.
        assertEquals(View.GONE, all(list.findViewById(R.id.listView), BarChart.class).get(0).getVisibility());
        list.findViewById(R.id.butPrev).performClick();
        // Runs pending main-looper work so the chart's state after the month change is what gets
        // read.
        idle();
        assertEquals(View.VISIBLE, all(list.findViewById(R.id.listView), BarChart.class).get(0).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.selectedDate).getVisibility());
    }

    /** Next past this month shows years back to the first transaction's, then all years. */
    private static List<String> allYears(ActivityTransactionList list) {
        // Clicks Next at most five times, stopping once the first row reads Total; rows re-reads
        // the screen after each click.
        for (int i = 0; i < 5 && !rows(list).get(0).startsWith("Total"); i++) list.findViewById(R.id.butNext).performClick();
        return rows(list);
    }

    /**
     * A down and an up at the same point 50 ms apart, which the chart takes as a tap at (x, y).
     */
    private static void tap(BarChart chart, float x, float y) {
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapsToastBalancesAndSumsInTheOtherCurrency() {
        install("Cash", 100000L, "", "Euro", 20000L, "EUR");
        pay("Cash", "Food", 1500, 0, "bread");
        pay("Euro", "Food", 10000, 0, "croissant");
        start();

        ActivityTransactionList cash = openAccount("Cash");
        cash.findViewById(R.id.textViewDaySum).performClick();
        // 1,000 − 15: the day sum's toast gives the balance.
        assertEquals("Balance 985", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // In the main currency these taps show no toast at all, which the zero count after reset
        // confirms below.
        cash.findViewById(R.id.totalSum).performClick(); // the main currency: nothing to convert
        row(cash, "bread").findViewById(R.id.textViewSum).performClick();
        assertEquals(0, ShadowToast.shownToastCount());

        ActivityTransactionList euro = openAccount("Euro");
        // The 100 € croissant shows as -106 in the main currency; tapping it toasts the euro
        // amount with a ~ in front.
        assertEquals("-106", ((TextView) euro.findViewById(R.id.paymentSum)).getText().toString());
        euro.findViewById(R.id.paymentSum).performClick();
        assertEquals("~-100€", ShadowToast.getTextOfLatestToast());
        euro.findViewById(R.id.textViewDaySum).performClick();
        // 200 − 100 leaves a euro balance of 100 €.
        assertEquals("~100€\nBalance 100€", ShadowToast.getTextOfLatestToast());
        row(euro, "croissant").findViewById(R.id.textViewSum).performClick();
        // The row's own sum toasts its main-currency value of 106.
        assertEquals("~106", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allYearsStatisticsCountTheDaysSinceTheFirstTransaction() {
        install("Cash", 100000L, "");
        pay("Cash", "Food", 500, 400, "long ago");
        pay("Cash", "Sport", 400, 1, "yesterday");
        pay("Cash", "Sport", 200, 0, "today");
        start();
        ActivityTransactionList month = openAccount("Cash");
        allYears(month);
        tag(row(month, "today"), "Sport").performClick();
        ActivityTransactionList list = follow(month);

        List<String> rows = rows(list);
        assertTrue(rows.get(0), rows.get(0).startsWith("Total "));
        // This list holds only the two Sport payments, one yesterday and one today, so the period
        // is 2 days and the average is (4 + 2) / 2 = 3. The much older Food payment does not widen
        // the period.
        assertTrue(rows.get(1), rows.get(1).contains("Days in period: 2,  daily average: 3"));
    }

    /** The tip's bounce, repeated while the list is open, stops once the list is closed. */
    @Test
    public void theTipStopsBouncingWhenItsListCloses() {
        install("Cash", 100000L, "");
        DateTime soon = DateTime.today();
        soon.incrementByDays(3);
        add("Cash", "Taxi", 900, TransactionType.payment, soon, "planned", "");
        start();
        ActivityTransactionList list = openAccount("Cash");
        assertTrue(rows(list).contains("Scroll up to see future transactions."));
        // A one-element array lets the anonymous listener increment a counter from inside its
        // method.
        int[] starts = {0};
        ((TransactionListAdapter) ((ListView) list.findViewById(R.id.listView)).getAdapter()).bounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { starts[0]++; }
        });
        close(list);
        idleFor(20000);
        // After twenty idle seconds past closing, at most one start may have happened, so the
        // repeat ended with the list.
        assertTrue(starts[0] <= 1);
    }
}
