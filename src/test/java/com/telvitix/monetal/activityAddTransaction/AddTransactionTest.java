/*
 * End-to-end tests of the add-transaction screen, driven through AddScreen from a freshly started
 * main screen. They cover keypad entry, the tag grid's parent and child levels, transfers and
 * their rate dialog, note commands typed after a long press on a tag, and editing a saved
 * transaction. Sums are stored in hundredths: an account at 10000 loses 1500 for an entry of 15.
 * Every test calls start first, because open, screen, last and sum read the state it leaves.
 */
package com.telvitix.monetal.activityAddTransaction;

import static com.telvitix.monetal.activityAddTransaction.AddScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class AddTransactionTest extends AppTestBase {

    @Test
    public void paymentAndIncomeFromTheKeypadAndTagGridChangeTheAccount() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        // Keys 1, 2, +, 3, OK: the expression 12+3 is evaluated on OK and shown with two decimals
        // as 15.00.
        keys(add, R.id.tv1, R.id.tv2, R.id.tvPlus, R.id.tv3, R.id.tvOk);
        assertEquals("15.00", text(add, R.id.etSum));
        // Food has child tags, so clicking it opens its level, showing Restaurants and hiding
        // top-level tags such as Sport, instead of saving. llBackToParent returns to the top.
        tag(add, "Food").performClick();
        assertNotNull(tag(add, "Restaurants"));
        assertNull(tag(add, "Sport"));
        add.findViewById(R.id.llBackToParent).performClick();
        assertNull(tag(add, "Restaurants"));
        tag(add, "Sport").performClick();
        // Clicking a tag with no children saves and closes the screen: 10000 − 1500 = 8500.
        assertTrue(add.isFinishing());
        assertEquals(8500, sum("Cash"));
        assertEquals("Sport", last().tagName);

        ActivityAddTransaction income = open("Cash", R.id.butPlus);
        keys(income, R.id.tv5, R.id.tvOk);
        // A long press asks for a note before saving; answer fills it in and confirms. Income of
        // 5: 8500 + 500 = 9000.
        tag(income, "Gift").performLongClick();
        answer("from mum");
        assertEquals(9000, sum("Cash"));
        assertEquals("from mum", last().description);

        // With no sum typed, a tag click saves nothing, so the account stays at 9000.
        tag(open("Cash", R.id.butMinus), "Sport").performClick(); // no sum entered
        assertEquals(9000, sum("Cash"));
    }

    @Test
    public void transferToAnotherCurrencyTakesTheCheckedRate() {
        start("Cash", 10000L, "", "Euro", 5000L, "EUR");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        keys(add, R.id.tv1, R.id.tv0, R.id.tvOk);
        // Changing the tag type swaps expense tags for accounts, so Euro appears as a transfer
        // target and Sport is gone.
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.action_changeTagType));
        assertNull(tag(add, "Sport"));
        tag(add, "Euro").performClick();
        // A transfer to an account in another currency opens this rate dialog before anything is
        // saved.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View rate = content(dialog);
        assertNotNull(find(rate, "Check the rate USD / EUR :"));
        // tvInvert flips the pair shown in the label. Pressing it twice restores USD / EUR before
        // values are typed.
        rate.findViewById(R.id.tvInvert).performClick();
        assertNotNull(find(rate, "Check the rate EUR / USD :"));
        rate.findViewById(R.id.tvInvert).performClick();
        EditText etRate = rate.findViewById(R.id.etRate), etResult = rate.findViewById(R.id.etResult);
        // The focused field decides which one is recomputed. With 10 being moved, typing 8 as the
        // result gives a rate of 8 / 10 = 0.80; then typing a rate of 0.5 gives 10 × 0.5 = 5.00.
        etResult.requestFocus();
        etResult.setText("8");
        assertEquals("0.80", etRate.getText().toString());
        etRate.requestFocus();
        etRate.setText("0.5");
        assertEquals("5.00", etResult.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        // Cash loses the 10 sent (10000 − 1000), and Euro gains the converted 5 (5000 + 500). The
        // rate is stored on the transaction.
        assertEquals(9000, sum("Cash"));
        assertEquals(5500, sum("Euro"));
        assertEquals("Euro", last().toIncome);
        assertEquals(0.5, last().rate, 1e-9);
    }

    // The global expense tag (note "#global": active, paused, cleared), "#noeffect" and the debt form
    // "#debts <person>" for a known person and for a new one.
    @Test
    public void noteCommands() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        keys(add, R.id.tv2, R.id.tvOk);
        tag(add, "Sport").performLongClick();
        // The "#global" note sets Sport as the global expense tag and leaves the screen open
        // without saving.
        answer("#global");
        assertFalse(add.isFinishing());
        assertEquals("Sport", ((ViewTagButton) add.findViewById(R.id.butGlobalTag)).tag.name);
        // While the global tag is active, picking Taxi saves under Sport, and the picked tag goes
        // into the note as "#Taxi".
        tag(add, "Transport").performClick();
        tag(add, "Taxi").performClick();
        assertEquals("Sport", last().tagName);
        assertEquals("#Taxi", last().description);

        ActivityAddTransaction next = open("Cash", R.id.butMinus);
        assertEquals(View.VISIBLE, next.findViewById(R.id.containerGlobalTag).getVisibility());
        // The first tap pauses the global tag, and it is stored with a leading "#". The second tap
        // clears it and hides the container.
        next.findViewById(R.id.imgClearGlobalTag).performClick();
        assertEquals("#Sport", Singleton.data.settings.globalTagExpense);
        next.findViewById(R.id.imgClearGlobalTag).performClick();
        assertEquals(View.GONE, next.findViewById(R.id.containerGlobalTag).getVisibility());
        keys(next, R.id.tv3, R.id.tvOk);
        tag(next, "Sport").performLongClick();
        // "#noeffect" is removed from the note, and the payment of 3 leaves the sum at 9800 (10000
        // − 200 from the Taxi payment).
        answer("gym#noeffect");
        assertEquals(9800, sum("Cash"));
        assertEquals("gym", last().description);

        // A debt note for a known person and then for a new one, each of 4. Afterwards Cash stands
        // at 9400, which is 9800 − 400.
        for (String person : new String[]{"My best friend", "Bob"}) {
            ActivityAddTransaction lunch = open("Cash", R.id.butMinus);
            keys(lunch, R.id.tv4, R.id.tvOk);
            tag(lunch, "Sport").performLongClick();
            answer("lunch #debts " + person);
        }
        // The known person's entry is second from the end and carries the person as its tag.
        assertEquals("My best friend", Singleton.data.transactions.get(Singleton.data.transactions.size() - 2).tagName);
        assertEquals(9400, sum("Cash"));
        ActivityAddTransaction debtForm = Robolectric.buildActivity(ActivityAddTransaction.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        assertEquals("4", text(debtForm, R.id.etSum));
        assertNotNull(tag(debtForm, "My best friend"));
        assertNull(tag(debtForm, "Salary"));
    }

    /** Opens the transaction for editing, as the list's Edit opens it. */
    static ActivityAddTransaction edit(Transaction t) {
        // The edit screen reads its transaction from the static GV.transactionToEdit and not from
        // the intent, so it must be set before the activity is built.
        GV.transactionToEdit = t;
        return Robolectric.buildActivity(ActivityAddTransaction.class, new Intent(main, ActivityAddTransaction.class)).setup().get();
    }

    @Test
    public void editingAPaymentOfADeletedAccountLeavesNoGapInTheAccounts() {
        // Three accounts, so that deleting Cash still leaves others in the incomes list the edit
        // screen works with.
        start("Cash", 10000L, "", "Card", 0L, "", "Bank", 0L, "");
        keys(open("Cash", R.id.butMinus), R.id.tv5, R.id.tvOk);
        tag(screen.get(), "Sport").performClick();
        Singleton.data.deleteAccount(Singleton.data.getAccount("Cash"));
        edit(last());
        // Opening the edit for a payment whose account is gone must not put a null entry into the
        // incomes list.
        assertFalse(Singleton.data.incomes.contains(null));
    }

    @Test
    public void anEditMovedToAnotherCurrencyAccountTakesItsCurrency() {
        start("Cash", 10000L, "", "Euro", 5000L, "EUR");
        keys(open("Cash", R.id.butMinus), R.id.tv5, R.id.tvOk);
        tag(screen.get(), "Sport").performClick();
        ActivityAddTransaction edit = edit(last());
        edit.findViewById(R.id.butAccount).performClick();
        Menu accounts = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Picks Euro in the account popup by matching item titles.
        for (int i = 0; i < accounts.size(); i++)
            if (accounts.getItem(i).getTitle().toString().equals("Euro")) accounts.performIdentifierAction(i, 0);
        tag(edit, "Sport").performClick();
        // Saving after the move records both the new account and its currency, EUR, instead of
        // keeping USD.
        assertEquals("Euro", last().income);
        assertEquals("EUR", last().currency);
    }

    /** A transfer of 10 from Cash to Pound, up to its rate dialog. */
    static AlertDialog rateDialog() {
        start("Cash", 10000L, "", "Pound", 5000L, "GBP");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        keys(add, R.id.tv1, R.id.tv0, R.id.tvOk);
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.action_changeTagType));
        tag(add, "Pound").performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anEmptyResultInTheRateDialogSavesNothing() {
        AlertDialog dialog = rateDialog();
        ((EditText) content(dialog).findViewById(R.id.etResult)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.get().isFinishing());
        assertEquals(10000, sum("Cash"));
    }

    @Test
    @Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
    public void aRateWithADecimalCommaRecomputesTheResult() {
        View rate = content(rateDialog());
        EditText etRate = rate.findViewById(R.id.etRate);
        etRate.requestFocus();
        etRate.setText("0,5");
        assertEquals("5,00", text(rate, R.id.etResult));
    }
}
