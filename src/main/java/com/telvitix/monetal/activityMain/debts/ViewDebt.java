/*
 * One debt row: it shows the absolute amount, a tag button and a menu button that opens a bottom
 * sheet. The sign of sum sets the direction throughout: negative means the debt is owed to the
 * user, positive that the user owes. From the sheet, settling opens the add-transaction screen
 * prefilled with type, sum and tag name. Forgiving records a forgiven transaction in
 * Singleton.data and then notifies listener. The tag button opens the transaction list for the
 * tag.
 */
package com.telvitix.monetal.activityMain.debts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ViewDebt extends LinearLayout {
    public ListenerForgiven listener;
    /**
     * Signed amount; its sign picks the menu labels and the transaction types.
     */
    private final long sum;
    private final Tag tag;
    private TextView tvSum;
    private ViewTagButton tagButton;
    private BottomSheetDialog bottomSheetDialog;

    // CONSTRUCTORS
    public ViewDebt(Fragment fragment, Tag tag, long sum) {
        super(fragment.getContext());
        // Must run before tvSum and tagButton are used, since it looks them up from the inflated
        // layout.
        init();
        this.sum = sum;
        this.tag = tag;
        tvSum.setText(GV.intToMoney(Math.abs(sum)));
        tvSum.setTextColor(MyStyle.getColor(fragment.getContext(), R.attr.colorTextPrimary));
        setupTagButton(tag);
        ImageButton butMenu = findViewById(R.id.butMenu);
        butMenu.setOnClickListener(view -> showBottomMenu(fragment));
    }

    // FUNCTIONS
    public void init() {
        inflate(getContext(), R.layout.view_debt, this);
        tagButton = findViewById(R.id.buttonTag);
        tvSum = findViewById(R.id.sum);
    }

    private void showBottomMenu(Fragment fragment) {
        bottomSheetDialog = new BottomSheetDialog(fragment.getContext());
        // Inflated without a parent, because setContentView attaches the view to the dialog.
        @SuppressLint("InflateParams") View sheetView = fragment.getLayoutInflater().inflate(R.layout.view_debt_menu, null);
        bottomSheetDialog.setContentView(sheetView);
        // The sheet's parent exists only after setContentView. Any failure while reaching it is
        // swallowed, and the default background stays.
        try {
            ((View) sheetView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } catch (Exception e) {
        }
        // Item 1 - Pay or get paid
        configureReturnDebtAction(fragment, sheetView);
        // Item 2 - Forgive
        configureForgiveAction(fragment, sheetView);
        bottomSheetDialog.show();
    }

    private void configureForgiveAction(Fragment fragment, View sheetView) {
        TextView textViewForgive = sheetView.findViewById(R.id.textViewForgive);
        final int text = (sum > 0) ? R.string.iAmForgiven : R.string.forgive;
        textViewForgive.setText(text);
        // Rows for credit accounts hide the forgive option, leaving only settling.
        if (tag.correspondsToCreditAccount(fragment.getContext())) {
            textViewForgive.setVisibility(View.GONE);
        } else {
            // The action runs 100 ms later on the main looper and then dismisses the sheet.
            textViewForgive.setOnClickListener(view -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Analytics.reportEvent(Analytics.Event.tapForgiveDebt.name());
                menuForgiveActionCLick();
                bottomSheetDialog.dismiss();
            }, 100));
        }
    }

    private void configureReturnDebtAction(Fragment fragment, View sheetView) {
        TextView textViewAmount = sheetView.findViewById(R.id.textViewAmount);
        // A negative sum means others owe, so the label reads "get paid"; zero or positive reads
        // "pay".
        final int text = (sum < 0) ? R.string.getPaid : R.string.pay;
        textViewAmount.setText(text);
        textViewAmount.setOnClickListener(view -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Analytics.reportEvent(Analytics.Event.tapReturnDebt.name());
            menuAmountActionClick(fragment);
            bottomSheetDialog.dismiss();
        }, 100));
    }

    private void menuAmountActionClick(Fragment fragment) {
        GV.incomeName = null;
        Intent intent = new Intent(fragment.getContext(), ActivityAddTransaction.class);
        // The type matches the label: a negative sum gives income, otherwise payment. The signed
        // sum is passed as text, so -500 becomes "-500".
        final String type = sum < 0 ? "income" : "payment";
        intent.putExtra("type", type);
        intent.putExtra("sum", String.valueOf(this.sum));
        intent.putExtra("debt", this.tag.name);
        getContext().startActivity(intent);
    }

    private void setupTagButton(Tag tag) {
        tagButton.setTag(tag);
        tagButton.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), ActivityTransactionList.class);
            // For credit accounts, the first argument is the tag name and the date is the current
            // one. For other debts, the call uses "Total" with the tag as the second argument and
            // a far-future date. It also sets showingTotalForEveryYear and adds an
            // isShowingDebtHistory extra.
            if (tag.correspondsToCreditAccount(getContext())) { // MESSAGE WHEN PAYING OFF LOAN
                GV.setAttributes(tag.name, null, new DateTime(), null);
            } else { // MESSAGE WHEN SHOWING DEBT HISTORY
                GV.setAttributes("Total", tag.name, new DateTime(1, 1, 3000), null);
                GV.showingTotalForEveryYear = true;
                // add extra that we are showing debts from the Debts
                Bundle args = new Bundle();
                args.putBoolean("isShowingDebtHistory", true);
                intent.putExtras(args);
            }
            Bundle bndlanimation = ActivityOptionsCompat.makeCustomAnimation(getContext(),
                    R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
            view.getContext().startActivity(intent, bndlanimation);
        });
    }

    private void forgivenEvent() {
        // With a null listener the callback is skipped; FragmentDebts builds its credit-account
        // rows without one.
        if (listener != null) listener.onForgivenClick();
    }

    private void menuForgiveActionCLick() {
        Transaction transaction = new Transaction();
        // Forgiving a debt owed to the user records income, while being forgiven records payment.
        // The stored sum is unsigned, so -500 is saved as 500 with type income.
        if (sum < 0) {
            transaction.description = (getResources().getString(R.string.youForgiveDebt));
            transaction.type = TransactionType.income;
        } else {
            transaction.description = (getResources().getString(R.string.youAreForgiven));
            transaction.type = TransactionType.payment;
        }
        transaction.forgivenDebt = true;
        transaction.sum = Math.abs(sum);
        // Booked against the $Debt account name, under this row's tag, and flagged as
        // forgivenDebt.
        transaction.income = "$Debt";
        transaction.tagName = tag.name;
        transaction.date = new DateTime();
        Singleton.getInstance(getContext());
        Singleton.data.addTransaction(transaction);
        // The listener is called only after the transaction is added, so a redraw already includes
        // it.
        forgivenEvent();
    }

    // CLASSES
    public interface ListenerForgiven {
        /**
         * Called once a forgiven transaction has been added.
         */
        void onForgivenClick();
    }

}
