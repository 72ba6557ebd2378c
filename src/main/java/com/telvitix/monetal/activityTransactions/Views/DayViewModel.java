/*
 * Display data for one day row: a label, a sum text, a date, and a spacing flag that starts as
 * true.
 */
package com.telvitix.monetal.activityTransactions.Views;

import com.telvitix.monetal.DateTime;

public class DayViewModel {

    public boolean spaced = true;
    public String day;
    public String sum;
    public DateTime date;
}
