/*
 * Tests the main screen's expenses tab: tag rows grouped under head tags, the month panel and its
 * averages, stepping through months, years and an all-time total, and the budget script whose
 * lines and limit bars show under the rows. It also provides the fixture helpers the debts tests
 * import: anAccount initialises Singleton with a 100000 Cash account, add stores a Cash
 * transaction in Singleton.data, startOn builds ActivityMain and taps a tab, and started finds the
 * intent a click launched. Data is added before startOn so the screen has it from its first
 * display. Amounts are kept in hundredths and shown divided by 100.
 */
package com.telvitix.monetal.activityMain.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityBudgetEditor.ActivityBudgetEditor;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FragmentExpensesTest extends AppTestBase {
    /**
     * Short names shared with the debts tests through static import.
     */
    public static final TransactionType PAY = TransactionType.payment, INC = TransactionType.income;

    /** A fresh install with a cash account; each test adds its transactions before the app starts. */
    @Before
    public void install() {
        anAccount();
    }

    /**
     * Singleton.getInstance comes first so that Singleton.data exists before the Cash account is
     * appended to its incomes.
     */
    public static void anAccount() {
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.incomes.add(new Income("Cash", 100000L, ""));
    }

    /**
     * Every transaction is drawn on Cash with empty text fields; the stored transaction is
     * returned so callers can change fields afterwards, as the repeat, forgiven and transfer cases
     * do.
     */
    public static Transaction add(String tag, int sum, TransactionType type, DateTime date) {
        Transaction t = new Transaction("Cash", "", tag, sum, type, date, "");
        Singleton.data.addTransaction(t);
        return t;
    }

    /** The app started and one of its tabs tapped. */
    public static ActivityMain startOn(int tab) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The click switches tabs, and idle then runs before the caller reads the tab's views.
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    /**
     * Pops launched intents in order and discards each whose component is not target, returning
     * the first match, or null once none remain; a discarded intent cannot be read later.
     */
    public static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(target.getName()));
        return intent;
    }

    @Test
    public void tagRowsAndMonthPanelShowTheMonthAndATapOpensATagsTransactions() {
        add("Restaurants", 5000, PAY, DateTime.today());
        add("Fast food", 3000, PAY, DateTime.today());
        add("Taxi", 2000, PAY, DateTime.today());
        // Payments of 5000, 3000 and 2000 make 10000; the 90000 salary is the only income.
        add("Salary", 90000, INC, DateTime.today());
        ActivityMain main = startOn(R.id.textViewTabExpenses);
        ViewGroup rows = main.findViewById(R.id.containerLayout);
        // Three rows, because Restaurants and Fast food sum under their head Food and Taxi sums
        // under Transport.
        assertEquals(3, rows.getChildCount());
        TagAmountView salary = (TagAmountView) rows.getChildAt(0), food = (TagAmountView) rows.getChildAt(1);
        assertEquals("Salary 900", text(salary, R.id.tvName) + " " + text(salary, R.id.tvSum));
        assertEquals("Food 80", text(food, R.id.tvName) + " " + text(food, R.id.tvSum));
        assertEquals("Transport", text(rows.getChildAt(2), R.id.tvName));
        assertEquals(100f, salary.percent, 0.01); // bars scaled to the largest sum
        // Food's 8000 against Salary's 90000 gives 8000 * 100 / 90000, about 8.89 percent.
        assertEquals(8000f / 900, food.percent, 0.01);

        View month = main.findViewById(R.id.monthView);
        // The panel shows +900 income, 900 - 100 = +800 net and −100 in payments.
        assertEquals("+900 +800 −100", text(month, R.id.incomeSum) + " " + text(month, R.id.totalSum) + " " + text(month, R.id.paymentSum));
        // Income per day divides by all days of the month, while expense per day divides only by
        // the days passed so far: on day 10 the 10000 of payments give 1000, shown as 10.
        assertEquals("Average income per day: " + GV.intToMoney(90000 / DateTime.today().daysInMonth()), text(main, R.id.tvAvarageIncome));
        assertEquals("Average expense per day: " + GV.intToMoney(10000 / DateTime.today().day), text(main, R.id.tvAvaragePayment));
        assertEquals("Number of transactions: 4", text(main, R.id.tvTransactionCount));

        // a tap on a head tag unfolds its children; a tap on a child lists its transactions
        ViewGroup children = food.findViewById(R.id.llChildTags);
        assertFalse(children.isShown());
        food.findViewById(R.id.clickable).performClick();
        assertTrue(children.isShown());
        assertEquals("Restaurants", text(children.getChildAt(0), R.id.tvName));
        // Fast food is the second child, after Restaurants.
        children.getChildAt(1).findViewById(R.id.clickable).performClick();
        Activity list = Robolectric.buildActivity(ActivityTransactionList.class, started(main, ActivityTransactionList.class)).setup().get();
        assertEquals("Fast food", text(list.findViewById(R.id.butTag), R.id.centerText));
    }

    @Test
    public void periodsStepByMonthOrYearAndALongPressShowsAllYears() {
        add("Taxi", 2000, PAY, DateTime.today());
        add("Salary", 90000, INC, DateTime.today());
        ActivityMain main = startOn(R.id.textViewTabExpenses);
        View month = main.findViewById(R.id.monthView), prev = main.findViewById(R.id.butPrev), next = main.findViewById(R.id.butNext);

        // Stepping back lands on last month, which holds no data, so the info block hides and no
        // rows remain.
        prev.performClick();
        DateTime last = DateTime.today();
        last.decrementMonth();
        assertEquals(last.getName(main), text(month, R.id.textViewMonth));
        assertEquals("No transactions", text(main, R.id.tvNoTransactions));
        assertTrue(main.findViewById(R.id.tvNoTransactions).isShown());
        assertFalse(main.findViewById(R.id.llInfo).isShown());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.containerLayout)).getChildCount());

        next.performClick(); // back to this month, then on to this year's totals
        next.performClick();
        assertEquals(String.valueOf(DateTime.today().year), text(month, R.id.textViewMonth));
        // The year's income average divides by today's month field plus one, e.g. 90000 / 3 when
        // that field is 2.
        assertEquals("Average income per month: " + GV.intToMoney(90000 / (DateTime.today().month + 1)), text(main, R.id.tvAvarageIncome));

        // A long press on next jumps straight to the all-time total, where next is hidden.
        next.performLongClick();
        assertEquals("Total", text(month, R.id.textViewMonth));
        assertFalse(next.isShown());
        // The only payment, 2000, reads here as 20 per month.
        assertEquals("Average expense per month: 20", text(main, R.id.tvAvaragePayment));
        // The total view reports how many tags Singleton.data holds.
        assertEquals("Number of tags: " + Singleton.data.tags.size(), text(main, R.id.tvTagsCount));
        // Stepping back from the total returns to the current year and shows next again.
        prev.performClick();
        assertEquals(String.valueOf(DateTime.today().year), text(month, R.id.textViewMonth));
        assertTrue(next.isShown());
    }

    @Test
    public void aHeadTagSumsItselfAndItsChildrenOfThePeriodLeavingOutDebtsAndTransfers() {
        DateTime lastMonth = DateTime.today();
        lastMonth.decrementMonth();
        add("Taxi", 2000, PAY, DateTime.today());
        add("Transport", 500, PAY, DateTime.today());
        add("Car sharing", 700, PAY, lastMonth);
        // A payment to a debt person and a transfer to Card both stay out of every expense sum.
        add("My best friend", 7000, PAY, DateTime.today());
        Singleton.data.incomes.add(new Income("Card", 0L, ""));
        // Setting toIncome turns this Cash payment into a transfer to Card.
        add("Card", 3000, PAY, DateTime.today()).toIncome = "Card";
        ActivityMain main = startOn(R.id.textViewTabExpenses);

        ViewGroup rows = main.findViewById(R.id.containerLayout);
        // Only Transport remains, with Taxi's 2000 plus the head's own 500, 2500 shown as 25.
        assertEquals(1, rows.getChildCount());
        TagAmountView transport = (TagAmountView) rows.getChildAt(0);
        assertEquals("25", text(transport, R.id.tvSum));
        // Car sharing's only payment falls last month, so Taxi is the one child row.
        assertEquals(1, transport.childViewtagAmounts.size());
        // The panel's payments match the row, so the 7000 and 3000 are not in them either.
        assertEquals("−25", text(main.findViewById(R.id.monthView), R.id.paymentSum));
        // what budgets read: a head with children under "[name]", the children under their names
        assertEquals("2500 2000 0", FragmentExpenses.budgetData.getSum("[Transport]") + " " + FragmentExpenses.budgetData.getSum("Taxi") + " " + FragmentExpenses.budgetData.getSum("Car sharing"));
    }

    /** The budget script's text lines, one per row. */
    static String lines(ActivityMain main) {
        ViewGroup lines = main.findViewById(R.id.containerUserProperties);
        StringBuilder text = new StringBuilder();
        // Each row of the container is a TextView, and every line, the last included, ends with a
        // newline.
        for (int i = 0; i < lines.getChildCount(); i++) text.append(((TextView) lines.getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    static float weight(View parent, int id) {
        // The bars are drawn through layout weights, so a segment's weight is its share of the
        // bar.
        return ((LinearLayout.LayoutParams) parent.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void aLongPressOpensTheScriptWhoseLinesAndLimitBarsShowOnReturn() {
        add("Restaurants", 5000, PAY, DateTime.today());
        add("Fast food", 3000, PAY, DateTime.today());
        // The controller is kept so main can be paused, stopped and later restarted, as when the
        // user goes to the editor and comes back.
        ActivityController<ActivityMain> mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mainController.get();
        main.findViewById(R.id.textViewTabExpenses).performClick();
        main.findViewById(R.id.llPropertiesContainer).performLongClick();
        Intent intent = started(main, ActivityBudgetEditor.class);
        mainController.pause().stop();

        ActivityController<ActivityBudgetEditor> controller = Robolectric.buildActivity(ActivityBudgetEditor.class, intent).setup();
        ActivityBudgetEditor editor = controller.get();
        // The editor shows its help text when it opens.
        assertTrue(editor.findViewById(R.id.tvHelp).isShown());
        ((EditText) editor.findViewById(R.id.editTextBudget)).setText("Eating: [Food] < 100\nTwice: [Food] * 2");
        shadowOf(editor).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(editor).getNextStartedActivity();
        // The help menu item opens the budgets article from ServerAPI with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " " + ServerAPI.budgetsArticle(), help.getAction() + " " + help.getDataString());
        // The script typed above is what the main screen shows once it resumes after this back
        // press.
        editor.onBackPressed();
        controller.pause().stop().destroy();
        mainController.restart().resume();
        // Gives the resumed main screen 2000 of idle time to build its budget lines and bars.
        idleFor(2000);

        ViewGroup budgets = main.findViewById(R.id.llBudgets);
        assertTrue(budgets.isShown());
        View bar = budgets.getChildAt(1);
        // Food's 80 against the limit of 100 gives 80%.
        assertEquals("Eating 80 / 100    80%", text(bar, R.id.tvName) + " " + text(bar, R.id.tvSum));
        assertEquals(80, weight(bar, R.id.percentViewLeft), 0.01);
        // The month bar's weight is the percent of the month gone, e.g. day 15 of 30 rounds to 50.
        assertEquals(Math.round(DateTime.today().day * 100.0 / DateTime.today().daysInMonth()), weight(bar, R.id.monthPassed), 0.01);
        // a one-name line with a limit shows as its bar alone; a tap on a line shows its expression
        assertEquals("Twice: 160\n", lines(main));
        ((ViewGroup) main.findViewById(R.id.containerUserProperties)).getChildAt(0).performClick();
        // The toast shows the text after the colon, leading space included.
        assertEquals(" [Food] * 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linesSolveTotalsTagsAndEarlierLinesAndLimitsGiveBars() {
        add("Restaurants", 5000, PAY, DateTime.today());
        add("Salary", 90000, INC, DateTime.today());
        // The script is set on Singleton.data before start, without going through the editor.
        Singleton.data.setUserScriptAndUpdateBudgets("Left: [+] - [-]\nDouble: Left * 2\n// note: 1\nBad: [Food] +* 2\nShare: [Food] + Salary / 100 < 50 #%");
        ActivityMain main = startOn(R.id.textViewTabExpenses);

        // Left is 900 - 50 = 850, Double reuses Left for 1700, the // line shows nothing, the
        // malformed +* gives ERROR, and Share is Food's 50 plus Salary's 900 / 100 = 9, making 59.
        assertEquals("Left: 850\nDouble: " + GV.intToMoney(170000) + "\nBad: ERROR\nShare: 59\n", lines(main));
        View bar = ((ViewGroup) main.findViewById(R.id.llBudgets)).getChildAt(1);
        // 59 against a limit of 50 leaves (50 - 59) / 50 = -18%.
        assertEquals("59 / 50    -18% left", text(bar, R.id.tvSum));
        // An overrun fills the bar with the theme's colorError.
        assertEquals(MyStyle.getColor(main, R.attr.colorError), ((ColorDrawable) bar.findViewById(R.id.percentViewLeft).getBackground()).getColor());
    }

    @Test
    public void daysAgoFindsTheFirstTransactionOfTheList() {
        Transaction taxi = add("Taxi", 2000, PAY, DateTime.today());
        // Taxi.daysago gives the date of the tag's first listed transaction, shown as a relative
        // description and then the full date.
        Singleton.data.setUserScriptAndUpdateBudgets("Last taxi: Taxi.daysago");
        ActivityMain main = startOn(R.id.textViewTabExpenses);
        assertEquals("Last taxi: " + taxi.date.getDescription(main, false) + ",  " + taxi.date.getDayMonthYear(main) + "\n", lines(main));
    }

    /** A closed main screen leaves nothing to run: the budget tip's bounce does not go on without its view. */
    @Test
    public void aClosedScreenStopsTheTipsBounce() {
        Singleton.data.settings.currencyUpdateDate = DateTime.today(); // no rates fetch to wait for
        // The screen is built and torn down right away, while anything it posted may still be
        // queued.
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        idleFor(7000);
        // The main looper reports Duration.ZERO when it has no task queued, so nothing the screen
        // posted outlives it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
