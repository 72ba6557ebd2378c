/*
 * Inflates a row that keeps a reference to its wallet and shows, as its title, the text
 * GV.sortingTitle returns for that wallet's sortingType.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Wallet;

public class ViewSortingType extends LinearLayout {
    public Wallet wallet;
    TextView tvTitle;

    public ViewSortingType(Context context, Wallet wallet) {
        super(context);
        this.wallet = wallet;
        inflate(getContext(), R.layout.view_sorting_type, this);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(GV.sortingTitle(context, wallet.sortingType));

    }
}
