/*
 * Drives the main screen's debts tab under Robolectric. It checks the totals and rows for money
 * owed by and to the user, the add-transaction and debt-history screens the tab opens, each row's
 * pay and forgive menu, and which transactions the sums leave out. Transactions go into
 * Singleton.data through FragmentExpensesTest.add before startOn builds the activity, so the tab
 * shows them from its first display. Amounts are in hundredths: a 5000 transaction reads as 50 on
 * screen. Launched screens are checked by popping their intents with started and, where their
 * content matters, building them from that intent.
 */
package com.telvitix.monetal.activityMain.debts;

import static com.telvitix.monetal.activityMain.expenses.FragmentExpensesTest.INC;
import static com.telvitix.monetal.activityMain.expenses.FragmentExpensesTest.PAY;
import static com.telvitix.monetal.activityMain.expenses.FragmentExpensesTest.startOn;
import static com.telvitix.monetal.activityMain.expenses.FragmentExpensesTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityMain.expenses.FragmentExpensesTest;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Singleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FragmentDebtsTest extends AppTestBase {

    /** Cash, a credit card with 200 of its 500 limit used, and a second debt person, Bob. */
    @Before
    public void accountsAndPeople() {
        // anAccount also initialises Singleton, so it has to run before the card and Bob are
        // appended to its lists.
        FragmentExpensesTest.anAccount();
        // A balance of 30000 under a 50000 limit is what the tab shows as the card's 200 of used
        // credit.
        Income card = new Income("Card", 30000L, "");
        card.creditLimit = 50000;
        Singleton.data.incomes.add(card);
        // Bob joins My best friend as a debt person; the add screen opened from this tab is
        // expected to offer him first.
        Singleton.data.tags.add(new Tag("Bob", 0, TransactionType.both, "$Debt"));
    }

    /**
     * Today's date keeps the transaction inside the period the tab sums.
     */
    static Transaction add(String person, int sum, TransactionType type) {
        return FragmentExpensesTest.add(person, sum, type, DateTime.today());
    }

    /**
     * Returns the index-th child of a list container as a ViewGroup so callers can look up views
     * inside that row.
     */
    static ViewGroup row(Activity main, int list, int index) {
        return (ViewGroup) ((ViewGroup) main.findViewById(list)).getChildAt(index);
    }

    /**
     * Opens a row's menu through its butMenu button and takes the most recent dialog to be that
     * menu.
     */
    static Dialog menu(View row) {
        row.findViewById(R.id.butMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the item, then calls idleFor(200) from AppTestBase before the caller checks what the
     * click changed.
     */
    static void tap(Dialog menu, int item) {
        menu.findViewById(item).performClick();
        idleFor(200);
    }

    @Test
    public void debtsTabListsBothWaysWithCreditAndOpensTheAddScreenAndAPersonsHistory() {
        // Borrowing 5000 from My best friend is an income, so the user owes 50; lending 2000 to
        // Bob is a payment, so Bob owes 20.
        add("My best friend", 5000, INC);
        add("Bob", 2000, PAY);
        ActivityMain main = startOn(R.id.textViewTabDebts);

        // The user's debts add the friend's 5000 and the card's 20000 of used credit, 25000 in
        // all, shown as 250.
        assertEquals("250", text(main, R.id.tvMyDebts));
        assertEquals("20", text(main, R.id.tvDebtsToMe));
        assertEquals("My best friend 50", text(row(main, R.id.myDebtsList, 0), R.id.centerText) + " " + text(row(main, R.id.myDebtsList, 0), R.id.sum));
        assertEquals("Card 200", text(row(main, R.id.myDebtsList, 1), R.id.centerText) + " " + text(row(main, R.id.myDebtsList, 1), R.id.sum));
        assertEquals("Bob 20", text(row(main, R.id.DebtsToMeList, 0), R.id.centerText) + " " + text(row(main, R.id.DebtsToMeList, 0), R.id.sum));
        assertFalse(main.findViewById(R.id.tvNoDebtsAndNoLoans).isShown());

        main.findViewById(R.id.tvAddLoan).performClick();
        // started drops intents for other classes, so this click's intent is used up before the
        // next click's intent is looked for.
        assertEquals("income", started(main, ActivityAddTransaction.class).getStringExtra("type"));
        main.findViewById(R.id.tvAddDebt).performClick();
        Intent intent = started(main, ActivityAddTransaction.class);
        assertEquals("payment", intent.getStringExtra("type"));
        Activity addScreen = Robolectric.buildActivity(ActivityAddTransaction.class, intent).setup().get();
        assertEquals("Bob", text(addScreen, R.id.centerText)); // its tags are the debt people

        row(main, R.id.myDebtsList, 0).findViewById(R.id.buttonTag).performClick();
        intent = started(main, ActivityTransactionList.class);
        assertTrue(intent.getBooleanExtra("isShowingDebtHistory", false));
        Activity history = Robolectric.buildActivity(ActivityTransactionList.class, intent).setup().get();
        assertEquals("My best friend", text(history.findViewById(R.id.butTag), R.id.centerText));
        // Building the history screen leaves this global flag set to show totals over every year.
        assertTrue(GV.showingTotalForEveryYear);
    }

    @Test
    public void aRowsMenuPaysOrGetsPaidAndForgives() {
        add("My best friend", 5000, INC);
        add("Bob", 2000, PAY);
        ActivityMain main = startOn(R.id.textViewTabDebts);

        Dialog menu = menu(row(main, R.id.myDebtsList, 0));
        assertEquals("Pay / I am forgiven", text(menu, R.id.textViewAmount) + " / " + text(menu, R.id.textViewForgive));
        tap(menu, R.id.textViewAmount);
        Intent intent = started(main, ActivityAddTransaction.class);
        assertEquals("My best friend", intent.getStringExtra("debt"));
        Activity addScreen = Robolectric.buildActivity(ActivityAddTransaction.class, intent).setup().get();
        // Pay prefills the whole 5000 owed, formatted with two decimals.
        assertEquals("50.00", text(addScreen, R.id.etSum));

        assertFalse(menu(row(main, R.id.myDebtsList, 1)).findViewById(R.id.textViewForgive).isShown()); // a credit account

        menu = menu(row(main, R.id.DebtsToMeList, 0));
        assertEquals("Get paid / Forgive", text(menu, R.id.textViewAmount) + " / " + text(menu, R.id.textViewForgive));
        tap(menu, R.id.textViewForgive);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.DebtsToMeList)).getChildCount());
        assertEquals("0", text(main, R.id.tvDebtsToMe));
        // Index 2 follows the two transactions added above, so forgiving adds a new transaction
        // instead of changing Bob's payment: an income of the same 2000, marked forgivenDebt, with
        // "$Debt" in its income field.
        Transaction forgiven = Singleton.data.transactions.get(2);
        assertTrue(forgiven.forgivenDebt);
        assertEquals("$Debt 2000 income", forgiven.income + " " + forgiven.sum + " " + forgiven.type);
    }

    @Test
    public void debtSumsLeaveOutRepeatsAndCreditWithoutDebt() {
        add("Bob", 2000, PAY);
        // Bob owes 2000 - 500 = 1500, shown as 15; the 9000 monthly repeat below is dated next
        // year and stays out of the sum.
        add("Bob", 500, INC);
        Transaction repeat = add("Bob", 9000, PAY);
        repeat.repeatMode = "m";
        repeat.date = new DateTime(1, 0, DateTime.today().year + 1);
        add("My best friend", 3000, INC);
        // A forgiven payment of 3000 cancels the 3000 borrowed from My best friend, so that person
        // drops out of the user's debts.
        Transaction forgiven = add("My best friend", 3000, PAY);
        forgiven.income = "$Debt";
        forgiven.forgivenDebt = true;
        // The card's balance now equals its 50000 limit, so it has no used credit and no row.
        Singleton.data.getAccount("Card").sum = 50000;
        ActivityMain main = startOn(R.id.textViewTabDebts);

        assertEquals("15", text(main, R.id.tvDebtsToMe));
        assertEquals("0", text(main, R.id.tvMyDebts));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.myDebtsList)).getChildCount());
    }

    @Test
    public void noDebtsSaySoAndWithoutAccountsAddingExplainsWhy() {
        // With no credit limit the card is no debt, and with no transactions both lists are empty.
        Singleton.data.getAccount("Card").creditLimit = 0;
        ActivityMain main = startOn(R.id.textViewTabDebts);
        assertTrue(main.findViewById(R.id.tvNoDebtsAndNoLoans).isShown());
        assertEquals("No debts and no loans", text(main, R.id.tvNoDebtsAndNoLoans));

        Singleton.data.incomes.clear(); // the accounts were deleted meanwhile
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.tvAddDebt).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Please create an account first.", text(popup, R.id.tvText));
        // Without accounts no add screen is launched; only the popup appears.
        assertNull(shadowOf(main).getNextStartedActivity());
        popup.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(popup.isShowing());
    }
}
