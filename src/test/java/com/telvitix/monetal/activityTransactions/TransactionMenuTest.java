/*
 * Checks the long-press menu of transaction rows and what each item does to the rows and the
 * balance. longPress returns the titles offered, and an empty list when a toast or dialog shows
 * instead; tapMenu picks one item. Edits made in ActivityAddTransaction come back to the list
 * through back. A future row offers Execute today where others offer Split, a row of a missing
 * account adds Create account, and rows merged from another device get a toast or a tag dialog.
 */
package com.telvitix.monetal.activityTransactions;

import static com.telvitix.monetal.activityTransactions.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Device;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransactionMenuTest extends AppTestBase {

    @Test
    public void longPressAddsANoteEditsSplitsExecutesTodayAndDeletes() {
        install("Cash", 100000L, "");
        pay("Cash", "Food", 1500, 0, "bread");
        pay("Cash", "Taxi", 700, 0, "home");
        DateTime soon = DateTime.today();
        soon.incrementByDays(2);
        add("Cash", "Food", 400, TransactionType.payment, soon, "planned", "");
        start();
        ActivityTransactionList list = openAccount("Cash");

        assertEquals(Arrays.asList("Add note", "Edit", "Split", "Delete"), longPress(list, "bread"));
        tapMenu("Add note");
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        all(note.getWindow().getDecorView(), EditText.class).get(0).setText("rye bread");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The note replaces bread in place; the future row still comes first.
        assertEquals(Arrays.asList("Food planned − 4", "Taxi home − 7", "Food rye bread − 15"), transactionRows(list));

        longPress(list, "rye bread");
        tapMenu("Edit");
        tag(open(list, ActivityAddTransaction.class).getWindow().getDecorView(), "Sport").performClick();
        back(list);
        longPress(list, "home");
        tapMenu("Split");
        ActivityAddTransaction split = open(list, ActivityAddTransaction.class);
        split.findViewById(R.id.tv4).performClick();
        tag(split.getWindow().getDecorView(), "Gifts").performClick();
        back(list);
        // Splitting the 7 Taxi leaves 3 on it and moves 4 to a new Gifts row, and the edit has
        // retagged rye bread as Sport.
        assertEquals(Arrays.asList("Food planned − 4", "Gifts − 4", "Sport rye bread − 15", "Taxi home − 3"), transactionRows(list));
        // 1,000 − 4 − 15 − 3 − 4 = 974: the split keeps the total, and the planned payment counts.
        assertEquals("974", ((TextView) list.findViewById(R.id.amountTextView)).getText().toString());

        assertEquals(Arrays.asList("Add note", "Edit", "Execute today", "Delete"), longPress(list, "planned"));
        tapMenu("Execute today");
        assertFalse(rows(list).contains("In the future"));
        // Executed today, the planned 4 joins this month's payments: 15 + 3 + 4 + 4 = 26.
        assertEquals(DateTime.today().getMonth() + " +0 -26 -26", rows(list).get(0)); // nor the tip to scroll up
        longPress(list, "home");
        tapMenu("Delete");
        assertEquals(Arrays.asList("Food planned − 4", "Gifts − 4", "Sport rye bread − 15"), transactionRows(list));
        // Deleting the 3 Taxi raises the balance from 974 to 977.
        assertEquals("977", ((TextView) openAccount("Cash").findViewById(R.id.amountTextView)).getText().toString());
    }

    @Test
    public void rowsOfOtherDevicesMissingAccountsAndRepeatsOfferTheirOwnActions() {
        install("Cash", 100000L, "", "Card", 0L, "");
        Singleton.data.settings.sync.otherDevices.add(new Device("Phone", true));
        ArrayList<Transaction> phone = new ArrayList<>();
        for (String tag : new String[]{"Taxi", "Kebab"}) {
            Transaction t = new Transaction("Cash", "", tag, 300, TransactionType.payment, DateTime.today(), "phone " + tag);
            // These rows carry the name of the device registered above.
            t.deviceName = "Phone";
            phone.add(t);
        }
        Singleton.data.mergeSyncTransactions(phone);
        // Old is not installed, so this row belongs to an account that does not exist.
        pay("Old", "Food", 200, 0, "closed account");
        DateTime next = DateTime.today();
        next.incrementByDays(3);
        add("Cash", "Salary", 30000, TransactionType.income, next, "monthly", "" + next.day);
        start();
        main.findViewById(R.id.totalPanel).performClick();
        ActivityTransactionList list = follow(main);

        // Neither row from Phone offers a menu: Taxi gets a toast, while Kebab gets a dialog
        // offering to create its tag.
        assertEquals(0, longPress(list, "phone Taxi").size());
        assertEquals("You can't edit transactions from another device.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, longPress(list, "phone Kebab").size());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Create tag Kebab", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button queued before the tag is looked up.
        idle();
        assertNotNull(Singleton.data.getTag("Kebab"));

        assertEquals(Arrays.asList("Add note", "Edit", "Split", "Create account", "Delete"), longPress(list, "closed account"));
        tapMenu("Create account");
        assertNotNull(Singleton.data.getAccount("Old"));

        assertEquals(Arrays.asList("Add note", "Edit", "Execute today", "Delete"), longPress(list, "monthly")); // a repeat isn't split
        tapMenu("Execute today"); // a copy today, the repeat stays
        List<String> rows = transactionRows(list);
        // One row is the repeat, still three days ahead, and the other is today's copy; both show
        // the same text.
        assertEquals(2, rows.stream().filter(r -> r.equals("Salary Cash monthly + 300")).count());
    }
}
