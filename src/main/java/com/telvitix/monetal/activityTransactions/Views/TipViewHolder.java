/*
 * Holds the text view of a tip row and can fade that tip out.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

public class TipViewHolder {

    public TextView textView;

    /**
     * Animates the alpha of the text view's parent from 1 to 0 over 600 ms, and returns early when
     * there is no parent. The view stays in the layout; only its transparency changes.
     */
    public void dismiss() {
        View view = (View) textView.getParent();

        if (view == null)
            return;

        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        anim.setDuration(600);
        anim.start();

    }
}
