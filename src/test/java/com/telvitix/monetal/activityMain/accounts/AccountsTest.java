/*
 * Robolectric tests of the accounts page on the main screen. Accounts are made and edited through
 * an ActivityAddAccount built from the intent main started, wallets are made from the wallet title
 * and chips, and results are read back from the view tree and Singleton.data. start must run first
 * because every helper reads controller and main. save finishes the add screen and calls back,
 * which cycles main's lifecycle so the list is rebuilt from the data. Tests that change
 * Singleton.data directly also call back before reading rows. Amounts are in hundredths, so "100"
 * is 10000.
 */
package com.telvitix.monetal.activityMain.accounts;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.activityAddAccount.ActivityAddAccount;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.AccountsHistory;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/** Accounts and wallets on the main screen, driven from ActivityMain as a user would. */
public class AccountsTest extends AppTestBase {
    /**
     * Set by start and read by every helper; each test gets its own instance.
     */
    ActivityController<ActivityMain> controller;
    ActivityMain main;

    void start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
    }

    /** Back on the main screen from another one. */
    void back() {
        // Runs the lifecycle steps of returning from another activity, so the page refreshes from
        // Singleton.data. idleFor(600) lets delayed work and animations finish.
        controller.pause().stop().restart().start().resume();
        idleFor(600);
    }

    ActivityAddAccount open(View button) {
        button.performClick();
        // Builds the add screen from the intent main started last, so no other activity may start
        // between the click and this read.
        return Robolectric.buildActivity(ActivityAddAccount.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills the form without saving. minus taps the sign to make the balance negative. currency
     * selects that currency's spinner position; null keeps the default.
     */
    ActivityAddAccount openAdd(String name, String sum, boolean minus, String currency) {
        ActivityAddAccount a = open(main.findViewById(R.id.butAddAccount));
        ((EditText) a.findViewById(R.id.etName)).setText(name);
        ((EditText) a.findViewById(R.id.etSum)).setText(sum);
        if (minus) a.findViewById(R.id.tvSign).performClick();
        if (currency != null) ((Spinner) a.findViewById(R.id.currencySpinner)).setSelection(Singleton.data.currencyRates.getPosition(currency));
        return a;
    }

    /**
     * Edit comes from a row's long-press menu, and the screen is built from the intent that menu
     * started.
     */
    ActivityAddAccount openEdit(String account) {
        longPressMenu(row(account), "Edit");
        return Robolectric.buildActivity(ActivityAddAccount.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The credit switch opens a dialog for the limit. notMine taps the dialog's own switch, and
     * creditsCountByOwnership shows that an empty limit leaves the credit switch off.
     */
    static void credit(ActivityAddAccount a, String limit, boolean notMine) {
        a.findViewById(R.id.switchCredit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etlimit)).setText(limit);
        if (notMine) d.findViewById(R.id.switchCredit).performClick();
        d.findViewById(R.id.butClose).performClick();
    }

    void save(ActivityAddAccount a) {
        shadowOf(a).clickMenuItem(R.id.butMenuAddAccount);
        // Finishing shows that the save was accepted; namesMustBeNewAndNotEmpty checks the
        // opposite case.
        assertTrue(a.isFinishing());
        back();
    }

    void add(String... names) {
        // Each name is saved with balance 100 in the default currency.
        for (String name : names) save(openAdd(name, "100", false, null));
    }

    /**
     * Depth-first, with a parent before its children, so results come in view order; rows relies
     * on this to give the on-screen order.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    <T extends View> List<T> all(Class<T> c) {
        return all(main.findViewById(R.id.accountList), c);
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (AccountView v : all(AccountView.class)) out.add(v.account.name);
        return out;
    }

    AccountView row(String name) {
        return all(AccountView.class).stream().filter(v -> v.account.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Wallet chips live in llWalletContainer, outside accountList. The chip named "" is Total, as
     * walletsGroupAccountsAndBackLeavesStepByStep shows.
     */
    WalletView chip(String name) {
        return all(main.findViewById(R.id.llWalletContainer), WalletView.class).stream().filter(v -> v.wallet.name.equals(name)).findFirst().orElse(null);
    }

    /** The list's banner or line with this text, or null. */
    TextView line(String text) {
        // Finds the first TextView in the account list whose text is exactly this, which covers
        // banners as well as rows.
        return all(TextView.class).stream().filter(v -> v.getText().toString().equals(text)).findFirst().orElse(null);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    int page() {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // Waits out the tab and panel animations that the click starts.
        idleFor(600);
    }

    /**
     * Matches the adapter items by toString and clicks the match with a null view. The test fails
     * when no item matches.
     */
    static void pick(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(null, i, 0);
                idleFor(600);
                return;
            }
        }
        fail("no menu item " + item);
    }

    /** Long press, then the context menu's item. */
    static void longPressMenu(View v, String item) {
        assertTrue(v.performLongClick());
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), item);
    }

    /** A tap (down and up at one point), then the popup menu's item. */
    static void tapMenu(View v, String item) {
        // Taps near the top-left corner, then picks from the latest popup list.
        tap(v, 10, 10);
        pick(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), item);
    }

    static void tap(View v, float x, float y) {
        // Both events share one timestamp, so the view sees a tap and not a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long press on the wallet title (or Edit on a chip), then the name and OK. */
    static void nameWallet(String name) {
        // Expects the wallet-name dialog, fills its first EditText and presses the positive
        // button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wallet name", shadowOf(d).getTitle().toString());
        all(d.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(600);
    }

    void confirm() {
        // The dialogs accepted here (delete account, delete wallet, backup) take the action on
        // their negative button, unlike EditTagsTest.confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(600);
    }

    /**
     * Built directly, without the add screen, on the first tag. days shifts the date from today:
     * negative values are in the past and positive ones are planned. repeat is stored as given;
     * the tests use "" and "m".
     */
    static Transaction payment(String account, long sum, int days, String repeat) {
        Transaction t = new Transaction();
        t.income = account;
        t.tagName = Singleton.data.tags.get(0).name;
        t.sum = sum;
        t.type = TransactionType.payment;
        t.date = DateTime.today().getCopy();
        t.date.incrementByDays(days);
        t.repeatMode = repeat;
        return t;
    }

    @Test
    public void theFirstAccountSetsTheCurrencyAndUnlocksTheTabs() {
        start();
        // With no account yet, tapping Expenses keeps the pager on page 1; once an account exists,
        // the same tap reaches page 2.
        click(R.id.textViewTabExpenses);
        assertEquals(1, page());
        ActivityAddAccount a = openAdd("Cash", "100", false, "EUR");
        // The first account has no sign toggle and no detailed settings, and its currency becomes
        // settings.currency.
        assertEquals(View.GONE, a.findViewById(R.id.tvSign).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.detailedSettings).getVisibility());
        save(a);
        assertEquals("EUR", Singleton.data.settings.currency);
        assertEquals("100", text(row("Cash").textViewSum));

        a = openAdd("Visa", "200", true, null);
        // Visa holds −200 with a limit of 1000 that is not the user's own: credit is on and
        // count-with-balance is off. The debt shown is 1000 + 200 = "Debt 1,200".
        credit(a, "1000", true);
        assertTrue(((CompoundButton) a.findViewById(R.id.switchCredit)).isChecked());
        assertFalse(((CompoundButton) a.findViewById(R.id.switchCountWithBalance)).isChecked());
        save(a);
        AccountView visa = row("Visa");
        assertEquals("-200", text(visa.textViewSum));
        assertEquals("Debt 1,200", text(visa.textViewEqual));
        assertEquals(View.VISIBLE, visa.findViewById(R.id.imageCredit).getVisibility());
        click(R.id.textViewTabExpenses);
        assertEquals(2, page());
    }

    @Test
    public void editRenamesEverywhereOffersTheDifferenceAndDeleteAsks() {
        start();
        add("Cash");
        save(openAdd("Card", "2500", true, null));
        // A past payment and a wallet both refer to Card, so the rename can be checked in each.
        Transaction past = payment("Card", 1000, -3, "");
        Singleton.data.transactions.add(past);
        Wallet wallet = new Wallet("Home");
        wallet.addAccount("Card");
        Singleton.data.wallets.add(wallet);

        ActivityAddAccount a = openEdit("Card");
        assertEquals("Edit account", a.getTitle().toString());
        assertEquals("−", text((TextView) a.findViewById(R.id.tvSign)));
        EditText sum = a.findViewById(R.id.etSum);
        assertEquals("2,500", text(sum));
        // Card was saved at −2500. Setting 2000 keeps the minus sign, so −2000 is 500 higher,
        // which gives the offer "Add an income of 500" and an intent with type income and amount
        // "500".
        sum.setText("2000");
        sum.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView offer = a.findViewById(R.id.tvAddTransFromDiff);
        assertEquals("Add an income of 500 ?", text(offer));
        offer.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("income", intent.getStringExtra("type"));
        assertEquals("500", intent.getStringExtra("accountEditAmount"));

        ((EditText) a.findViewById(R.id.etName)).setText("Bank");
        // Renaming Card to Bank must reach the rows, the payment's income, the wallet and the
        // history export, where names sit between tabs.
        save(a);
        assertEquals(asList("Bank", "Cash"), rows());
        assertEquals("-2,000", text(row("Bank").textViewSum));
        assertEquals("Bank", past.income);
        assertEquals(asList("Bank"), wallet.accounts);
        String history = Singleton.data.accountsHistory.exportStrings();
        assertTrue(history.contains("\tBank\t") && !history.contains("\tCard\t"));

        // Deleting first asks "Delete this account?", and confirm removes the row.
        longPressMenu(row("Cash"), "Delete");
        assertEquals("Delete this account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        assertEquals(asList("Bank"), rows());
    }

    @Test
    public void theListShowsRowsTotalsAndOpensTheirScreens() {
        start();
        // Waits long enough for the plus-button hint animation to have started on an empty list.
        idleFor(6000);
        assertEquals("Welcome to Monetal!", text(R.id.tvWelcome));
        assertEquals("Tap + to add your first account", text(R.id.tvNoAccounts));
        View plus = main.findViewById(R.id.butAddAccount);
        assertFalse(shadowOf(plus).getAnimations().isEmpty());

        add("Cash");
        ActivityAddAccount a = openAdd("Savings", "1000", false, null);
        // Savings has count-with-balance switched off. totalSum is Cash 10000 + euro, leaving
        // Savings out, while sumAllAccounts also adds Savings' 100000, giving 110000 + euro.
        a.findViewById(R.id.switchCountWithBalance).performClick();
        save(a);
        save(openAdd("Euro", "50", false, "EUR"));
        assertEquals(View.GONE, main.findViewById(R.id.tvWelcome).getVisibility());
        // With accounts present, no new hint animation starts within 3100 ms.
        shadowOf(plus).clearAnimations();
        idleFor(3100);
        assertTrue(shadowOf(plus).getAnimations().isEmpty());

        long euro = CurrencyRates.convert(5000, "EUR");
        assertEquals("€50", text(row("Euro").textViewSum));
        assertEquals("~" + GV.intToMoney(euro), text(row("Euro").textViewEqual));
        assertEquals(View.GONE, row("Cash").findViewById(R.id.imageCredit).getVisibility());
        assertEquals(GV.intToMoney(10000 + euro), text(R.id.totalSum));
        assertEquals(GV.intToMoney(110000 + euro), text(R.id.sumAllAccounts));

        // A row's plus and minus start ActivityAddTransaction with type income or payment and set
        // GV.incomeName. Tapping the row itself opens the transaction list for that account.
        row("Cash").findViewById(R.id.butPlus).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAddTransaction.class.getName(), intent.getComponent().getClassName());
        assertEquals("income Cash", intent.getStringExtra("type") + " " + GV.incomeName);
        row("Euro").findViewById(R.id.butMinus).performClick();
        assertEquals("payment Euro", shadowOf(main).getNextStartedActivity().getStringExtra("type") + " " + GV.incomeName);
        row("Savings").performClick();
        assertEquals(ActivityTransactionList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Savings", GV.incomeName);
    }

    @Test
    public void walletsGroupAccountsAndBackLeavesStepByStep() {
        start();
        add("A", "B", "C", "D");
        View panel = main.findViewById(R.id.llWallets);
        // The wallet panel starts hidden above, moved up by its own height plus the total panel's
        // height, within 1 px.
        assertEquals(-panel.getHeight() - main.findViewById(R.id.totalPanel).getHeight(), panel.getTranslationY(), 1);
        TextView title = main.findViewById(R.id.tvWalletName);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewWalletChevron).getVisibility());
        // A long press on the title asks for a name and enters group mode. Tapped rows join the
        // wallet, and OK leaves group mode and shows the wallet. The latest pick comes first: A
        // then C gives C, A, and adding D later gives D, C, A.
        title.performLongClick();
        nameWallet("Home");
        assertTrue(FragmentAccounts.groupMode);
        row("A").performClick();
        row("C").performClick();
        click(R.id.butOkWalletCreation);
        assertFalse(FragmentAccounts.groupMode);
        assertEquals("Home", text(title));
        assertEquals(asList("C", "A"), rows());

        click(R.id.tvWalletName);
        assertTrue(FragmentAccounts.walletsVisible);
        // Tapping the title opens the chips, and chip "" returns to Total with all four rows.
        chip("").performClick();
        idleFor(600);
        assertEquals("Total", text(title));
        assertEquals(4, rows().size());
        click(R.id.imageViewWalletChevron);
        chip("Home").performClick();
        idleFor(600);
        assertEquals(asList("C", "A"), rows());

        click(R.id.tvWalletName);
        // Edit with a new name re-enters group mode. Back then ends it and keeps the picks, so
        // Home becomes House with D added.
        longPressMenu(chip("Home"), "Edit");
        nameWallet("House");
        assertTrue(FragmentAccounts.groupMode);
        row("D").performClick();
        main.onBackPressed();
        idleFor(600);
        assertFalse(FragmentAccounts.groupMode);
        assertEquals(asList("D", "C", "A"), Singleton.data.getWallet("House").accounts);
        assertFalse(Singleton.data.walletExists("Home"));

        // Back undoes one step at a time: it closes the chips, then leaves Expenses for the
        // Accounts page, and only then finishes the screen.
        click(R.id.tvWalletName);
        main.onBackPressed();
        idleFor(600);
        assertFalse(FragmentAccounts.walletsVisible);
        click(R.id.tvWalletName);
        longPressMenu(chip("House"), "Delete");
        confirm();
        assertFalse(Singleton.data.walletExists("House"));
        assertEquals(4, rows().size());

        click(R.id.textViewTabExpenses);
        main.onBackPressed();
        assertEquals(1, page());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sortingIsKeptPerWallet() {
        start();
        // The accounts are added in the order Beta, Alpha, Gamma with different balances, so the
        // three sort orders give three different lists.
        save(openAdd("Beta", "100", false, null));
        save(openAdd("Alpha", "50", false, null));
        save(openAdd("Gamma", "900", false, null));
        Wallet home = new Wallet("Home");
        home.addAccount("Beta");
        home.addAccount("Gamma");
        Singleton.data.wallets.add(home);
        back();
        // The default order is by last use, newest first.
        assertEquals(asList("Gamma", "Alpha", "Beta"), rows());
        // The first ViewSortingType in the list is the sort header for the wallet shown.
        tapMenu(all(ViewSortingType.class).get(0), "Sort alphabetically");
        assertEquals(asList("Alpha", "Beta", "Gamma"), rows());
        assertEquals("Sorted alphabetically", text(all(ViewSortingType.class).get(0).tvTitle));
        tapMenu(all(ViewSortingType.class).get(0), "Sort by amount");
        assertEquals(asList("Gamma", "Beta", "Alpha"), rows());

        // Home keeps its own "last used" sort, and sorting it alphabetically leaves Total's sort
        // by amount unchanged.
        click(R.id.tvWalletName);
        chip("Home").performClick();
        idleFor(600);
        assertEquals("Sorted by last used", text(all(ViewSortingType.class).get(0).tvTitle));
        tapMenu(all(ViewSortingType.class).get(0), "Sort alphabetically");
        assertEquals(asList("Beta", "Gamma"), rows());
        click(R.id.tvWalletName);
        chip("").performClick();
        idleFor(600);
        assertEquals(asList("Gamma", "Beta", "Alpha"), rows());
    }

    /** Snapshots of Cash, 10, 20, … in turn, on these days from today, and the skills that show the chart; back on the main screen. */
    AccountsHistoryView history(int... days) {
        // Snapshot k holds (k+1)000 in hundredths, so days (-10, -20) give 10 ten days ago and 20
        // twenty days ago.
        for (int k = 0; k < days.length; k++) {
            DateTime d = DateTime.today().getCopy();
            d.incrementByDays(days[k]);
            Singleton.data.accountsHistory.readLine(new String[]{"S", d.toStringWP(), "Cash", (k + 1) + "000", "USD", "1.0"});
        }
        // main must be set here, so start has to run first.
        for (String skill : new String[]{SkillName.createTransaction, SkillName.browseAccountTransactions, SkillName.tapHelpProgress}) {
            Singleton.data.guru.markSkillLearned(skill, main);
        }
        back();
        return all(AccountsHistoryView.class).get(0);
    }

    @Test
    public void historyChartTakesThePeriodAndShowsATappedPoint() {
        start();
        add("Cash");
        // The chart is shown for the last 30 days by default, and today's value is Cash's current
        // 100.
        AccountsHistoryView history = history(-10, -20, -30, -40, -50);
        assertEquals(", last 30 days", text(history.tvPeriod));
        assertEquals("Today: 100", text(history.tvAmount));
        tapMenu(history.llPeriod, "Last 90 days");
        assertEquals(AccountsHistory.Period.last90Days, Singleton.data.settings.accountsHistoryPeriod);
        assertEquals(", last 90 days", text(history.tvPeriod));

        // The oldest point drawn is the day after the earliest snapshot (50 days ago); it carries
        // the next later snapshot's 40.
        history.chart.draw(new Canvas(Bitmap.createBitmap(history.chart.getWidth(), history.chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // The chart is drawn onto a bitmap first so its points are laid out before the tap, 15 dip
        // from the left edge at mid height.
        tap(history.chart, GV.toDIP(15), history.chart.getHeight() / 2f);
        DateTime oldest = DateTime.today().getCopy();
        oldest.incrementByDays(-49);
        assertEquals(oldest.dayMonthOptionalYear(main) + ": 40", text(history.tvAmount));
    }

    /** Snapshots from today on (the clock was set back): the chart still shows today. */
    @Test
    public void historyChartWhoseEarliestSnapshotIsTodayShowsToday() {
        start();
        add("Cash");
        assertEquals("Today: 100", text(history(1, 2, 3, 4).tvAmount));
    }

    @Test
    public void bannersShowRatesBreakdownBackupAndOverdueRepeats() {
        start();
        add("Cash");
        save(openAdd("Card", "200", false, null));
        save(openAdd("Euro", "50", false, "EUR"));
        List<String> amounts = new ArrayList<>();
        // The rows sort as Card, Cash, Euro. They are followed by per-currency totals: USD 300
        // from Card 200 + Cash 100, and EUR with the rate of 1 € in its subtitle.
        for (ViewAccountAmount v : all(ViewAccountAmount.class)) amounts.add(v.tvTitle.getText() + "|" + v.tvSubtitle.getText() + "|" + v.tvValue.getText());
        assertEquals(asList("Card||200", "Cash||100", "Euro||€50",
                "USD||300", "EUR|, 1 € = " + GV.intToMoneyDecimals(CurrencyRates.convert(100, "EUR")) + "|€50"), amounts);
        // The rates banner shows until currencyUpdateDate is today.
        assertNotNull(line("Exchange rates are outdated"));
        Singleton.data.settings.currencyUpdateDate = DateTime.today().getCopy();
        back();
        assertNull(line("Exchange rates are outdated"));

        String backup = "\uD83D\uDE31 Your backup is outdated";
        assertNull(line(backup));
        // With these 1001 transactions and the last backup 100 days back, the backup banner
        // appears. Tapping it opens a dialog, and confirming removes the banner.
        for (int i = 0; i < 1001; i++) Singleton.data.transactions.add(payment("Cash", 100, -1, ""));
        Singleton.data.settings.lastBackupDate.incrementByDays(-100);
        back();
        line(backup).performClick();
        assertEquals("Backup is outdated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        assertNull(line(backup));

        // A monthly payment dated 40 days back must give a banner counting 2 to confirm, and the
        // banner opens the list filtered to Total and #Repeated.
        Singleton.data.transactions.add(payment("Card", 500, -40, "m"));
        back();
        line("Confirm transactions (2)").performClick();
        assertEquals(ActivityTransactionList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Total #Repeated", GV.incomeName + " " + GV.selectedTagName);
    }

    @Test
    public void anUnchangedNegativeAccountWithPlannedTransactionsKeepsItsBalance() {
        start();
        add("Cash");
        save(openAdd("Card", "500", true, null));
        // Card starts at −50000, and the planned payment of 20000 in 5 days brings its sum to
        // −70000. The edit form still shows −500 and offers no difference, and saving unchanged
        // keeps −70000.
        Singleton.data.addTransactionSafe(payment("Card", 20000, 5, ""));
        back();
        assertEquals(-70000, Singleton.data.getAccount("Card").sum);
        ActivityAddAccount a = openEdit("Card");
        idleFor(600);
        assertEquals("−500", text((TextView) a.findViewById(R.id.tvSign)) + text((TextView) a.findViewById(R.id.etSum)));
        assertEquals(View.GONE, a.findViewById(R.id.tvAddTransFromDiff).getVisibility());
        save(a);
        assertEquals(-70000, Singleton.data.getAccount("Card").sum);
    }

    @Test
    public void namesMustBeNewAndNotEmpty() {
        start();
        add("Cash");
        // The name is empty, then an existing account, then an existing tag. Each is refused: the
        // screen stays open and shows the matching message.
        for (String name : new String[]{"", "Cash", Singleton.data.tags.get(0).name}) {
            ActivityAddAccount a = openAdd(name, "5", false, null);
            shadowOf(a).clickMenuItem(R.id.butMenuAddAccount);
            assertFalse(a.isFinishing());
            assertEquals(name.isEmpty() ? "Please enter a correct account name." : "A tag or account with this name already exists.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Saving an account under its own name is allowed.
        save(openEdit("Cash"));
        assertEquals(asList("Cash"), rows());

        add("B", "C", "D");
        main.findViewById(R.id.tvWalletName).performLongClick();
        // An empty wallet name does not enter group mode.
        nameWallet("");
        assertFalse(FragmentAccounts.groupMode);
        main.findViewById(R.id.tvWalletName).performLongClick();
        nameWallet("Home");
        row("B").performClick();
        click(R.id.butOkWalletCreation);
        // A second wallet named Home is refused: group mode stays off and the name dialog remains
        // open.
        main.findViewById(R.id.tvWalletName).performLongClick();
        nameWallet("Home");
        assertFalse(FragmentAccounts.groupMode);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Home of A, made from the title as a user does. */
    void home() {
        // Leaves the wallet Home holding only A, among the accounts A to D.
        add("A", "B", "C", "D");
        main.findViewById(R.id.tvWalletName).performLongClick();
        nameWallet("Home");
        row("A").performClick();
        click(R.id.butOkWalletCreation);
    }

    /** An empty name given while editing a wallet shows no OK button, which would drop the wallet. */
    @Test
    public void anEmptyNameWhileEditingAWalletShowsNoOk() {
        start();
        home();
        click(R.id.tvWalletName);
        longPressMenu(chip("Home"), "Edit");
        nameWallet("");
        assertEquals(View.GONE, main.findViewById(R.id.butOkWalletCreation).getVisibility());
    }

    /** A wallet's menu closed unused; a wallet made from the title then is a new one. */
    @Test
    public void theTitleMakesANewWalletAfterAWalletsMenu() {
        start();
        home();
        click(R.id.tvWalletName);
        // Opens a chip's menu and dismisses it unused, so the next long press on the title must
        // make a new wallet and leave Home as it was.
        assertTrue(chip("Home").performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.tvWalletName).performLongClick();
        nameWallet("Work");
        row("B").performClick();
        click(R.id.butOkWalletCreation);
        assertEquals(asList("A"), Singleton.data.getWallet("Home").accounts);
        assertEquals(asList("B"), Singleton.data.getWallet("Work").accounts);
    }

    /** New rates and a sync refresh keep the overall total of the wallet shown, credits counted by ownership. */
    @Test
    public void ratesAndSyncKeepTheWalletsOverallTotal() {
        start();
        add("Cash", "Card");
        // Theirs holds 800 with a limit of 500 that is not the user's own, so it counts as 800 −
        // 500 = 300. Home is Cash 100 + 300 = 400.
        ActivityAddAccount a = openAdd("Theirs", "800", false, null);
        credit(a, "500", true);
        save(a);
        Wallet home = new Wallet("Home");
        home.addAccount("Cash");
        home.addAccount("Theirs");
        Singleton.data.wallets.add(home);
        back();
        click(R.id.tvWalletName);
        chip("Home").performClick();
        idleFor(600);
        assertEquals("400", text(R.id.sumAllAccounts));
        // Rate updates and sync refreshes arrive through these Sync listeners, and each must keep
        // the wallet's 400.
        Sync.fragmentAccountsListener.onRatesUpdated();
        idleFor(2000);
        assertEquals("400", text(R.id.sumAllAccounts));
        Sync.fragmentAccountsListener.onSyncRefreshed();
        idleFor(2000);
        assertEquals("400", text(R.id.sumAllAccounts));
    }

    @Test
    public void creditsCountByOwnership() {
        start();
        add("Cash");
        // Mine holds 400 with its own limit of 1000, giving "Debt 600". Theirs holds 800 with a
        // limit of 500 that is not the user's own, giving "Overpayment 300". Even holds 200 with a
        // limit of 200, where the difference is 0 and the line is hidden.
        ActivityAddAccount a = openAdd("Mine", "400", false, null);
        credit(a, "", false);
        assertFalse(((CompoundButton) a.findViewById(R.id.switchCredit)).isChecked());
        credit(a, "1000", false);
        save(a);
        a = openAdd("Theirs", "800", false, null);
        credit(a, "500", true);
        save(a);
        a = openAdd("Even", "200", false, null);
        credit(a, "200", true);
        save(a);
        assertEquals("Debt 600", text(row("Mine").textViewEqual));
        assertEquals("Overpayment 300", text(row("Theirs").textViewEqual));
        assertEquals(View.GONE, row("Even").textViewEqual.getVisibility());
        assertEquals("500", text(R.id.totalSum));
        assertEquals("800", text(R.id.sumAllAccounts));
    }

    @Test
    public void aWalletSumsItsOwnAccounts() {
        start();
        add("A", "B", "C");
        save(openAdd("E", "50", false, "EUR"));
        // Trip holds A and E, so its totalSum is A's 10000 + the converted €50.
        main.findViewById(R.id.tvWalletName).performLongClick();
        nameWallet("Trip");
        row("A").performClick();
        row("E").performClick();
        click(R.id.butOkWalletCreation);
        long euro = CurrencyRates.convert(5000, "EUR");
        assertEquals(GV.intToMoney(10000 + euro), text(R.id.totalSum));
        click(R.id.tvWalletName);
        // A chip shows its account count in brackets and its sum; Total counts 4 accounts, 30000 +
        // euro, rather than all five rows.
        assertEquals("(2) " + GV.intToMoney(10000 + euro), text(chip("Trip").tvNumber) + " " + text(chip("Trip").tvSum));
        assertEquals("(4) " + GV.intToMoney(30000 + euro), text(chip("").tvNumber) + " " + text(chip("").tvSum));

        // Back closes the chips. Deleting A then leaves Trip holding only E.
        main.onBackPressed();
        longPressMenu(row("A"), "Delete");
        confirm();
        click(R.id.tvWalletName);
        assertEquals("(1) " + GV.intToMoney(euro), text(chip("Trip").tvNumber) + " " + text(chip("Trip").tvSum));
    }
}
