/*
 * Builds one account row with its title, subtitle, amount text and a two-segment bar. The bar is
 * split by balance as a share of totalBalance. The constructor calls findControls to inflate the
 * layout before it sets any text. It then computes the ratio, which hasWeightToBeAdded later
 * reports on.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;

public class ViewAccountAmount extends RelativeLayout {

    TextView tvTitle;
    TextView tvSubtitle;
    TextView tvValue;
    View percentViewLeft;
    View percentViewRight;
    private double ratio;

    /**
     * True only when the constructor applied bar weights, that is when the share reached 0.01. A
     * negative balance gives a negative ratio, so this returns false.
     */
    public boolean hasWeightToBeAdded(){
        return (ratio >= 0.01);
    }

    // CONSTRUCTOR
    public ViewAccountAmount(Context context, String title, String subtitle, String value, long balance, long totalBalance) {
        super(context);
        findControls();
        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
        tvValue.setText(value);
        // When GV.publicMode is set, the amount text is blanked, but the bar below is still sized.
        if (GV.publicMode) tvValue.setText("");
        ratio = ((double) balance) * 1 / totalBalance;
        // With a share under 0.01, the bar keeps the layout's default weights and the left segment
        // gets no background.
        if (ratio < 0.01) return;
        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                GV.toDIP(26));
        // Example: a balance of 2500 out of 10000 gives a ratio of 0.25. The right segment then
        // gets weight 0.25 and the left 0.75.
        paramsRight.weight = (float) ratio;
        percentViewRight.setLayoutParams(paramsRight);
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                GV.toDIP(26));
        paramsLeft.weight = 1 - (float) ratio;
        percentViewLeft.setLayoutParams(paramsLeft);
        percentViewLeft.setBackgroundResource(R.drawable.xml_account_amount_background);
    }

    private void findControls(){
        inflate(getContext(), R.layout.view_account_amount, this);
        tvTitle = (TextView)findViewById(R.id.tvName);
        tvSubtitle = (TextView)findViewById(R.id.tvSubtitle);
        tvValue = (TextView)findViewById(R.id.tvSum);
        percentViewLeft = findViewById(R.id.percentViewLeft);
        percentViewRight = findViewById(R.id.percentViewRight);
    }
}
