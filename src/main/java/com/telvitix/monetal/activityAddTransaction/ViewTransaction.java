/*
 * Renders one transaction as a list row: a tag button, an optional description and the sum, on a
 * rounded background. The background color depends on which income the list is showing. The
 * constructor builds everything from the passed Transaction and label, reading tags and the
 * default currency from Singleton.data. When GV holds no selected tag, tapping the tag opens
 * ActivityTransactionList for that tag.
 */
package com.telvitix.monetal.activityAddTransaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

public class ViewTransaction extends RelativeLayout {

    Singleton singleton;
    TextView textViewDecription;
    ViewTagButton buttonTag;
    LinearLayout backgroundLayout;
    LinearLayout butRepeat;

    String sign = "+";
    public TextView textViewSum;
    public TextView textViewName;
    public Transaction transaction;

    public ViewTransaction(Context context, Transaction t, String shownIncomeInMessageLabel) {
        super(context);
        inflate(getContext(), R.layout.view_transaction, this);
        singleton = Singleton.getInstance(getContext());

        transaction = t;
        textViewSum = findViewById(R.id.textViewSum);
        textViewName = findViewById(R.id.textViewName);
        textViewName.setVisibility(GONE);
        backgroundLayout = findViewById(R.id.backgroundLayout);
        buttonTag = findViewById(R.id.ViewTagButton);
        butRepeat = findViewById(R.id.butRepeat);
        butRepeat.setVisibility(GONE);

        // An unknown tag name still gets a button, built with the theme's opacity color and typed
        // as income.
        Tag tagToShow = Singleton.data.getTag(transaction.tagName);
        if(tagToShow== null) tagToShow = new Tag(transaction.tagName,MyStyle.getColor(context, R.attr.colorOpacity), TransactionType.income);
        buttonTag.setTag(tagToShow);
        buttonTag.showGroupLabel(false);
        textViewDecription = findViewById(R.id.description);

        // While a tag is already selected in GV, the tag button gets no click handler.
        if (GV.selectedTagName == null) {
            buttonTag.setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), ActivityTransactionList.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
                        getContext(),
                        R.anim.slide_in_left,
                        R.anim.slide_out_left);
                Bundle bundle = options.toBundle();
                // GV's shared filter state is pointed at this transaction's tag, and
                // GV.selectedDate is cleared, before the list activity starts.
                GV.setAttributes(GV.incomeName, transaction.tagName, GV.monthToShow, null);
                GV.selectedDate = null;
                getContext().startActivity(intent, bundle);
            });
        } else buttonTag.setOnClickListener(null);

        int colorIncome = MyStyle.getColor(context, R.attr.colorIncome);
        int colorPayment = MyStyle.getColor(context, R.attr.colorBackgroundSecondary);
        // Viewed from its own income or from "Total", an income row uses the income color and
        // shows its tag. Viewed from another income it uses the secondary color and names an
        // income instead. shownIncomeInMessageLabel and transaction.income must be non-null, since
        // equals is called on them.
        if(transaction.type == TransactionType.income) {
            if (transaction.income.equals(shownIncomeInMessageLabel) || shownIncomeInMessageLabel.equals("Total")) {
                backgroundLayout.setBackground(getRoundCornerDrawable(colorIncome));
                buttonTag.setText(transaction.tagName);
            } else {
                backgroundLayout.setBackground(getRoundCornerDrawable(colorPayment));
                if (!shownIncomeInMessageLabel.equals(transaction.income)) buttonTag.setText(transaction.income);
                else buttonTag.setText(transaction.toIncome);
            }
        }
        // Payments mirror this: the secondary color and the tag from their own income or "Total",
        // and the income color and the income's name from any other.
        if(transaction.type == TransactionType.payment){
            if(transaction.income.equals(shownIncomeInMessageLabel) || shownIncomeInMessageLabel.equals("Total")) {
                backgroundLayout.setBackground(getRoundCornerDrawable(colorPayment));
                buttonTag.setText(transaction.tagName);
            } else {
                backgroundLayout.setBackground(getRoundCornerDrawable(colorIncome));
                buttonTag.setText(transaction.income);
            }
        }

        // description must be non-null; empty text hides the field.
        if(transaction.description.equals("")) textViewDecription.setVisibility(GONE);
        else {
            textViewDecription.setText(transaction.description);
            textViewDecription.setVisibility(VISIBLE);
        }

        // Sums in the default currency, or with no currency, show bare; others get the currency's
        // symbol appended.
        if(transaction.currency == null || Singleton.data.settings.currency.equals(transaction.currency)) {
            textViewSum.setText(GV.intToMoney(transaction.sum));
        } else {
            textViewSum.setText(GV.intToMoney(transaction.sum) + CurrencyRates.getCurrencySymbol(transaction.currency));
        }
    }
    Drawable getRoundCornerDrawable(int color){
        // The eight values are x and y radii for the four corners, so every corner rounds by 24
        // px.
        float cr = 24.0f;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(new float[]{cr, cr, cr, cr, cr, cr, cr, cr});
        shape.setColor(color);
        return shape;
    }


}
