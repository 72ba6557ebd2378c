/*
 * Caches the date, spacer and day-sum text views and the panel of one day row, so each view is
 * looked up only once.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class DayViewHolder {

    public TextView textViewDate;
    public TextView textViewSpace;
    public TextView textViewDaySum;
    public RelativeLayout panel;
}
