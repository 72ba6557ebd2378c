/*
 * Caches the views of one month row: the month title, the total, income and payment sums, and a
 * linear layout.
 */
package com.telvitix.monetal.activityTransactions.Views;

import android.widget.LinearLayout;
import android.widget.TextView;

public class MonthViewHolder {

    public TextView textViewMonth;
    public TextView totalSum;

    public LinearLayout llDevices;
    public TextView incomeSum;
    public TextView paymentSum;
}
