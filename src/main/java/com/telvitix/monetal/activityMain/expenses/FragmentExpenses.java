/*
 * Shows a month, a year or the all-years total: one bar per top-level tag with a nonzero sum,
 * income and payment totals, averages, and user budgets. redraw drives the screen: it gathers the
 * period's transactions, builds and sorts tag views, updates the month panel and averages, fills
 * the shared budgetData, then runs a BudgetSolver per budget. The arrow buttons change the static
 * dateToShow and redraw. While resumed, the fragment is registered with Sync, and
 * deviceVisibilityChanged redraws it.
 */
package com.telvitix.monetal.activityMain.expenses;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telvitix.monetal.BaseFragment;
import com.telvitix.monetal.Currency;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.activityBudgetEditor.ActivityBudgetEditor;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.Budget;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewMonth;
import com.tspoon.benchit.Benchit;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentExpenses extends BaseFragment implements IncomesAndPaymentsListener {

    /**
     * Shared with the budget solvers; each constructor replaces it and each redraw refills it, so
     * it holds the data of the last redraw.
     */
    public static BudgetData budgetData;
    /**
     * Static, so the shown period survives fragment recreation; it is set to today only when null.
     */
    public static DateTime dateToShow;
    int daySelected;
    Singleton ms;
    TextView tvAverageIncome;
    TextView tvAveragePayment;
    TextView tvTransactionCount;
    TextView tvTagsCount;
    TextView tvNoTransactions;
    TextView budgetTipView;
    LinearLayout container;
    LinearLayout containerUserProperties;
    LinearLayout llInfo;
    LinearLayout llBudgets;
    FragmentActivity mActivity;
    ScrollView scrollView;
    ViewMonth monthView;

    /**
     * Set around redraw and consumed by the layout listener, which scrolls to the month panel
     * after the next layout pass.
     */
    boolean scrollToMonthPanelOnRedraw = false;
    LinearLayout llPropertiesContainer;
    Context mContext;
    RelativeLayout rootView;
    ObjectAnimator bounceAnim;


    public FragmentExpenses() {
        if (dateToShow == null) dateToShow = DateTime.today();
        budgetData = new BudgetData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a FragmentActivity; any other Activity throws ClassCastException
        // here.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_expenses, container, false);
        // Fetched once per instance; later view creations reuse it.
        if (ms == null) ms = Singleton.getInstance(rootView.getContext());

        this.container = rootView.findViewById(R.id.containerLayout);
        tvAverageIncome = rootView.findViewById(R.id.tvAvarageIncome);
        tvAveragePayment = rootView.findViewById(R.id.tvAvaragePayment);
        tvTransactionCount = rootView.findViewById(R.id.tvTransactionCount);
        budgetTipView = rootView.findViewById(R.id.budgetTipView);
        tvTagsCount = rootView.findViewById(R.id.tvTagsCount);
        containerUserProperties = rootView.findViewById(R.id.containerUserProperties);
        llBudgets = rootView.findViewById(R.id.llBudgets);
        scrollView = rootView.findViewById(R.id.scroll);
        scrollView.setVerticalScrollBarEnabled(false);
        // Runs on every layout pass; the flag limits the scroll to one per request. monthView is
        // assigned further down, before any layout pass can run.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (scrollToMonthPanelOnRedraw) {
                scrollToMonthPanelOnRedraw = false;
                scrollView.scrollTo(0, monthView.getTopBorder());
            }
        });

        initBottomNavigationPanel();
        setHasOptionsMenu(true);

        llInfo = (LinearLayout) rootView.findViewById(R.id.llInfo);
        monthView = rootView.findViewById(R.id.monthView);

        tvNoTransactions = rootView.findViewById(R.id.tvNoTransactions);
        daySelected = -1;

        llPropertiesContainer = rootView.findViewById(R.id.llPropertiesContainer);
        // A long press on either panel opens the budget editor.
        llPropertiesContainer.setOnLongClickListener(v -> {openBudgetEditor(); return true;});
        llBudgets.setOnLongClickListener(v -> {openBudgetEditor(); return true;});

        // Started once per view; onDestroyView stops it.
        bounceTextView(budgetTipView);
        return rootView;
    }

    private void openBudgetEditor() {
        startActivity(new Intent(rootView.getContext(), ActivityBudgetEditor.class));
    }

    /**
     * Next steps forward, a long press on Next jumps to the all-years total, and Previous steps
     * back and shows Next again.
     */
    public void initBottomNavigationPanel() {
        ImageButton IBnext = rootView.findViewById(R.id.butNext);
        IBnext.setImageDrawable(MyStyle.getColoredImage(mContext, R.drawable.arrownext, R.attr.colorTextPrimary));
        ImageButton IBprev = rootView.findViewById(R.id.butPrev);
        IBprev.setImageDrawable(MyStyle.getColoredImage(mContext, R.drawable.arrowprev, R.attr.colorTextPrimary));
        IBnext.setOnClickListener(v -> {

            // Nothing comes after the all-years total, so Next hides itself.
            if (GV.showingTotalForEveryYear) {
                IBnext.setVisibility(View.GONE);
                return;
            }

            Analytics.reportEvent(Analytics.Event.tapNextPeriod.name());

            // Once the shown date is not earlier than now, Next moves by whole years instead of
            // months.
            if (dateToShow.compareTo(new DateTime()) != -1) {
                dateToShow.year++;
            } else {
                dateToShow.incrementMonth();
            }

            scrollToMonthPanelOnRedraw = true;
            redraw();

            // If stepping reached the all-years total, Next is hidden and the skill is marked
            // learned.
            if (GV.showingTotalForEveryYear) {
                IBnext.setVisibility(View.GONE);
                Singleton.data.guru.markSkillLearned(SkillName.checkMonthYearTotal, getContext());
            }
        });

        IBnext.setOnLongClickListener(v -> {
            GV.showingTotalForEveryYear = true;
            dateToShow = DateTime.getTotalYear();
            redraw();
            IBnext.setVisibility(View.GONE);
            Singleton.data.guru.markSkillLearned(SkillName.checkMonthYearTotal, getContext());

            scrollToMonthPanelOnRedraw = true;
            return true;
        });

        IBprev.setOnClickListener( v -> {
            Analytics.reportEvent(Analytics.Event.tapPreviousPeriod.name());
            IBnext.setVisibility(View.VISIBLE);
            // A year beyond the current one steps back by a year; otherwise the step is one month.
            if (dateToShow.year > new DateTime().year) {
                dateToShow.year--;
            } else {
                dateToShow.decrementMonth();
            }

            redraw();
            // Setting the flag after redraw still works because the scroll happens on the next
            // layout pass, not inside redraw.
            scrollToMonthPanelOnRedraw = true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollToMonthPanelOnRedraw = true;
        // Set here and cleared in onPause, so the field points to this fragment only while it is
        // resumed.
        Sync.incomesAndPaymentsListener = this;
        redraw();
        ImageButton nextButton = rootView.findViewById(R.id.butNext);
        if (GV.showingTotalForEveryYear) nextButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Sync.incomesAndPaymentsListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The end listener would start the bounce again, so it goes before the cancel.
        bounceAnim.removeAllListeners();
        bounceAnim.cancel();
    }

    public void redraw() {

        // Clears the selected date, tag and group state in GV before the view is computed.
        GV.selectedDate = null;

        Benchit.begin("redraw");

        GV.selectedTagName = null;
        GV.isShowingGroup = false;
        if (dateToShow == null) dateToShow = DateTime.today();
        // Hidden until redrawBudgetsAndUserProperties decides whether budget bars belong to this
        // period.
        llBudgets.setVisibility(View.GONE);

        TagAmountView.periodTransactions = Singleton.data.getTransactionsSuper(dateToShow, "Total", null, false, "");
        // a period with only repeating or forgiven transactions is shown as empty
        boolean hasRegularTransactions = false;
        for (Transaction t : TagAmountView.periodTransactions)
            if (t.repeatMode.isEmpty() && !t.forgivenDebt) {
                hasRegularTransactions = true;
                break;
            }
        if (!hasRegularTransactions)
            TagAmountView.periodTransactions = new ArrayList<>();

        // Collects each distinct known tag used in the period plus its parent, so a top-level tag
        // appears even when only its children have transactions; debt tags are skipped.
        ArrayList<Tag> processedTags = new ArrayList<>();
        for (Transaction transaction : TagAmountView.periodTransactions) {
            Tag tag = Singleton.data.getTag(transaction.tagName);
            if (tag == null) continue;
            if (tag.parent.equals("$Debt"))  continue;
            if (processedTags.contains(tag)) continue;

            processedTags.add(tag);

            Tag parent = Singleton.data.getTag(tag.parent);
            if (parent == null) continue;
            if (processedTags.contains(parent)) continue;

            processedTags.add(parent);
        }

        ArrayList<TagAmountView> tagAmounts = new ArrayList<>();

        long higestSum = 0;
        long paymentSum = 0;
        long incomeSum = 0;

        // Only named top-level tags that are not of type both get a bar, and tags whose period sum
        // is 0 are dropped.
        for (Tag tag : processedTags) {

            if (tag.type == TransactionType.both) continue;
            if (!tag.parent.isEmpty()) continue;
            if (tag.name.isEmpty()) continue;

            TagAmountView tagAmountView = new TagAmountView(tag, dateToShow, mContext, true);

            if (tagAmountView.sum == 0) continue;

            tagAmounts.add(tagAmountView);

            // The first view seeds the maximum even if its sum is negative; after that only larger
            // sums replace it. It is passed to each view as the bar scale.
            if (higestSum < tagAmountView.sum || higestSum == 0)
                higestSum = tagAmountView.sum;

            if (tag.type == TransactionType.payment)
                paymentSum += tagAmountView.sum;

            if (tag.type == TransactionType.income)
                incomeSum += tagAmountView.sum;
        }

        // Sorted by TagAmountView's own ordering before they replace the old views.
        Collections.sort(tagAmounts);
        updateContainerWithNewViews(tagAmounts, higestSum);
        monthView.setSums(incomeSum, paymentSum, dateToShow);

        updateSystemProperties(incomeSum, paymentSum);

        if (TagAmountView.periodTransactions.isEmpty()) {
            llInfo.setVisibility(View.GONE);
            tvNoTransactions.setVisibility(View.VISIBLE);

            // When sync is enabled but no device is visible, a different empty-period message is
            // shown.
            if (Singleton.data.settings.sync.isEnabledButNoVisibleDevices())
                tvNoTransactions.setText(R.string.noTransactionsEnableDevice);
            else
                tvNoTransactions.setText(R.string.noTransactions);
        }
        else {
            llInfo.setVisibility(View.VISIBLE);
            tvNoTransactions.setVisibility(View.GONE);
         }

        Benchit.end("redraw").log();

        // Runs after the tag views exist because it reads their sums, and before the budgets are
        // drawn because the solvers read budgetData.
        updateBudgetDataProvider(tagAmounts, incomeSum, paymentSum);
        redrawBudgetsAndUserProperties();
    }
    // updating views in container
    private void updateContainerWithNewViews(ArrayList<TagAmountView> newTagAmounts, long higestSum) {

        // Each old child's percent is recorded by position, so the new view at the same index
        // animates from it; extra new views start from 0. Every child of container must be a
        // TagAmountView for this cast.
        ArrayList<Float> lastPercents = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            TagAmountView v = (TagAmountView) container.getChildAt(i);
            lastPercents.add(v.percent);
        }

        container.removeAllViews();
        for (int i = 0; i < newTagAmounts.size(); i++) {
            TagAmountView v = newTagAmounts.get(i);
            float lastPercent = 0;
            if (i < lastPercents.size())
                lastPercent = lastPercents.get(i);
            v.updatePercents(higestSum, lastPercent, true);
            container.addView(v);
        }

    }

    // days average, total averages
    private void updateSystemProperties(long incomeSum, long paymentSum) {

        // Year view: averages divide by 12 months, or by today.month + 1 months when
        // dateToShow.year equals today's year plus one; for example, today.month 2 gives 3.
        if (GV.showingYear) {

            int months = 12;
            if (DateTime.today().year + 1 == dateToShow.year)
                months = DateTime.today().month + 1;

            tvAverageIncome.setText(mContext.getString(R.string.averageIncomeMonth) + ": " + GV.intToMoney(incomeSum / months));
            tvAveragePayment.setText(mContext.getString(R.string.averageExpenseMonth) + ": " + GV.intToMoney(paymentSum / months));
            tvTransactionCount.setText(mContext.getString(R.string.numberOfTransaction) + ": " + TagAmountView.periodTransactions.size());
            tvTagsCount.setVisibility(View.GONE);

        } else if (GV.showingTotalForEveryYear) {

            // Divides by the month count since the first transaction; only this mode also shows
            // the tag count.
            int months = Singleton.data.getMonthCountSinceFirstTransaction();

            tvAverageIncome.setText(mContext.getString(R.string.averageIncomeMonth) + ": " + GV.intToMoney(incomeSum / months));
            tvAveragePayment.setText(mContext.getString(R.string.averageExpenseMonth) + ": " + GV.intToMoney(paymentSum / months));
            tvTransactionCount.setText(mContext.getString(R.string.numberOfTransaction) + ": " + TagAmountView.periodTransactions.size());
            tvTagsCount.setVisibility(View.VISIBLE);
            tvTagsCount.setText(mContext.getString(R.string.numberOfTags) + " " + Singleton.data.tags.size());

        } else {
            // Month view: income is averaged over every day of the month, payments over the days
            // passed, which is today's day in the current month. For example, payments of 30000 on
            // day 10 of a 30-day month give 3000 per day, while income divides by 30.
            int daysCount = dateToShow.daysInMonth();

            int daysPassed = daysCount;
            if (DateTime.today().sameMonthWith(dateToShow))
                daysPassed = DateTime.today().day;

            tvAverageIncome.setText(mContext.getString(R.string.averageIncomeDay) + ": " + GV.intToMoney(incomeSum / dateToShow.daysInMonth()));
            tvAveragePayment.setText(mContext.getString(R.string.averageExpenseDay) + ": " + GV.intToMoney(paymentSum / daysPassed));
            tvTransactionCount.setText(mContext.getString(R.string.numberOfTransaction) + ": " + TagAmountView.periodTransactions.size());
            tvTagsCount.setVisibility(View.GONE);
        }

    }

    // data for budget solver
    public void updateBudgetDataProvider(ArrayList<TagAmountView> tagAmountViews, long incomeSum, long paymentSum) {

        // Rebuilt from scratch on each redraw; each tag except type both is seeded with 0 so that
        // its name is replaced by 0 in expressions even when it has no transactions this period.
        budgetData.map.clear();
        for (Tag tag : Singleton.data.tags)
            if (tag.type != TransactionType.both)
                budgetData.map.put(tag.name, new Long(0));

        // A tag with children stores its total under "[name]" and each child under its own name,
        // while its bare name keeps the seeded 0; a childless tag stores its total under its name.
        for (TagAmountView tagAmountView : tagAmountViews) {
            if (tagAmountView.hasChilds) {
                budgetData.map.put("[" + tagAmountView.tag.name + "]", tagAmountView.sum);
                for (TagAmountView childView : tagAmountView.childViewtagAmounts)
                    budgetData.map.put(childView.tag.name, childView.sum);
            } else {
                budgetData.map.put(tagAmountView.tag.name, tagAmountView.sum);
            }
        }

        budgetData.map.put("[+]", incomeSum);
        budgetData.map.put("[-]", paymentSum);

        // Stored times 100 because the solver divides every amount by 100: a 31-day month gives
        // 3100, which becomes 31 in an expression.
        int daysCount = DateTime.today().daysInMonth() * 100;
        budgetData.map.put("maxday", (long)daysCount);

        long todayExpenses = Singleton.data.getTodayExpenses();
        budgetData.map.put("todayexpenses",todayExpenses);

        long sum = 0;
        // Accounts with creditOwner set contribute their amount by name and to the "[$]" total;
        // other accounts are stored as 0. Later puts overwrite earlier keys, so an account,
        // currency or wallet named like a tag replaces that tag's amount.
        for (Income income : Singleton.data.getActualAccounts()) {
            if (income.creditOwner) {
                long amount = income.getAmount();
                sum += amount;
                budgetData.map.put(income.name, amount);
            } else {
                budgetData.map.put(income.name, Long.valueOf(0));
            }

        }

        // Each currency code maps to the converted value of 100, which the solver again divides by
        // 100.
        for (Currency currency : CurrencyRates.currencies) {
            long currencySum = CurrencyRates.convert(100, currency.code);
            budgetData.map.put(currency.code, currencySum);
        }

        for (Wallet wallet : Singleton.data.wallets) {
            String walletName = wallet.name;
            // The wallet with an empty name is stored under the localized total label.
            if (walletName.isEmpty()) walletName = getString(R.string.total);
            budgetData.map.put(walletName, Singleton.data.getWalletBalance(wallet));
        }



        budgetData.map.put("[$]", sum);
    }

    /**
     * Rebuilds budget bars and user property lines from budgetData, so it must run after
     * updateBudgetDataProvider.
     */
    private void redrawBudgetsAndUserProperties() {

        ViewBudget.resetStaticProperties();


        TextView tvDaysLeft = (TextView) rootView.findViewById(R.id.tvDaysLeft);
        int daysInThisMonth = DateTime.today().daysInMonth();
        int daysPassed =  DateTime.today().day;
        // Share of the current month that has passed, rounded: day 10 of 31 gives 32.
        ViewBudget.percentToMonthEnd = Math.round(daysPassed * 1.0 / daysInThisMonth * 100.0);

        tvDaysLeft.setText(
                mContext.getString(
                        R.string.daysPassed,
                        String.valueOf(DateTime.today().day),
                        String.valueOf(DateTime.today().daysInMonth())
                ) +
                        ",    " + ViewBudget.percentToMonthEnd + "%");

        // Keeps the first child of llBudgets and drops the budget views from the previous redraw.
        llBudgets.removeViews(1, llBudgets.getChildCount() - 1);
        containerUserProperties.removeAllViews();

        // adding user properties

        for (Budget budget : Singleton.data.budgets) {

            // Year and all-years views show only budgets marked for years, and the month view only
            // budgets marked for months; unnamed budgets are skipped.
            if (!budget.showForYear && (GV.showingYear || GV.showingTotalForEveryYear)) continue;
            if (!budget.showForMonth && !GV.showingYear && !GV.showingTotalForEveryYear) continue;
            if (budget.name.isEmpty()) continue;

            TextView view = new TextView(mContext);
            view.setTextColor(budget.getColor(mContext));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            view.setLayoutParams(tvAveragePayment.getLayoutParams());

            // Solvers share budgetData and store each result under the budget's name, so a budget
            // can use the results of budgets earlier in the list.
            BudgetSolver budgetSolver = new BudgetSolver(budgetData, mContext);
            String result = budgetSolver.solve(budget);

            if (result != null) {

                Singleton.data.guru.markSkillLearned(SkillName.budgetsEditor, getContext());

                // A budget with a limit also gets a ViewBudget bar in llBudgets.
                if (!budget.limit.isEmpty()) {
                    llBudgets.addView(new ViewBudget(mContext, budget), llBudgets.getChildCount());
                    if (budget.simple) continue; // simple budget with a limit is shown only as a budget view
                }

                view.setText(budget.name + ": " + result);
                view.setOnClickListener(v -> Toast.makeText(mContext, budget.expression,Toast.LENGTH_SHORT).show());
                view.setOnLongClickListener(v -> {openBudgetEditor(); return true;});
            } else {
                // null means the expression failed and neither fallback applied.
                view.setText(budget.name + ": " + "ERROR");
            }

            // The names "space" and "title" are special: space becomes a near-invisible empty
            // line, and title shows its expression text instead of a result.
            if (budget.name.equals("space")) {
               view.setTextSize(0.5f);
               view.setText("");
            }

            if (budget.name.equals("title"))
                view.setText(budget.expression); // used as a text output

            if (budget.fontStyle == Budget.FontStyle.bold)
                view.setTypeface(null, Typeface.BOLD);

            if (budget.centered)
                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            containerUserProperties.addView(view);
        }

        // The tip shows only while the budget editor skill is visible but not learned, outside
        // sample and screenshot modes, and with more than 20 transactions.
        boolean showTip = Singleton.data.guru.isNotLearnedButVisible(SkillName.budgetsEditor) && !GV.sampleDataLoaded && !GV.screenshotMode && Singleton.data.transactions.size() > 20;
        budgetTipView.setVisibility(showTip ? View.VISIBLE : View.GONE);

        containerUserProperties.setVisibility(containerUserProperties.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        // Budget bars appear only for the current month, and only when at least one was added
        // after the first child.
        if (dateToShow.sameMonthWith(DateTime.today()) && llBudgets.getChildCount() > 1) {
            Singleton.data.guru.markSkillLearned(SkillName.budgets, getContext());
            llBudgets.setVisibility(View.VISIBLE);
        } else
            llBudgets.setVisibility(View.GONE);
    }

    /**
     * Bounces the tip view. Each run restarts 5 seconds after it ends, until onDestroyView cancels
     * it.
     */
    private void bounceTextView(TextView tipView) {
        // Offsets are in pixels; one bounce lasts 1200 ms.
        bounceAnim = ObjectAnimator.ofFloat(tipView, "translationY",   0,  -16, 16, -12, 8, 0);
        bounceAnim.setDuration(1200);

        bounceAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The handler uses the calling thread's looper, and each restart is posted 5
                // seconds after a run ends.
                Handler handler = new Handler();
                handler.postDelayed(bounceAnim::start, 5000);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        bounceAnim.start();
    }

    /**
     * Redraws everything, including the message shown for a period without transactions when sync
     * sees no device.
     */
    @Override
    public void deviceVisibilityChanged() {
        redraw();
    }


}
