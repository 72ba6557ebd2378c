/*
 * Builds the optional blocks of the accounts list, using the context c, and adds them to
 * accountList. The blocks are onboarding tips, a currency-rates widget, a per-account amounts
 * widget, warnings for overdue recurring transactions and an outdated backup, a help button, a
 * sorting switcher and the balance history chart. Both fields must be set before any add method
 * runs; only addSpaceView checks c for null. Some methods append, and others insert at index 0, 1
 * or 2, so the final order depends on the order in which the caller invokes them. All the methods
 * read the shared static Singleton.data.
 */
package com.telvitix.monetal.activityMain.accounts;

import static com.telvitix.monetal.GV.sampleDataLoaded;
import static com.telvitix.monetal.GV.screenshotMode;
import static com.telvitix.monetal.GV.toDIP;
import static com.telvitix.monetal.activityMain.accounts.FragmentAccounts.selectedWallet;
import static com.telvitix.monetal.activityMain.accounts.FragmentAccounts.spaceBetweenAccounts;
import static com.telvitix.monetal.activityMain.accounts.FragmentAccounts.spaceBetweenBlocks;
import static com.telvitix.monetal.models.Constants.daysBeforeRatesOutdatedWarningShown;
import static com.telvitix.monetal.models.Singleton.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvitix.monetal.BaseFragment;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityHelp.ActivityHelp;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.nitish.typewriterview.TypeWriterView;

import java.util.ArrayList;
import java.util.HashMap;

class FragmentAccountsViewManager {
    LinearLayout accountList;
    Context c;
    /**
     * The position where the last finger went down, shared by both touch listeners below to tell a
     * tap from a drag; it is reset to 0 after each release.
     */
    float lastTouchedPositionX = 0, lastTouchedPositionY = 0;
    MediaPlayer mediaPlayer;

    /**
     * Adds at most one tip per call, checked in priority order. It returns true only when the
     * check-all-transactions tip was inserted near the top; tips appended at the end return false.
     */
    boolean addTipsViewsIfNeeded() {
        Singleton.getInstance(c);
        Data d = data;

        // No tips are shown in screenshot mode, when sample data is loaded, or before any income
        // exists.
        if (screenshotMode || sampleDataLoaded || d.incomes.isEmpty()) {
            return false;
        }

        if (d.transactions.isEmpty() && d.guru.isNotLearnedButVisible(SkillName.createTransaction)) {
            addSpaceView(spaceBetweenBlocks);
            accountList.addView(tipView(c.getString(R.string.help_nowCreateTransaction)));
            return false;
        }

        if (d.guru.isNotLearnedButVisible(SkillName.browseAccountTransactions)) {
            addSpaceView(spaceBetweenBlocks);
            accountList.addView(tipView(c.getString(R.string.help_checkAccountTransactions)));
            return false;
        }

        // This tip needs more than one account, at least one transaction, and the
        // account-transactions skill already learned.
        if (d.getActualAccountsNumber() > 1 && !d.transactions.isEmpty() &&
                d.guru.getSkill(SkillName.browseAccountTransactions).learned &&
                d.guru.isNotLearnedButVisible(SkillName.browseTotalTransactions)) {
            // The space goes to index 0 and the tip to index 1, so both sit above everything
            // already in the list.
            addSpaceView(spaceBetweenBlocks, 0);
            accountList.addView(tipView(c.getString(R.string.help_checkAllTransactions)), 1);
            return true;
        }
        
        return false;
    }

    /**
     * The view is a TypeWriterView, returned as a TextView, that types its text out with an
     * animation.
     */
    TextView tipView(String text) {
        TypeWriterView annotation = new TypeWriterView(c);
        annotation.setTextColor(MyStyle.getColor(c, R.attr.colorTextPrimary));
        annotation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        annotation.setLineSpacing(0, 1.2f);
        annotation.animateText(text);
        annotation.avoidTextOverflowAtEdge(true);
        return annotation;
    }

    /**
     * Does nothing while c is null; the other overload behaves the same but appends instead of
     * inserting.
     */
    void addSpaceView(int minimumHeight, int index) {
        if (c == null) return;
        View space = new Space(c);
        space.setMinimumHeight(minimumHeight);
        accountList.addView(space, index);
    }

    void addSpaceView(int minimumHeight) {
        if (c == null) return;
        View space = new Space(c);
        space.setMinimumHeight(minimumHeight);
        accountList.addView(space);
    }

    /**
     * Totals the selected wallet's positive balances by currency and shows one row per currency,
     * largest converted amount first. For example, USD 100, USD 50 and EUR 30 become the rows USD
     * 150 and EUR 30. The widget is skipped when the only currency is the main one.
     */
    void addRatesViewIfNeeded(Data d) {
        ArrayList<Income> actualAccounts = accountsForWidgetCalculations();
        if (actualAccounts.isEmpty()) return;

        // The first loop puts 0 for each currency, so the second loop can add to the value without
        // a null check.
        HashMap<String, Long> actualBalances = new HashMap<>();
        for (Income i : actualAccounts) {
            actualBalances.put(i.currency, 0L);
        }
        for (Income i : actualAccounts) {
            actualBalances.put(i.currency, actualBalances.get(i.currency) + i.sum);
        }

        ArrayList<RateViewModel> rateViewModels = new ArrayList<>();
        for (String currency : actualBalances.keySet()) {
            rateViewModels.add(new RateViewModel(currency, actualBalances.get(currency)));
        }
        if (rateViewModels.size() == 1 && rateViewModels.get(0).currency.equals(d.settings.currency)) {
            return;
        }

        // Sorted by the value converted to the main currency, not by the raw sums, which may be in
        // different currencies.
        rateViewModels.sort((vm1, vm2) -> Long.compare(vm2.amount(), vm1.amount()));

        LinearLayout view = createWidgetContainer();

        // Each row gets its converted amount, with the top amount as the reference, only when
        // there are more than two currencies; otherwise each row gets 0.
        boolean addWeight = rateViewModels.size() > 2;

        for (RateViewModel vm : rateViewModels) {
            view.addView(new ViewAccountAmount(c, vm.title(), vm.subtitle(), GV.intToMoney(vm.sum, vm.currency),
                    addWeight ? vm.amount() : 0, rateViewModels.get(0).amount()));
        }

        // The stale-rates note appears once the diff of the update date is at or below the negated
        // warning threshold, and never in screenshot mode.
        if (d.settings.currencyUpdateDate.diff() <= -daysBeforeRatesOutdatedWarningShown && view.getChildCount() > 0 && !screenshotMode) {
            TextView annotation = new TextView(c);
            annotation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            annotation.setTextColor(MyStyle.getColor(c, R.attr.colorTextSecondary));
            annotation.setText(R.string.ratesOutdated);
            annotation.setPadding(toDIP(15), toDIP(10), 0, toDIP(10));
            view.addView(annotation);
        }

        addSpaceView(spaceBetweenBlocks);
        accountList.addView(view);
    }

    /**
     * Needs at least three positive accounts in the selected wallet. With three or four accounts
     * every row is shown; with five or more, only the rows that report hasWeightToBeAdded are
     * shown. The largest amount is the reference for every row.
     */
    void addAccountAmountsInfoIfNeeded() {
        ArrayList<Income> actualAccounts = accountsForWidgetCalculations();
        if (actualAccounts.size() < 3) return;
        actualAccounts.sort((i1, i2) -> Long.compare(i2.getAmount(), i1.getAmount()));
        long maxAccountAmount = actualAccounts.get(0).getAmount();
        LinearLayout view = createWidgetContainer();

        for (Income income : actualAccounts) {
            ViewAccountAmount accountAmount = new ViewAccountAmount(c, income.name, "", GV.intToMoney(income.sum, income.currency), income.getAmount(), maxAccountAmount);
            if (accountAmount.hasWeightToBeAdded() || actualAccounts.size() < 5) {
                view.addView(accountAmount);
            }
        }

        // If every row was filtered out, neither an empty frame nor its spacer is added.
        if (view.getChildCount() == 0) return;
        addSpaceView(spaceBetweenBlocks);
        accountList.addView(view);
    }

    /**
     * A full-width, centred, clickable banner in the account frame, with spaceBetweenBlocks below
     * it.
     */
    private TextView topWarningView(String s) {
        TextView annotation = new TextView(c);
        annotation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        annotation.setBackgroundResource(R.drawable.xml_account_frame);
        annotation.setText(s);
        annotation.setTextColor(MyStyle.getColor(c, R.attr.colorTextPrimary));
        annotation.setPadding(toDIP(4), toDIP(12), toDIP(4), toDIP(12));
        annotation.setClickable(true);
        annotation.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(toDIP(0), 0, toDIP(0), spaceBetweenBlocks);
        annotation.setLayoutParams(margins);
        return annotation;
    }

    /**
     * Shows a count of overdue transactions and returns true when the banner was added.
     */
    boolean addRecurringTransactionViewIfNeeded() {
        Singleton.getInstance(c);
        int count = data.countOverdueTransactions();
        if (count == 0) return false;
        TextView annotation = topWarningView(c.getString(R.string.confirmTransactions) + " (" + count + ")");
        annotation.setOnClickListener(view -> {
            Analytics.reportEvent(Analytics.Event.tapConfirmTransactions.name());
            Intent intent = new Intent(Singleton.context, ActivityTransactionList.class);
            // The list is opened with today's date moved 30 years ahead, the "Total" and
            // "#Repeated" values and both transaction types, all set through GV.setAttributes
            // before the activity starts.
            DateTime date = DateTime.today();
            date.year += 30;
            GV.setAttributes("Total", "#Repeated", date, TransactionType.both);
            Bundle options = ActivityOptionsCompat.makeCustomAnimation(view.getContext(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
            view.getContext().startActivity(intent, options);
        });

        // Inserted at index 1, not appended, so it sits near the top.
        accountList.addView(annotation, 1);
        return true;
    }

    void addSelectAccountsForWallet() {
        TextView annotation = new TextView(c);
        annotation.setText(R.string.selectAccountsForWallet);
        annotation.setTextColor(MyStyle.getColor(c, R.attr.colorTextPrimary));
        annotation.setGravity(Gravity.CENTER);
        annotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        annotation.setPadding(0, GV.toDIP(18), 0, GV.toDIP(12));
        accountList.addView(annotation);
    }

    View getHoldTotalToMakeNewWalletView() {
        TextView view = new TextView(c);
        view.setText(R.string.holdTotalToMakeNewWallet);
        view.setTextColor(MyStyle.getColor(c, R.attr.colorTextSecondary));
        view.setBackgroundColor(MyStyle.getColor(c, R.attr.colorBackgroundSecondary));
        view.setPadding(toDIP(20), toDIP(8), toDIP(20), 0);
        return view;
    }

    /**
     * Builds the button first, then either appends it as the learn-basics entry, with a tip before
     * it if the help skill is still unlearned, or inserts it at index 1 as a new-skill notice. If
     * neither case applies, the button is dropped.
     */
    void addGuruButtonIfNeeded() {
        if (screenshotMode || sampleDataLoaded) return;
        Button button = new Button(c);
        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);
        button.setTextColor(MyStyle.getColor(c, R.attr.colorTextPrimary));
        button.setTypeface(null, Typeface.NORMAL);
        button.setBackground(ContextCompat.getDrawable(c, R.drawable.xml_account_frame));
        button.setOnClickListener(view -> {
            Singleton.data.guru.markSkillLearned(SkillName.tapHelpProgress, c);
            Analytics.reportEvent(Analytics.Event.tapGuruProgress.name());
            Intent intent = new Intent(c, ActivityHelp.class);
            c.startActivity(intent);
        });
        // Clears the default minimum height so the fixed 42 dp height below takes effect.
        button.setMinHeight(0);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GV.toDIP(42));
        // These margins are raw pixels, unlike the height, which goes through toDIP.
        margins.setMargins(5, 0, 5, 16);
        button.setLayoutParams(margins);
        Singleton.getInstance(c);
        Data d = data;

        if (Singleton.data.guru.needToShowButtonLearnBasics()) {
            addSpaceView(spaceBetweenBlocks);
            if (!d.guru.getSkill(SkillName.tapHelpProgress).learned) {
                accountList.addView(tipView(c.getString(R.string.help_tapHelpProgress)));
                addSpaceView(spaceBetweenBlocks);
            }
            button.setText(Singleton.data.guru.basicFeaturesTitle(c));
            Drawable arrow = DrawableCompat.wrap(ContextCompat.getDrawable(c, R.drawable.baseline_keyboard_arrow_right_24));
            DrawableCompat.setTint(arrow.mutate(), MyStyle.getColor(c, R.attr.colorTextSecondary));
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
            button.setPadding(GV.toDIP(16), 0, GV.toDIP(8), 0);
            accountList.addView(button);
        } else if (d.guru.newSkillsDiscovered()) {
            button.setText(c.getString(R.string.newSkillAvailable));
            // The button goes in at index 1 and its spacer at index 2, so the spacer follows it
            // directly.
            accountList.addView(button, 1);
            addSpaceView(FragmentAccounts.spaceBetweenAccounts + toDIP(4), 2);
        }
    }

    /**
     * A tap opens the sorting context menu and marks the reorder skill learned. The menu opens
     * only when the finger lifts at exactly the coordinates where it went down, so any movement
     * counts as a drag.
     */
    void addSortingSwitcher(BaseFragment fragment) {
        addSpaceView(spaceBetweenAccounts);
        ViewSortingType sortingType = new ViewSortingType(c, selectedWallet);
        fragment.registerForContextMenu(sortingType);
        sortingType.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN -> {
                    lastTouchedPositionX = event.getX();
                    lastTouchedPositionY = event.getY();
                }
                case MotionEvent.ACTION_UP -> {
                    if (event.getX() == lastTouchedPositionX && event.getY() == lastTouchedPositionY) {
                        v.showContextMenu(lastTouchedPositionX, lastTouchedPositionY);
                        data.guru.markSkillLearned(SkillName.reorderAccounts, c);
                    }
                    lastTouchedPositionX = 0;
                    lastTouchedPositionY = 0;
                }
            }
            // Returning true consumes every event, so the view's own click handling never runs.
            return true;
        });
        accountList.addView(sortingType);
    }

    void addBackupOutdatedView(FragmentAccounts accountsFragment) {
        Singleton.getInstance(c);
        // Skipped while any transaction is overdue, which is when
        // addRecurringTransactionViewIfNeeded shows its banner at the same index.
        if (Singleton.data.countOverdueTransactions() != 0) return;
        if (!Singleton.data.needToAskForBackup()) return;
        TextView b = topWarningView("\uD83D\uDE31 " + c.getString(R.string.backupOutdated));
        b.setOnClickListener(view -> {
            Analytics.reportEvent(Analytics.Event.backupOutdatedClick.name());
            accountsFragment.showOutdatedBackupAlert(c);
        });

        accountList.addView(b, 1);
    }

    /**
     * The margins of 5 and the padding of 8 and 24 are raw pixels.
     */
    private LinearLayout createWidgetContainer() {
        LinearLayout view = new LinearLayout(c);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 5, 0);
        view.setLayoutParams(layoutParams);
        view.setPadding(8, 24, 8, 24);
        view.setBackgroundResource(R.drawable.xml_account_frame);
        return view;
    }

    /**
     * Keeps the selected wallet's actual accounts with a sum above zero. Credit accounts count
     * only when creditOwner is set, and zero or negative sums are left out.
     */
    private ArrayList<Income> accountsForWidgetCalculations() {
        ArrayList<Income> accounts = data.getActualAccounts();
        ArrayList<Income> ret = new ArrayList<>();
        for (Income a : accounts) {
            if (!FragmentAccounts.selectedWallet.hasAccount(a.name)) continue;
            if (a.isCredit() && !a.creditOwner) continue;
            if (a.sum > 0) ret.add(a);
        }
        return ret;
    }

    /**
     * The chart appears only after three skills are learned and there is enough history, and never
     * with sample data.
     */
    public void addAccountsHistoryIfNeeded(FragmentAccounts fragmentAccounts) {
        if (!Singleton.data.guru.getSkill(SkillName.createTransaction).learned
                || !Singleton.data.guru.getSkill(SkillName.browseAccountTransactions).learned
                || !Singleton.data.guru.getSkill(SkillName.tapHelpProgress).learned
                || !Singleton.data.accountsHistory.hasEnoughHistoryToShowWidget()
                || sampleDataLoaded) return;

        AccountsHistoryView view = new AccountsHistoryView(c);

        fragmentAccounts.registerForContextMenu(view.llPeriod);
        // The fragment keeps this view so its context-menu handling can reach the period selector.
        fragmentAccounts.contextMenuAccountsHistoryView = view;

        // Uses the same exact-position tap test as the sorting switcher; a tap here marks the
        // accounts-history skill learned.
        view.llPeriod.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN -> {
                    lastTouchedPositionX = event.getX();
                    lastTouchedPositionY = event.getY();
                }
                case MotionEvent.ACTION_UP -> {
                    if (event.getX() == lastTouchedPositionX && event.getY() == lastTouchedPositionY) {
                        v.showContextMenu(lastTouchedPositionX, lastTouchedPositionY);
                        data.guru.markSkillLearned(SkillName.accountsHistory, c);
                    }
                    lastTouchedPositionX = 0;
                    lastTouchedPositionY = 0;
                }
            }
            return true;
        });

        addSpaceView(spaceBetweenBlocks);
        accountList.addView(view);
    }
}
