/*
 * Plain text values for one month row: date, income, expense and sum.
 */
package com.telvitix.monetal.activityTransactions.Views;

public class MonthViewModel {

    public String date;
    public String income;
    public String expense;
    public String sum;
}
