/*
 * Drives the list of pending copies of repeated transactions, reached through the accounts-tab
 * banner, and the question dialog on each copy's row. Each test seeds accounts and repeats with
 * the AppTestBase helpers before start(). It then checks the pending count, the dialog's buttons,
 * and the account balance that follows from confirming or rejecting copies. askOldest scrolls to
 * the list's end so the oldest copy's button is laid out before it is tapped, and returns the
 * dialog Robolectric records as the latest.
 */
package com.telvitix.monetal.activityTransactions;

import static com.telvitix.monetal.activityTransactions.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.TransactionType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class RepeatedTransactionsTest extends AppTestBase {

    @Test
    public void pendingCopiesUpToTodayAreConfirmedOrRejectedFromTheList() {
        install("Cash", 100000L, "");
        DateTime first = DateTime.today().decrementMonth().decrementMonth();
        first.day = 1;
        // A monthly repeat on the first, two months back, has a copy on the first of each month up
        // to today: three copies, which gives the banner's count.
        add("Cash", "Salary", 30000, TransactionType.income, first, "pay", "1"); // monthly, two months back
        start();

        ActivityTransactionList list = openPending("Confirm transactions (3)");
        assertEquals(Collections.nCopies(3, "Salary Cash pay + 300"), transactionRows(list));

        AlertDialog dialog = askOldest(list);
        assertEquals("Confirm Today", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Confirm " + first.toStringWP(), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button books the copy on its own date; the neutral button below drops the
        // next oldest copy without booking it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, transactionRows(list).size());
        askOldest(list).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // reject
        assertEquals(1, transactionRows(list).size());

        ActivityTransactionList cash = openAccount("Cash");
        // The 1,000 opening plus the one confirmed 300; the rejected copy adds nothing and the
        // third copy is still pending.
        assertEquals("1,300", ((TextView) cash.findViewById(R.id.amountTextView)).getText().toString());
    }

    @Test
    public void weeklyCopiesForcedCopiesAndConfirmingToday() {
        install("Cash", 100000L, "");
        DateTime weekly = DateTime.getDayBeforeToday(20);
        // weekly.month goes straight into GregorianCalendar, so DateTime months count from 0 like
        // Calendar's; DAY_OF_WEEK runs from 1 for Sunday to 7, and subtracting 1 makes Sunday 0.
        int weekday = new GregorianCalendar(weekly.year, weekly.month, weekly.day).get(Calendar.DAY_OF_WEEK) - 1; // 0 Sunday
        add("Cash", "Sport", 1000, TransactionType.payment, weekly, "gym", "w " + weekday);
        DateTime forced = DateTime.today().decrementMonth();
        forced.day = 1;
        add("Cash", "Gift", 5000, TransactionType.income, forced, "#force", "1"); // applied at once, not asked
        DateTime later = DateTime.today();
        later.incrementByDays(5);
        // Starting five days ahead, this repeat has no copy due yet, so it counts neither in the
        // banner nor in the balance.
        add("Cash", "Salary", 30000, TransactionType.income, later, "not yet", "" + later.day);
        start();

        ActivityTransactionList list = openPending("Confirm transactions (3)"); // 20 days back, 13 and 6
        askOldest(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // confirm today
        assertEquals(2, transactionRows(list).size());

        ActivityTransactionList cash = openAccount("Cash");
        // 1,000 plus two forced Gift copies of 50 (the first of last month and the first of this
        // month) minus the one Sport copy of 10 confirmed today; the other two weekly copies are
        // still pending.
        assertEquals("1,090", ((TextView) cash.findViewById(R.id.amountTextView)).getText().toString());
        List<String> rows = rows(cash);
        int today = 0;
        while (!rows.get(today).startsWith(DateTime.today().day + ", today")) today++;
        assertTrue(rows.toString(), rows.subList(today + 1, today + 3).contains("Sport gym − 10")); // the only copy on today
    }

    /** Taps the banner on the accounts tab that counts the copies waiting, and opens the list it starts. */
    private static ActivityTransactionList openPending(String banner) {
        for (TextView view : all(main.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(banner)) view.performClick();
        return follow(main);
    }

    /** Taps the question mark of the list's last (oldest) pending copy and returns the dialog it asks. */
    private static AlertDialog askOldest(ActivityTransactionList list) {
        ListView view = list.findViewById(R.id.listView);
        // Scrolling to the last item makes the oldest copy's row a laid-out child, and idle lets
        // that layout run before the children are searched.
        view.setSelection(view.getAdapter().getCount() - 1);
        idle();
        View button = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            View b = view.getChildAt(i).findViewById(R.id.butRepeat);
            // Keeps the last visible repeat button among the children, the lowest on screen; if
            // none is visible, button stays null and the test fails at performClick.
            if (b != null && b.getVisibility() == View.VISIBLE) button = b;
        }
        button.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
