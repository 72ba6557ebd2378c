/*
 * Shows a scrollable, grouped list of transactions for one account, or for all accounts under the
 * name "Total", over a month, a year or all time, filtered by tag and search text. It also lets
 * the user annotate, edit, split, confirm, execute or delete transactions. onCreate reads the
 * selection from the global GV state, and onResume, period navigation and every edit call redraw.
 * redraw asks Singleton.data for the filtered transactions, then fills TransactionListAdapter from
 * top to bottom: future rows, a tip, the month summary, a statistics card, day headers with their
 * transactions, and a bottom spacer. Day totals also feed chart bar entries, which are prefilled
 * per period before the day loop. Edits write to Singleton.data and set GV.dataChanged so other
 * screens can see the change.
 */
package com.telvitix.monetal.activityTransactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityConfigureWidget.ActivityConfigureWidget;
import com.telvitix.monetal.activityMain.expenses.FragmentExpenses;
import com.telvitix.monetal.activityTransactions.Views.DayViewModel;
import com.telvitix.monetal.activityTransactions.Views.MonthViewModel;
import com.telvitix.monetal.activityTransactions.Views.SpaceViewModel;
import com.telvitix.monetal.activityTransactions.Views.TipViewModel;
import com.telvitix.monetal.activityTransactions.Views.TransactionViewHolder;
import com.telvitix.monetal.activityTransactions.Views.TransactionsInfoViewModel;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.models.TransactionDateComparer;
import com.telvitix.monetal.sharedViews.ViewMonth;
import com.telvitix.monetal.sharedViews.ViewTagButton;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.tspoon.benchit.Benchit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ActivityTransactionList extends BaseActivity {

    TextView accountTextView;
    /**
     * Transaction the context menu was opened on, set in onCreateContextMenu;
     * onContextItemSelected, onAddNoteClick and askToCreateExternalTag all act on this object.
     */
    Transaction contextMenuTransaction;
    /**
     * True when launched with the "widgetAccess" extra; back navigation then closes the whole task
     * and finish skips the slide animation.
     */
    boolean widgetAccess;

    /**
     * Period being listed; it starts as the same object as GV.monthToShow, and
     * onClickPrevious/onClickNext change its year and month in place.
     */
    DateTime monthToShow;

    ViewTagButton butTag;
    ImageButton butPrev, butNext;

    TextView amountTextView;
    SearchView searchView;

    ListView listView;
    LinearLayout periodSwitcher;
    boolean isShowingGroup = false;

    String selectedTag;
    String incomeName;
    /**
     * An empty string means no search filter; it is passed unchanged to getTransactionsSuper.
     */
    String searchedText = "";

    /**
     * Rebuilt by updateTransactions; dates holds the days found in transactions, and redraw sorts
     * both before building rows.
     */
    ArrayList<Transaction> transactions;
    ArrayList<DateTime> dates;
    /**
     * One bar per chart slot: 12 months in year mode, the months since the first transaction in
     * all-time mode, or the days of the month otherwise; prefillChartEntriesWithZeroValues
     * recreates it on each redraw.
     */
    ArrayList<BarEntry> chartEntries = new ArrayList<>();
    /**
     * Set by addFutureTransactionsIfNeeded; the scroll listener and the tip decision both read it
     * to know whether future rows sit above the current period.
     */
    boolean adapterHasFutureTransactions = false;

    private TransactionListAdapter mAdapter;

    /**
     * Item ids for the context menu, dispatched in onContextItemSelected; they only need to be
     * distinct.
     */
    final int ADD_NOTE = 1;
    final int EDIT = 2;
    final int SPLIT = 4;
    final int DELETE = 3;
    final int ADDTODAY = 5;
    final int RESTORE_ACCOUNT = 6;


    /**
     * Adapter position the list scrolls to after redraw: the first row below the future block, or
     * the day header equal to GV.selectedDate.
     */
    private int initialScrollPosition;

    /**
     * Static so that it outlives the instance; onPause sets it, and onResume uses it together with
     * onResumeWasCalled to skip a full rebuild on a plain return to this screen.
     */
    public static boolean isLastActivity = false;

    public boolean onResumeWasCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);
        setTitle(getString(R.string.transactions));

        initBottomNavigationPanel();

        // Cleared on entry so that only edits made from this screen mark the data as changed.
        GV.dataChanged = false;

        widgetAccess = getIntent().getBooleanExtra("widgetAccess", false);
        // A widget launch turns the password lock off for this session through the global flag.
        if (widgetAccess) GV.passwordLock = false;

        // A pending widget id means the screen was opened from a home-screen widget. The id is
        // resolved to its bound account, or, if no account is bound, the user is sent to widget
        // configuration and onCreate stops here.
        if (GV.widgetId != -1) {
            Income account = Singleton.getInstance(this).data.getAccountbyWidgetId(GV.widgetId);

            if (account == null) {
                goToWidgetConfiguration();
                return;
            }

            GV.incomeName = account.name;
            // The id is consumed so that a later normal launch does not resolve the widget again.
            GV.widgetId = -1;
        }

        incomeName = GV.incomeName;

        // No account selected means all accounts, stored as the literal "Total", which the later
        // comparisons in this class check for.
        if (incomeName == null) {
            incomeName = "Total";
            GV.incomeName = "Total";
        }

        selectedTag = GV.selectedTagName;
        isShowingGroup = GV.isShowingGroup;

        accountTextView = findViewById(R.id.accountTextView);
        if (incomeName.equals("Total")) accountTextView.setText(getString(R.string.allAccounts));
        else accountTextView.setText(incomeName);

        accountTextView = findViewById(R.id.accountTextView);
        amountTextView = findViewById(R.id.amountTextView);

        listView = findViewById(R.id.listView);
        mAdapter = new TransactionListAdapter(this);
        listView.setAdapter(mAdapter);

        registerForContextMenu(listView);

        if (GV.screenshotMode) {
            listView.setVerticalScrollBarEnabled(false);
        }

        butTag = findViewById(R.id.butTag);
        // The tag button only displays the selected tag here and does nothing when tapped.
        butTag.setOnClickListener(null);

        monthToShow = GV.monthToShow;

        // All-time totals have no later period, so the next arrow is hidden; butNext is assigned
        // by initBottomNavigationPanel above, so that call must come first.
        if (GV.showingTotalForEveryYear) {
            butNext.setVisibility(View.GONE);
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The debt-history view lists no periods, so the period switcher is hidden.
            if (b.getBoolean("isShowingDebtHistory")) {
                periodSwitcher = findViewById(R.id.periodSwitcher);
                periodSwitcher.setVisibility(View.GONE);
            }
        }

        addScrollListenerIfFutureTransactionsNotDiscovered();
    }

    /**
     * Runs only while the future-transactions skill is unlearned. When the first visible item is 0
     * and future rows exist above the month, the skill is marked learned and the tip row is
     * dismissed; redraw then stops adding the tip.
     */
    private void addScrollListenerIfFutureTransactionsNotDiscovered() {
        if (!Singleton.data.guru.getSkill(SkillName.findFutureTrasactions).learned) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    if (mAdapter.getCount() <= 0) return;

                    if (i == 0)
                        if (adapterHasFutureTransactions) {
                            Singleton.data.guru.getSkill(SkillName.findFutureTrasactions).learned = true;

                            if (mAdapter.tipHolder != null) {
                                mAdapter.tipHolder.dismiss();
                            }
                        }
                }
            });
        }
    }

    /**
     * The widget id is passed to the configuration screen before GV.widgetId is reset;
     * FLAG_ACTIVITY_NEW_TASK is added because this path can start from a widget launch. This
     * activity then finishes.
     */
    private void goToWidgetConfiguration() {
        Intent intent = new Intent(this, ActivityConfigureWidget.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("widgetToconfig", GV.widgetId);
        GV.widgetId = -1;
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        // When this instance has already resumed once and onPause set the static flag, only the
        // flag is cleared, so the list keeps its rows and scroll position; otherwise the full
        // refresh below runs.
        if (isLastActivity && onResumeWasCalled) {
            isLastActivity = false;
            super.onResume();
            return;
        }

        super.onResume();

        onResumeWasCalled = true;

        // Clears the edit and split handoff, so the add-transaction screen opened from elsewhere
        // does not pick up a transaction chosen here earlier.
        GV.transactionToEdit = null;
        GV.transactionToSplit = false;

        if (GV.monthToShow == null) {
            GV.monthToShow = DateTime.today();
        }
        if (monthToShow == null) {
            monthToShow = GV.monthToShow;
        }

        // redraw must run before the scroll below because it computes initialScrollPosition.
        redraw();

        amountTextView.setVisibility(View.GONE);

        // With a tag selected, the tag button is shown (hidden for "#Repeated"). Without a tag,
        // the account balance is shown, but only when getAccount finds an account by incomeName.
        if (GV.selectedTagName != null) {
            butTag.setTag(Singleton.data.getTag(GV.selectedTagName));
            butTag.showGroupLabel(false);
            butTag.setVisibility(View.VISIBLE);
            if (selectedTag != null && selectedTag.equals("#Repeated")) {
                butTag.setVisibility(View.GONE);
            }
        } else {
            butTag.setVisibility(View.GONE);

            Income selectedAccount = Singleton.data.getAccount(incomeName);
            if (selectedAccount != null) {
                String accBalanceText = GV.intToMoney(selectedAccount.sum, selectedAccount.currency);
                amountTextView.setText(accBalanceText);
                amountTextView.setVisibility(View.VISIBLE);
            }
        }

        // The negative offset moves the target row up by the device panel height; any exception
        // from the list is ignored.
        try {
            listView.setSelectionFromTop(initialScrollPosition, -ViewMonth.devicePanelHeight());
        } catch (Exception ignored) {
        }

        Analytics.logScreen(Analytics.Screen.transactions);

        // Turns the scrollbar off after every full resume, not only in screenshot mode.
        listView.setVerticalScrollBarEnabled(false);
    }

    public void initBottomNavigationPanel() {
        butNext = findViewById(R.id.butNext);
        butNext.setImageDrawable(MyStyle.getColoredImage(this, R.drawable.arrownext, R.attr.colorTextPrimary));

        butPrev = findViewById(R.id.butPrev);
        butPrev.setImageDrawable(MyStyle.getColoredImage(this, R.drawable.arrowprev, R.attr.colorTextPrimary));
    }

    /**
     * The scroll is posted so that it runs after the list has laid out the rows that redraw just
     * added.
     */
    public void deviceVisibilityChanged() {
        redraw();
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(initialScrollPosition);
            }
        });
    }

    /**
     * A transaction dated today gets a single Confirm button. Any other date gets two: the
     * positive button moves the transaction to today, the negative one keeps its own date. Reject,
     * the neutral button, deletes it.
     */
    void showConfirmTransactionDialog(final Transaction t) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (t.date.equals(DateTime.today())) {
            builder.setPositiveButton(R.string.confirm, (dialog, which) ->
                    confirmTransaction(t, dialog, false)
            );
        } else {
            String todayText = getString(R.string.confirm) + " " + getString(R.string.today);
            String transactionDateText = getString(R.string.confirm) + " " + t.date.toStringWP();
            builder.setPositiveButton(todayText, (dialog, which) ->
                    confirmTransaction(t, dialog, true)
            ).setNegativeButton(transactionDateText, (dialog, which) ->
                    confirmTransaction(t, dialog, false)
            );
        }
        builder.setMessage(R.string.confirmTransaction)
                .setNeutralButton(R.string.reject, (dialog, which) ->
                        rejectTransaction(t, dialog)
                );
        builder.show();
    }

    /**
     * Removes the pending transaction with deleteTransaction, then rebuilds the list before
     * closing the dialog.
     */
    private void rejectTransaction(Transaction t, DialogInterface dialog) {
        Analytics.reportEvent(Analytics.Event.rejectTransaction.name());

        Singleton.data.deleteTransaction(t);
        redraw();
        dialog.cancel();
    }

    /**
     * Clearing repeatMode turns the pending entry into an ordinary transaction. If tagName names
     * no tag but does name an account, the entry becomes a transfer to that account before
     * applyTransaction books it.
     */
    private void confirmTransaction(Transaction t, DialogInterface dialog, Boolean setToday) {
        Analytics.reportEvent(Analytics.Event.confirmTransaction.name());

        if (setToday) t.date = new DateTime();
        t.repeatMode = "";

        if (!Singleton.data.tagExist(t.tagName))
            if (Singleton.data.accountExist(t.tagName))
                t.toIncome = t.tagName;

        Singleton.data.applyTransaction(t);
        redraw();
        dialog.cancel();
    }

    /**
     * Returns "" when the account is not found or already uses the global currency. Otherwise it
     * adds up the given day's transactions: those in the account currency by absSum, the rest by
     * absAmount in the global currency, which is then converted. For example, 500 plus 1000
     * converted to 800 gives "~" followed by 1300 formatted and the account's currency symbol. It
     * reads the list from the last updateTransactions.
     */
    String getSumPerDayInAccountCurrency(DateTime date) {
        String globalCurrency = Singleton.data.settings.currency;
        Income account = Singleton.data.getAccount(incomeName);

        if (account == null || account.currency.equals(Singleton.data.settings.currency)) {
            return "";
        }

        long sumInAccountCurrency = 0;
        long sumInGlobalCurrency = 0;

        for (Transaction t : transactions) {
            if (t.date.equals(date)) {
                if (t.currency.equals(account.currency))
                    sumInAccountCurrency += t.absSum(incomeName);
                else sumInGlobalCurrency += t.absAmount(incomeName);
            }
        }

        long result = sumInAccountCurrency + CurrencyRates.convert(sumInGlobalCurrency, globalCurrency, account.currency);
        return "~" + GV.intToMoney(Math.abs(result)) + CurrencyRates.getCurrencySymbol(account.currency);
    }

    /**
     * Shows the sum in the secondary text color instead of the primary one.
     */
    void setExternalTransactionModeForHolder(TransactionViewHolder holder) {
        holder.textViewSum.setTextColor(MyStyle.getColor(this, R.attr.colorTextSecondary));
    }

    /**
     * Queries by period, account, tag, group flag and search text; the dates list is derived from
     * exactly this result.
     */
    public void updateTransactions() {
        transactions = Singleton.data.getTransactionsSuper(monthToShow, incomeName, selectedTag, isShowingGroup, searchedText);
        dates = Singleton.data.getDates(transactions);
    }

    /**
     * Rebuilds every adapter row from scratch and resets initialScrollPosition, so each call
     * rereads Singleton.data and the current filters.
     */
    private void redraw() {
        initialScrollPosition = 0;
        updateTransactions();

        // Both lists are sorted, and the day loop walks them from the end, so the last day in sort
        // order is listed first.
        Collections.sort(dates);
        transactions.sort(new TransactionDateComparer());

        MonthViewModel monthViewModel = new MonthViewModel();
        mAdapter.clearItems();

        // The future block goes first. Its row count becomes the default scroll target, so the
        // list can open just below the future rows.
        addFutureTransactionsIfNeeded();
        initialScrollPosition = mAdapter.getCount();

        boolean showFutureTransactionsTip =
                !Singleton.data.guru.getSkill(SkillName.findFutureTrasactions).learned &&
                        adapterHasFutureTransactions;

        if (showFutureTransactionsTip) {
            mAdapter.addItem(new TipViewModel(getString(R.string.tip_scrollToFutureTransactions)));
        }

        // "#Repeated" lists templates rather than a period, so it gets no month summary header.
        if (selectedTag == null || !selectedTag.equals("#Repeated")) {
            mAdapter.addItem(monthViewModel);
        }

        TransactionsInfoViewModel infoViewModel = new TransactionsInfoViewModel();
        // Must run before needToShowTransactionInfoLook, which requires at least 6 chart entries.
        // Month and year modes always have 6 or more; all-time mode has 6 or more only after 6
        // months of history.
        prefillChartEntriesWithZeroValues();

        if (needToShowTransactionInfoLook()) {
            mAdapter.addItem(infoViewModel);
        }

        listView.setSelection(mAdapter.getCount() - 1);

        Benchit.begin("redrawTransactions");
        long monthIn = 0;
        long monthOut = 0;
        // tI records the lowest index matched so far, and each day's scan starts there, so
        // transactions above it are not rescanned for later days.
        int tI = transactions.size() - 1;
        int dI = dates.size() - 1;

        long transactionMinSum = Long.MAX_VALUE;
        long transactionMaxSum = Long.MIN_VALUE;

        while (dI >= 0) {
            DateTime currentDate = dates.get(dI).getCopy();
            long dayIn = 0;
            long dayOut = 0;

            DayViewModel dayViewModel = new DayViewModel();
            dayViewModel.day = currentDate.sameMonthWith(monthToShow) ? currentDate.dayAndDayOFWeek(this) : currentDate.toStringWP();
            dayViewModel.date = currentDate;

            mAdapter.addItem(dayViewModel);

            // A date chosen elsewhere through GV.selectedDate replaces the default scroll target
            // with its day header.
            if (GV.selectedDate != null) {
                if (GV.selectedDate.equals(currentDate)) {
                    initialScrollPosition = mAdapter.getCount() - 1;
                }
            }

            for (int i = tI; i >= 0; i--) {
                Transaction transaction = transactions.get(i);
                if (transaction.date.equals(currentDate)) {
                    mAdapter.addItem(transaction);

                    // Forgiven debts and transfers into this account are left out of the first
                    // block; other payments count as out and incomes as in. A transfer into the
                    // current account is then counted in the opposite direction: a payment of 100
                    // with toIncome equal to incomeName adds 100 to dayIn.
                    if (!transaction.forgivenDebt)
                        if (!transaction.toIncome.isEmpty() && transaction.toIncome.equals(incomeName)) {
                            // do nothing
                        } else {
                            if (transaction.type == TransactionType.payment) {
                                dayOut += transaction.getAmount();
                            }

                            if (transaction.type == TransactionType.income) {
                                dayIn += transaction.getAmount();
                            }
                        }

                    if (transaction.toIncome.equals(incomeName)) {
                        if (transaction.type == TransactionType.income) {
                            dayOut += transaction.getAmount();
                        }
                        if (transaction.type == TransactionType.payment) {
                            dayIn += transaction.getAmount();
                        }
                    }

                    // Records the smallest matching index as the start point for the next day.
                    tI = i;
                }

                // Min and max cover every transaction the scan visits, not only those on the
                // current day.
                if (transaction.getAmount() < transactionMinSum) {
                    transactionMinSum = transaction.getAmount();
                }

                if (transaction.getAmount() > transactionMaxSum) {
                    transactionMaxSum = transaction.getAmount();
                }
            }

            // For example, dayIn 300 and dayOut 1000 give -700, shown without a plus sign; only
            // positive sums get "+".
            long daySum = dayIn - dayOut;
            String plus = daySum > 0 ? "+" : "";
            dayViewModel.sum = plus + GV.intToMoney(daySum);

            monthIn += dayIn;
            monthOut += dayOut;

            // Bars show total turnover for the day, in plus out, not the net sum.
            logAmountToChartBarEntries(currentDate, Math.abs(dayOut) + Math.abs(dayIn));
            dI--;
        }

        Benchit.end("redrawTransactions").log();

        monthViewModel.income = "+" + GV.intToMoney(monthIn);
        monthViewModel.expense = "-" + GV.intToMoney(monthOut);

        long summ = monthIn - monthOut;
        String plus = summ > 0 ? "+" : "";
        monthViewModel.sum = plus + GV.intToMoney(summ);
        monthViewModel.date = monthToShow.getName(this);

        int totalNumberOfDays = getTotalDaysInPeriod();

        // Averages use integer division. With summ -9000, 3 transactions, 2 active days and a
        // 30-day month, they come out as 3000 per transaction, 4500 per active day, 300 per day
        // and 9000 per 30 days. needToShowTransactionInfoLook already ensures that the list of
        // transactions is not empty.
        if (needToShowTransactionInfoLook() && totalNumberOfDays > 0 && !dates.isEmpty()) {
            String averageAmount = GV.intToMoney(Math.abs(summ / transactions.size()));
            String averagePerDay = GV.intToMoney(Math.abs(summ / dates.size()));
            String averagePerAllDays = GV.intToMoney(Math.abs(summ / totalNumberOfDays));
            String averageMonthAmount = GV.intToMoney(Math.abs(summ / totalNumberOfDays * 30));

            infoViewModel.averageAmount = averageAmount;
            infoViewModel.averagePerDay = averagePerDay;
            infoViewModel.averageMonthAmount = averageMonthAmount;
            infoViewModel.averagePerAllDays = averagePerAllDays;
            infoViewModel.days = String.valueOf(dates.size());
            infoViewModel.totalNumberOfDays = String.valueOf(totalNumberOfDays);

            infoViewModel.maxAmount = GV.intToMoney(transactionMaxSum);
            infoViewModel.minAmount = GV.intToMoney(transactionMinSum);
            infoViewModel.count = String.valueOf(transactions.size());
            // The chart is attached only when the largest amount is positive.
            infoViewModel.chartData = transactionMaxSum > 0 ? getChartDataSet() : null;
        }

        // The bottom spacer carries the empty-list message. It uses the sync hint when sync is
        // enabled but no device is visible.
        SpaceViewModel spaceAtBottom = new SpaceViewModel("", "", 20);
        if (dates.isEmpty()) {
            boolean syncEnabled = Singleton.data.settings.sync.isEnabledButNoVisibleDevices();
            spaceAtBottom.text = getResources().getString(syncEnabled ? R.string.noTransactionsEnableDevice : R.string.noTransactions);
        }
        mAdapter.addItem(spaceAtBottom);
    }

    /**
     * In year mode, date.month is used directly as the index into the 12 prefilled entries. In
     * all-time mode, the index counts months from the first stored transaction: first at year 2021
     * month 3, date at 2022 month 1 gives 12 - 3 + 1 = 10. In month mode, the index is day - 1,
     * and the value replaces the old one because redraw already sums each day once.
     */
    private void logAmountToChartBarEntries(DateTime date, long value) {
        if (GV.showingYear) {
            BarEntry monthlyEntry = chartEntries.get(date.month);
            monthlyEntry.setY(monthlyEntry.getY() + value);
            monthlyEntry.setData(date);
        } else if (GV.showingTotalForEveryYear) {
            DateTime firstDateInStats = Singleton.data.transactions.get(0).date;
            int idx = (date.year - firstDateInStats.year) * 12 - firstDateInStats.month + date.month;
            BarEntry monthlyEntry = chartEntries.get(idx);
            monthlyEntry.setY(monthlyEntry.getY() + value);
            monthlyEntry.setData(date);
        } else {
            int idx = date.day - 1;
            BarEntry dailyEntry = chartEntries.get(idx);
            dailyEntry.setY(value); // in case of show single month we only need only one transaction per day as entrie
            dailyEntry.setData(date);
        }
    }

    /**
     * Creates one zero bar per slot so that logAmountToChartBarEntries can index into any slot and
     * empty periods still draw as gaps.
     */
    private void prefillChartEntriesWithZeroValues() {
        chartEntries = new ArrayList<>();

        if (GV.showingYear) {
            for (int i = 0; i < 12; i++) {
                chartEntries.add(new BarEntry(i, 0));
            }
        } else if (GV.showingTotalForEveryYear) {
            for (int i = 0; i < Singleton.data.getMonthCountSinceFirstTransaction(); i++) {
                chartEntries.add(new BarEntry(i, 0));
            }
        } else {
            int daysInCurrentPeriod = monthToShow.daysInMonth();
            for (int i = 0; i < daysInCurrentPeriod; i++) {
                chartEntries.add(new BarEntry(i, 0));
            }
        }
    }

    /**
     * Wraps the entries in a single dataset styled from theme attributes, with value labels turned
     * off.
     */
    private BarData getChartDataSet() {
        BarDataSet set = new BarDataSet(chartEntries, "chartEntries");
        set.setColor(MyStyle.getColor(this, R.attr.colorOpacity));
        set.setHighLightColor(MyStyle.getColor(this, R.attr.colorTextSecondary));
        set.setHighLightAlpha(200);
        set.setDrawValues(false);
        return new BarData(set);
    }

    /**
     * Future rows are built only when the current month is shown. Transactions dated after next
     * year are gathered under one "in future" header. The remaining future dates follow, latest
     * first, each with its transactions, and a spacer ends the block.
     */
    private void addFutureTransactionsIfNeeded() {
        if (!monthToShow.sameMonthWith(DateTime.today())) {
            adapterHasFutureTransactions = false;
            return;
        }

        ArrayList<Transaction> futureTransactions = Singleton.data.getFutureTransactions(selectedTag, GV.incomeName);
        ArrayList<DateTime> futureDates = Singleton.data.getDates(futureTransactions);
        Collections.sort(futureDates);

        if (futureTransactions.isEmpty()) {
            adapterHasFutureTransactions = false; // no tip once the last planned one is gone
            return;
        }

        SpaceViewModel viewModel = new SpaceViewModel("", getString(R.string.inFuture), 1);
        mAdapter.addItem(viewModel);

        boolean spacerAdded = false;

        // futureDates is sorted ascending, so its last element is the farthest date.
        if (futureDates.get(futureDates.size() - 1).year > DateTime.today().year + 1) {
            DayViewModel dayViewModel = new DayViewModel();
            dayViewModel.day = getString(R.string.inFuture);
            dayViewModel.date = futureDates.get(futureDates.size() - 1);
            dayViewModel.spaced = false;

            mAdapter.addItem(dayViewModel);
            spacerAdded = true;

            for (int i = 0; i < futureTransactions.size(); i++) {
                Transaction t = futureTransactions.get(i);
                if (t.date.year > DateTime.today().year + 1) mAdapter.addItem(t);
            }
        }

        for (int i = futureDates.size() - 1; i >= 0; i--) {
            if (futureDates.get(i).year <= DateTime.today().year + 1) {

                DayViewModel dayViewModel = new DayViewModel();

                // The first header after the "in future" label is drawn without extra spacing.
                if (!spacerAdded) {
                    dayViewModel.spaced = false;
                    spacerAdded = true;
                }

                // A date one day ahead reads "tomorrow"; other dates show the day and the month
                // name.
                if (futureDates.get(i).diff() == 1) {
                    dayViewModel.day = getString(R.string.tomorrow);
                } else {
                    String dateText = new SimpleDateFormat("d MMMM ").
                            format(new Date(futureDates.get(i).year, futureDates.get(i).month, futureDates.get(i).day));
                    dayViewModel.day = dateText;
                }
                dayViewModel.date = futureDates.get(i);

                // The year is added only for dates outside the current year.
                if (futureDates.get(i).year != DateTime.today().year) {
                    dayViewModel.day += String.valueOf(futureDates.get(i).year);
                }

                mAdapter.addItem(dayViewModel);

                for (int ii = 0; ii < futureTransactions.size(); ii++) {
                    Transaction t = futureTransactions.get(ii);
                    if (t.date.equals(futureDates.get(i))) mAdapter.addItem(t);
                }
            }
        }
        mAdapter.addItem(new SpaceViewModel("", "", 1));
        adapterHasFutureTransactions = true;
    }

    /**
     * The statistics card needs a normal spending tag, at least one transaction and a chart of at
     * least 6 bars.
     */
    protected boolean needToShowTransactionInfoLook() {
        return selectedTag != null && !transactions.isEmpty() &&
                selectedTagIsNormalSpendingTag() &&
                chartEntries.size() >= 6;
    }

    /**
     * Counts the days in the month, or in the year in year mode. In all-time mode it counts from
     * the first listed transaction through today inclusive: diff() of -99 gives 100. Math.abs
     * keeps the result non-negative.
     */
    int getTotalDaysInPeriod() {
        int daysInCurrentPeriod = monthToShow.daysInMonth();

        if (GV.showingYear) {
            daysInCurrentPeriod = monthToShow.daysInYear();
        }

        if (GV.showingTotalForEveryYear) {
            if (!transactions.isEmpty()) {
                DateTime firstDateInStats = transactions.get(0).date;
                daysInCurrentPeriod = (int) -firstDateInStats.diff() + 1;
            }
        }

        return Math.abs(daysInCurrentPeriod);
    }

    /**
     * Rejects null, unknown tags, "#Repeated", "$Debt" itself and any direct child of "$Debt".
     */
    boolean selectedTagIsNormalSpendingTag() {
        if (selectedTag == null)
            return false;
        if (!Singleton.data.tagExist(selectedTag))
            return false;
        if (selectedTag.equals("#Repeated"))
            return false;
        if (selectedTag.equals("$Debt"))
            return false;

        Tag t = Singleton.data.getTag(selectedTag);
        return !t.parent.equals("$Debt");
    }

    /**
     * Only transaction rows get a menu. A transaction with a deviceName came from another device:
     * it cannot be edited, and instead the user is offered to create its missing tag or shown a
     * notice. Otherwise the menu has note and delete always; edit unless repeatMode is "?"; split
     * only for a one-off, non-transfer, non-debt, non-future transaction; execute-today for future
     * dates; and create-account when the account is missing and is not "$Debt".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int viewType = mAdapter.getItemViewType(info.position);
        if (viewType != TransactionListAdapter.TYPE_TRANSACTION) return;

        contextMenuTransaction = (Transaction) mAdapter.getItem(info.position);

        if (contextMenuTransaction.deviceName.length() != 0) {
            if (!Singleton.data.tagExist(contextMenuTransaction.tagName)) {
                askToCreateExternalTag();
            } else {
                Toast.makeText(getApplicationContext(), R.string.youCantEditExternalTransactions, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        menu.add(Menu.NONE, ADD_NOTE, Menu.NONE, getString(R.string.addNote));

        if (!contextMenuTransaction.repeatMode.equals("?")) {
            menu.add(Menu.NONE, EDIT, Menu.NONE, getString(R.string.edit));
        }

        Tag selectedTag = Singleton.data.getTag(contextMenuTransaction.tagName);

        boolean isDebtTransaction = selectedTag != null && selectedTag.parent.equals("$Debt");

        if (contextMenuTransaction.repeatMode.equals("") &&
                contextMenuTransaction.toIncome.length() == 0 &&
                !isDebtTransaction && !contextMenuTransaction.isFutured() && !contextMenuTransaction.date.isInFuture()) {
            menu.add(Menu.NONE, SPLIT, Menu.NONE, R.string.split);
        }

        if (contextMenuTransaction.date.isInFuture()) {
            menu.add(Menu.NONE, ADDTODAY, Menu.NONE, getString(R.string.executeToday));
        }

        if (Singleton.data.getAccount(contextMenuTransaction.income) == null && !contextMenuTransaction.income.equals("$Debt")) {
            menu.add(Menu.NONE, RESTORE_ACCOUNT, Menu.NONE, getString(R.string.createAccount));
        }

        menu.add(Menu.NONE, DELETE, Menu.NONE, getString(R.string.delete));
    }

    /**
     * Adds a tag named after the transaction's tagName, with the debt color and the transaction's
     * type, so the transaction gets a tag that exists.
     */
    private void askToCreateExternalTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.youCantEditExternalTransactions);
        builder.setPositiveButton(getString(R.string.createTag) + " " + contextMenuTransaction.tagName, (dialog, which) -> {
                    Tag tag = new Tag(contextMenuTransaction.tagName,
                            MyStyle.getDebtColor(),
                            contextMenuTransaction.type);
                    Singleton.data.tags.add(tag);
                    redraw();
                }

        );
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Every handled item ends by setting GV.dataChanged, unknown ids included.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ADD_NOTE:
                onAddNoteClick();
                break;

            case EDIT:
                Analytics.reportEvent(Analytics.Event.tapEditTransaction.name());

                GV.transactionToEdit = contextMenuTransaction;
                startActivity(new Intent(this, ActivityAddTransaction.class));
                break;

            // A one-off transaction is deleted together with its effect on account balances; a
            // repeating template is only removed.
            case DELETE:
                Analytics.reportEvent(Analytics.Event.deleteTransaction.name());

                if (contextMenuTransaction.repeatMode.length() == 0) {
                    Singleton.data.deleteTransactionEffectAccounts(contextMenuTransaction);
                } else {
                    Singleton.data.deleteTransaction(contextMenuTransaction);
                }
                redraw();
                break;

            // Split reuses the add-transaction screen, with GV.transactionToSplit telling it to
            // split instead of edit.
            case SPLIT:
                Analytics.reportEvent(Analytics.Event.tapSplitTransaction.name());
                GV.transactionToEdit = contextMenuTransaction;
                GV.transactionToSplit = true;
                startActivity(new Intent(this, ActivityAddTransaction.class));
                break;

            // For a repeating template other than "?", a one-off copy dated today is added and the
            // template keeps its schedule. Otherwise the transaction is moved to today when its
            // date compares as not earlier than today.
            case ADDTODAY:
                if (contextMenuTransaction.repeatMode.length() > 0 &&
                        !contextMenuTransaction.repeatMode.equals("?")) {
                    Transaction t = Singleton.data.copyTransaction(contextMenuTransaction);
                    t.date = new DateTime();
                    t.repeatMode = "";
                    Singleton.data.addTransactionSafe(t);
                    Singleton.data.sortTransactions();
                    redraw();
                } else if (contextMenuTransaction.date.compareTo(DateTime.today()) != -1) {
                    contextMenuTransaction.date = new DateTime();
                    redraw();
                }
                break;

            // Recreates the missing account with a zero balance at the front of the list; no
            // redraw follows.
            case RESTORE_ACCOUNT:
                Income in = new Income(contextMenuTransaction.income, (long) 0, contextMenuTransaction.currency);
                Singleton.data.incomes.add(0, in);
                break;
        }

        GV.dataChanged = true;
        return true;
    }

    /**
     * Opens a single-line note editor prefilled with the current description; Ok replaces the
     * description and redraws.
     */
    private void onAddNoteClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
            contextMenuTransaction.description = input.getText().toString();
            redraw();
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.note));

        // When the field gains focus, the dialog window's focus flags are cleared and the soft
        // keyboard is forced visible.
        input.setOnFocusChangeListener((view, b) -> {
            if (b) {
                // let the dialog show the soft keyboard for the text field
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        input.setText(contextMenuTransaction.description);
        dialog.setView(input, GV.toDIP(20), 0, GV.toDIP(20), 0);

        dialog.show();

        Analytics.reportEvent(Analytics.Event.addNoteFromTransactions.name());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);

        // Collapsing the search view clears the filter and redraws the full list.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchedText = "";
                redraw();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        menu.findItem(R.id.action_search)
                .setIcon(MyStyle.getColoredImage(this, R.drawable.icon_search, R.attr.colorTextSecondary));
        menu.findItem(R.id.action_share_transactions)
                .setIcon(MyStyle.getColoredImage(this, R.drawable.icon_share, R.attr.colorTextSecondary));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transaction_list, menu);
        MyStyle.overlayMenuIconsColorToMatchTheme(this, menu);

        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);

        // Submitting stores the query and redraws. Clearing the field to an empty string submits
        // "" as well, which restores the unfiltered list and also marks the search skill and
        // reports the event.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String submittedText) {
                Singleton.data.guru.markSkillLearned(SkillName.searchTransactions, ActivityTransactionList.this);
                Analytics.reportEvent(Analytics.Event.searchInTransactions.name());

                searchedText = submittedText;
                redraw();
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s.equals("")) this.onQueryTextSubmit(s);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home follows the same rules as onBackPressed: a widget launch closes the task, and
            // the tag level is popped unless the screen came from a widget with changed data.
            case android.R.id.home:
                if (widgetAccess)
                    finishAffinity();
                if (!widgetAccess || !GV.dataChanged) {
                    if (GV.subTag != null) // return to previous tag level
                        GV.subTag = null;
                    else
                        GV.selectedTagName = null;
                }
                super.onBackPressed();
                return true;


            case R.id.action_share_transactions:
                Analytics.reportEvent(Analytics.Event.shareTransactions.name());
                Singleton.data.guru.markSkillLearned(SkillName.shareTransactions, this);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getTransactionsTextForSharing());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Send to ..."));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds plain text with the period name, the tag line when a tag is selected, and then each
     * day that is not in the future. A date line is written only before the day's first listed
     * transaction, so days without one are left out. Transfers, forgiven debts and repeating
     * templates are skipped.
     */
    private String getTransactionsTextForSharing() {
        StringBuilder s = new StringBuilder();

        boolean allRows = selectedTag == null;

        s.append(monthToShow.getName(this)).append("\n");

        if (!allRows) s.append(selectedTag).append(":\n");

        for (DateTime date : dates) {
            if (date.isInFuture()) continue;
            String dateText = "\n" + date.getDayMonthYear(this) + "\n";

            for (Transaction transaction : transactions) {
                if (!transaction.date.equals(date) || transaction.isTransfer() || transaction.forgivenDebt || !transaction.repeatMode.isEmpty())
                    continue;

                if (dateText != null) {
                    s.append(dateText);
                    dateText = null;
                }
                s.append(transaction.getHumanReadableStringForReport(allRows)).append("\n");
            }
        }

        return s.toString();
    }

    @Override
    protected void onPause() {
        // Lets the next onResume of this instance skip the rebuild.
        isLastActivity = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (widgetAccess) {
            finishAffinity();
        }

        // Pops one tag level: a sub-tag is cleared first, otherwise the selected tag. This is
        // skipped only when the screen came from a widget and data changed.
        if (!widgetAccess || !GV.dataChanged) {
            if (GV.subTag != null) { // return to previous tag level
                GV.subTag = null;
            } else {
                GV.selectedTagName = null;
            }
        }

        super.onBackPressed();
    }


    /**
     * When the shown year is after the current year, the year steps back by one; otherwise the
     * month does. The shared date for FragmentExpenses is updated, and the next arrow is shown
     * again.
     */
    public void onClickPrevious(View v) {
        Analytics.reportEvent(Analytics.Event.tapPreviousPeriod.name());

        DateTime currentDate = new DateTime();
        if (monthToShow.year > currentDate.year) {
            monthToShow.year--;
        } else {
            monthToShow.decrementMonth();
        }

        FragmentExpenses.dateToShow = monthToShow;

        butNext.setVisibility(View.VISIBLE);

        redraw();
        listView.setSelectionFromTop(initialScrollPosition, -ViewMonth.devicePanelHeight());
    }

    /**
     * Does nothing in all-time mode. When the shown period compares as not earlier than today, the
     * year steps forward; otherwise the month does. The scroll afterwards uses the position
     * computed by redraw.
     */
    public void onClickNext(View v) {
        if (GV.showingTotalForEveryYear) {
            return;
        }

        Analytics.reportEvent(Analytics.Event.tapNextPeriod.name());

        if (monthToShow.compareTo(DateTime.today()) != -1) {
            monthToShow.year++;
        } else {
            monthToShow.incrementMonth();
        }

        FragmentExpenses.dateToShow = monthToShow;

        redraw();
        listView.setSelectionFromTop(initialScrollPosition, -ViewMonth.devicePanelHeight());
    }

    @Override
    public void finish() {
        super.finish();

        // The slide-out animation is applied after super.finish, and only for launches that did
        // not come from a widget.
        if (!widgetAccess) { // animate only when not opened from a widget
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
