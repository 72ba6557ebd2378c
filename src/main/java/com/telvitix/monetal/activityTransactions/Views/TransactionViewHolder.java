/*
 * Caches the views of one transaction row: sign, description, name and sum text views, a tag
 * button, a repeat button with its image, and the background layout.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.sharedViews.ViewTagButton;

public class TransactionViewHolder {

    public TextView textViewSign;
    public TextView textViewDecription;
    public TextView textViewName;
    public TextView textViewSum;
    public ViewTagButton buttonTag;
    public LinearLayout butRepeat;
    public ImageView imageRepeat;
    public LinearLayout backgroundLayout;
}
