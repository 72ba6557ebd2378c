/*
 * Fragment that lists outstanding debts in two lists, money the user owes and money owed to the
 * user, each with a total. onCreateView binds the views and shared data and wires the add-debt and
 * add-loan buttons. onResume rebuilds both lists through redrawDebts. Each tag-based row also
 * calls redrawDebts after a forgiveness, so the lists and totals refresh. Rows come from tags
 * whose parent is $Debt, plus credit accounts with a positive debt sum.
 */
package com.telvitix.monetal.activityMain.debts;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.BaseFragment;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.Singleton;

public class FragmentDebts extends BaseFragment {

    private TextView tvDebtsToMe, tvMyDebts, tvNoDebtsAndNoLoans;
    private LinearLayout myDebtsList, debtsToMeList;
    private Data data;

    // Events
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debts, container, false);
        tvDebtsToMe = (TextView) view.findViewById(R.id.tvDebtsToMe);
        tvMyDebts = (TextView) view.findViewById(R.id.tvMyDebts);
        myDebtsList = view.findViewById(R.id.myDebtsList);
        debtsToMeList = view.findViewById(R.id.DebtsToMeList);
        tvNoDebtsAndNoLoans = view.findViewById(R.id.tvNoDebtsAndNoLoans);
        Singleton.getInstance(view.getContext());
        data = Singleton.data;

        // Both buttons go through addExistingDebt and differ only in the type extra: payment for a
        // new debt, income for a new loan.
        view.findViewById(R.id.tvAddDebt).setOnClickListener(view1 -> addExistingDebt(view1, "payment"));

        view.findViewById(R.id.tvAddLoan).setOnClickListener(view1 -> addExistingDebt(view1, "income"));

        setHasOptionsMenu(true);

        return view;
    }

    private void addExistingDebt(View view, String type) {
        // With no accounts, the add screen is not opened and a notice dialog is shown instead.
        if (data.getActualAccountsNumber() == 0) {
            showDialogNeedsToCreateAccounts();
            return;
        }

        // Reset before launching, so no earlier value carries over into the new screen.
        GV.incomeName = null;
        Intent intent = new Intent(view.getContext(), ActivityAddTransaction.class);
        intent.putExtra("type", type);
        intent.putExtra("sum", "0");
        // An empty debt name and a zero sum start the screen without a chosen debt. ViewDebt, by
        // contrast, passes its own tag name and signed sum.
        intent.putExtra("debt", "");
        startActivity(intent);
    }

    private void showDialogNeedsToCreateAccounts() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the OK button closes the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_popuphelp);
        String message = getString(R.string.createAccountsFirst);
        TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
        tvText.setText(message);
        tvText.invalidate();
        tvText.refreshDrawableState();
        TextView tvCaption = (TextView) dialog.findViewById(R.id.tvCaption);
        tvCaption.setVisibility(View.GONE);
        TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        redrawDebts();
    }

    public void redrawDebts() {

        Logger.info("FragmentDebts - redrawDebts()");
        // Lists are emptied and totals zeroed first. Without this, repeated calls from onResume
        // and from row callbacks would stack duplicate rows.
        myDebtsList.removeAllViews();
        debtsToMeList.removeAllViews();
        tvMyDebts.setText(GV.intToMoney(0));
        tvDebtsToMe.setText(GV.intToMoney(Math.abs(0)));
        long myDebtsSum = 0;
        long debtsToMeSum = 0;

        ViewDebt view;

        // DEBTS
        for (Tag tag : data.tags) {
            if (tag.parent.equals("$Debt")) {
                long difference = data.getDebtForTag(tag);
                // MY DEBTS
                if (difference > 0) {
                    myDebtsSum += difference;
                    view = new ViewDebt(FragmentDebts.this, tag, difference);
                    view.listener = this::redrawDebts;
                    myDebtsList.addView(view);
                }
                // DEBTS TO ME
                if (difference < 0) {
                    // Negative values accumulate here, so the total is shown through Math.abs.
                    // Example: -300 and -200 give -500, which is shown as 500.
                    debtsToMeSum += difference;
                    view = new ViewDebt(FragmentDebts.this, tag, difference);
                    view.listener = this::redrawDebts;
                    debtsToMeList.addView(view);
                }
            }
        }

        // ACCOUNTS
        for (Income income : data.incomes) {
            // Each credit account gets a temporary Tag built from its name. These rows get no
            // refresh listener, unlike the tag rows above.
            if (income.isCredit()) {
                long difference = income.getDebtSum();
                if (difference > 0) {
                    Tag tag = new Tag(income.name, 0, TransactionType.both);
                    ViewDebt viewWithoutTag = new ViewDebt(FragmentDebts.this, tag, income.getDebtSum());
                    myDebtsSum += income.getDebtSum();
                    myDebtsList.addView(viewWithoutTag);
                }
            }
        }
        tvMyDebts.setText(GV.intToMoney(myDebtsSum));
        tvDebtsToMe.setText(GV.intToMoney(Math.abs(debtsToMeSum)));

        // Showing no debts and no loans
        if (debtsToMeList.getChildCount() == 0 && myDebtsList.getChildCount() == 0) {
            tvNoDebtsAndNoLoans.setVisibility(View.VISIBLE);
        } else {
            tvNoDebtsAndNoLoans.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

}
