/*
 * Caches the views of a spacer row: a container that can be sized and two text views.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class SpaceViewHolder {

    public RelativeLayout sizeContainer;
    public TextView textViewDate;
    public TextView leftText;
}
