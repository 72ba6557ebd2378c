package com.telvitix.monetal.activityMain.expenses;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One row of the expenses tab: a tag's sum over periodTransactions and a bar scaled to the largest
 * row. A head tag also counts its child tags, which a tap unfolds as rows of their own; a long
 * press then opens the whole group's transactions. Rows sort incomes first, then by sum, largest
 * first.
 */
public class TagAmountView extends LinearLayout implements Comparable<TagAmountView> {

    public static ArrayList<Transaction> periodTransactions = new ArrayList<>();

    public Tag tag;
    public long sum;
    public float percent;
    public boolean hasChilds;
    public ArrayList<TagAmountView> childViewtagAmounts = new ArrayList<>();

    private final DateTime date;
    private long highestSum;
    private boolean expanded = false;
    TextView tvName;
    TextView tvSum;
    ImageView chevron;
    View barFill;
    View barRest;
    LinearLayout llChildTags;

    /**
     * withChildTags is true for a head tag: its child tags get rows of their own (those with a
     * nonzero sum), and their sums are added to this one.
     */
    public TagAmountView(Tag tag, DateTime date, Context context, boolean withChildTags) {
        super(context);
        this.tag = tag;
        this.date = date;
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_tag_amount, this);
        tvName = findViewById(R.id.tvName);
        tvSum = findViewById(R.id.tvSum);
        chevron = findViewById(R.id.imageViewChevronDown);
        barFill = findViewById(R.id.percentViewLeft);
        barRest = findViewById(R.id.percentViewRight);
        llChildTags = findViewById(R.id.llChildTags);

        sum = sumOfTag(tag.name, tag.type);
        if (withChildTags) {
            for (Tag child : Singleton.data.getChildTags(tag)) {
                TagAmountView childView = new TagAmountView(child, date, context, false);
                if (childView.sum == 0) continue;
                sum += childView.sum;
                childViewtagAmounts.add(childView);
            }
            Collections.sort(childViewtagAmounts);
            for (TagAmountView childView : childViewtagAmounts)
                llChildTags.addView(childView);
        }
        hasChilds = !childViewtagAmounts.isEmpty();

        tvName.setText(tag.name);
        tvSum.setText(GV.intToMoney(sum));
        tvSum.setTextColor(MyStyle.getColor(context, tag.type == TransactionType.income ? R.attr.colorIncome : R.attr.colorExpense));
        barFill.setBackgroundColor(tag.color);
        chevron.setVisibility(hasChilds ? VISIBLE : GONE);

        View row = findViewById(R.id.clickable);
        row.setOnClickListener(v -> {
            if (hasChilds) toggleChildTags();
            else openTransactions(false);
        });
        if (hasChilds) row.setOnLongClickListener(v -> {openTransactions(true); return true;});
    }

    /**
     * A transaction of the tag's own type adds, one of the other type (a refund, say) subtracts.
     * Repeating copies count 0 through getAmount.
     */
    private static long sumOfTag(String tagName, TransactionType type) {
        long result = 0;
        for (Transaction t : periodTransactions) {
            if (!t.tagName.equals(tagName)) continue;
            result += t.type == type ? t.getAmount() : -t.getAmount();
        }
        return result;
    }

    /**
     * percent is the sum as a share of highestSum, from 0 to 100. With animate the bar grows from
     * lastPercent to it; child rows take the same scale without animation until they are shown.
     */
    public void updatePercents(long highestSum, float lastPercent, boolean animate) {
        this.highestSum = highestSum;
        percent = highestSum > 0 ? Math.max(0f, Math.min(100f, sum * 100f / highestSum)) : 0f;
        for (TagAmountView childView : childViewtagAmounts)
            childView.updatePercents(highestSum, 0, false);

        if (!animate) {
            ViewBudget.setWeights(barFill, barRest, percent);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(lastPercent, percent);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> ViewBudget.setWeights(barFill, barRest, (float) a.getAnimatedValue()));
        animator.start();
    }

    private void toggleChildTags() {
        expanded = !expanded;
        Analytics.reportEvent((expanded ? Analytics.Event.showChildTags : Analytics.Event.hideChildTags).name());
        llChildTags.setVisibility(expanded ? VISIBLE : GONE);
        chevron.setRotation(expanded ? 180 : 0);
        if (expanded)
            for (TagAmountView childView : childViewtagAmounts)
                childView.updatePercents(highestSum, 0, true);
    }

    /**
     * Opens the tag's transactions for the shown period over all accounts; with group the child
     * tags' transactions are listed too.
     */
    private void openTransactions(boolean group) {
        Analytics.reportEvent(Analytics.Event.tapTagTransactions.name());
        if (group) Singleton.data.guru.markSkillLearned(SkillName.filterGroupTags, getContext());
        GV.setAttributes("Total", tag.name, group, date, tag.type);
        Intent intent = new Intent(getContext(), ActivityTransactionList.class);
        Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
        getContext().startActivity(intent, bundle);
    }

    @Override
    public int compareTo(TagAmountView o) {
        int typeOrder = Boolean.compare(o.tag.type == TransactionType.income, tag.type == TransactionType.income);
        if (typeOrder != 0) return typeOrder;
        return Long.compare(o.sum, sum);
    }
}
