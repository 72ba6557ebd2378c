/*
 * Checks the account list's search, share and filter behaviour on accounts seeded before start().
 * search sets a query, and null closes it; transactionRows reads back the rows shown, last added
 * first. Amounts are entered in hundredths and shown in whole units, so 1500 appears as 15.
 */
package com.telvitix.monetal.activityTransactions;

import static com.telvitix.monetal.activityTransactions.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.TransactionType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends AppTestBase {

    @Test
    public void menuSearchShowsTheMatchingNotesUntilClosed() {
        install("Cash", 100000L, "");
        pay("Cash", "Food", 1500, 0, "Cake for tea");
        pay("Cash", "Taxi", 700, 0, "home");
        pay("Cash", "Food", 300, 0, "cupcake");
        start();
        ActivityTransactionList list = openAccount("Cash");

        search(list, "cake");
        // The match ignores case: "cake" finds both the "Cake for tea" and "cupcake" notes, while
        // the Taxi note "home" is left out.
        assertEquals(Arrays.asList("Food cupcake − 3", "Food Cake for tea − 15"), transactionRows(list));
        search(list, null);
        assertEquals(3, transactionRows(list).size());
    }

    @Test
    public void shareSendsTheListAsTextThroughTheChooser() {
        install("Cash", 100000L, "", "Card", 0L, "");
        pay("Cash", "Food", 1500, 0, "bread");
        pay("Cash", "Taxi", 700, 0, "");
        transfer("Cash", "Card", 5000, "to card");
        start();
        ActivityTransactionList list = openAccount("Cash");

        shadowOf(list).clickMenuItem(R.id.action_share_transactions);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        DateTime today = DateTime.today();
        // The shared text is the month, a blank line, then the day as d.MM.yyyy with the 0-based
        // month raised by one. One line per payment follows, with the note after a comma. The
        // transfer to Card is not listed, and Taxi, which has no note, gets no comma.
        assertEquals(today.getMonth() + "\n\n" + String.format("%d.%02d.%d", today.day, today.month + 1, today.year)
                + "\n−15 Food, bread\n−7 Taxi\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filtersPickAmountsSignsNotesAndTransfers() {
        install("Cash", 100000L, "", "Card", 0L, "");
        pay("Cash", "Food", 1500, 0, "cake");
        pay("Cash", "Taxi", 700, 0, "");
        add("Cash", "Salary", 50000, TransactionType.income, DateTime.today(), "bonus", "");
        transfer("Cash", "Card", 10000, "move");
        pay("Cash", "Food", 300, 0, "tea");
        start();
        ActivityTransactionList list = openAccount("Cash");
        String tea = "Food tea − 3", move = "Card move − 100", bonus = "Salary bonus + 500", taxi = "Taxi − 7", cake = "Food cake − 15";

        // Each case pairs a query with the rows expected, joined by |. For ">5 <100" both bounds
        // apply and are strict, so the 100 transfer is left out.
        String[][] cases = {
                {">10", move + "|" + bonus + "|" + cake}, // more than 10 (in the main currency)
                {"<10", tea + "|" + taxi},
                {">5 <100", taxi + "|" + cake},
                {"*", tea + "|" + move + "|" + bonus + "|" + cake}, // with a note
                {"+", bonus}, // into this account
                {"-", tea + "|" + move + "|" + taxi + "|" + cake}, // out of it
                {"<>", move}, // transfers
                {">10 *", move + "|" + bonus + "|" + cake},
                {"nothing like it", ""},
        };
        for (String[] c : cases) {
            search(list, c[0]);
            // The query is the assertion message, so a failure names its case; an empty
            // expectation stands for no rows at all.
            assertEquals(c[0], c[1].isEmpty() ? Collections.emptyList() : Arrays.asList(c[1].split("\\|")), transactionRows(list));
        }
    }
}
