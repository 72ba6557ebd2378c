package com.telvitix.monetal.activityMain.expenses;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Budget;
import com.telvitix.monetal.models.MyStyle;

/**
 * One budget line: what its expression gave (FragmentExpenses.budgetData, after BudgetSolver ran)
 * against its limit, as a bar with a marker at the share of the month already passed. The bar is
 * drawn in the expense colour once spending runs ahead of the month, in the error colour past the
 * limit. A "#%" budget shows the share left instead of the share spent.
 */
public class ViewBudget extends LinearLayout {

    /**
     * Share of the current month already passed, 0 to 100. Set by FragmentExpenses before the views
     * are made.
     */
    public static long percentToMonthEnd = 0;
    /**
     * Views made since the last reset; each one starts its bar a little later than the one above.
     */
    private static int viewsCount = 0;

    View barFill;
    View barRest;

    public ViewBudget(Context context, Budget budget) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_budget, this);
        TextView tvName = findViewById(R.id.tvName);
        TextView tvSum = findViewById(R.id.tvSum);
        barFill = findViewById(R.id.percentViewLeft);
        barRest = findViewById(R.id.percentViewRight);

        long spent = FragmentExpenses.budgetData.getSum(budget.name);
        long limit = budget.getLimit();
        long percentSpent;
        if (limit > 0) percentSpent = Math.round(spent * 100.0 / limit);
        else percentSpent = spent > 0 ? 100 : 0;

        String percentText = budget.countResidualPercent
                ? context.getString(R.string.budgetPercentLeft, 100 - percentSpent)
                : percentSpent + "%";
        tvName.setText(budget.name);
        tvSum.setText(GV.intToMoney(spent) + " / " + GV.intToMoney(limit) + "    " + percentText);

        int colorAttr = R.attr.colorIncome;
        if (percentSpent > percentToMonthEnd) colorAttr = R.attr.colorExpense;
        if (percentSpent > 100) colorAttr = R.attr.colorError;
        barFill.setBackgroundColor(MyStyle.getColor(context, colorAttr));

        setWeights(findViewById(R.id.monthPassed), findViewById(R.id.monthLeft), percentToMonthEnd);
        setWeights(barFill, barRest, 0);
        ValueAnimator animator = ValueAnimator.ofFloat(0, Math.max(0, Math.min(100, percentSpent)));
        animator.setDuration(600);
        animator.setStartDelay(100L * viewsCount++);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> setWeights(barFill, barRest, (float) a.getAnimatedValue()));
        animator.start();
    }

    public static void resetStaticProperties() {
        percentToMonthEnd = 0;
        viewsCount = 0;
    }

    /**
     * Splits the row between the two views: left gets percent of it, right the rest. TagAmountView's
     * bars use it too.
     */
    static void setWeights(View left, View right, float percent) {
        ((LayoutParams) left.getLayoutParams()).weight = percent;
        ((LayoutParams) right.getLayoutParams()).weight = 100f - percent;
        ((View) left.getParent()).requestLayout();
    }
}
