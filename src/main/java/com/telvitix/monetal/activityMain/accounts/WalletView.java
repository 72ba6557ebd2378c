/*
 * Shows a wallet row with its name, a count in parentheses and its balance from Singleton.data.
 * setSelected highlights the row. A wallet with an empty name is shown as the total: it takes the
 * total label and counts every entry in data.incomes instead of its own accounts.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class WalletView extends RelativeLayout {
    public Wallet wallet;
    TextView tvName, tvNumber, tvSum;
    RelativeLayout container;

    public WalletView(Context context, Wallet wallet) {
        super(context);
        this.wallet = wallet;
        // Called before Singleton.data is read below; its return value is ignored.
        Singleton.getInstance(context);
        inflate(getContext(), R.layout.view_wallet, this);
        // Must run after inflate, because the lookups search the inflated children.
        findControls();
        if (wallet.name.isEmpty()) {
            tvName.setText(R.string.total);
            tvNumber.setText("(" + Singleton.data.incomes.size() + ")");
        } else {
            tvName.setText(wallet.name);
            tvNumber.setText("(" + wallet.accounts.size() + ")");
        }
        long sum = Singleton.data.getWalletBalance(wallet);
        tvSum.setText(GV.intToMoney(sum));
    }

    private void findControls() {
        tvName = findViewById(R.id.tvName);
        tvNumber = findViewById(R.id.tvNumber);
        tvSum = findViewById(R.id.tvSum);
        container = findViewById(R.id.container);
    }

    /**
     * Sets a bold name and the tertiary background; nothing in this class restores the plain look.
     */
    public void setSelected() {
        int color = MyStyle.getColor(getContext(), R.attr.colorBackgroundTertiary);
        tvName.setTypeface(null, Typeface.BOLD);
        container.setBackgroundColor(color);

    }

}
