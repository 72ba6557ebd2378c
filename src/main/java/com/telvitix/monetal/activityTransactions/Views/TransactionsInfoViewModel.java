/*
 * Text values for the statistics panel plus optional chart data. Every string starts empty except
 * averageMonthAmount, which starts null, and a null chartData makes setChartData hide the chart.
 */
package com.telvitix.monetal.activityTransactions.Views;

import com.github.mikephil.charting.data.BarData;

public class TransactionsInfoViewModel {

    public String count = "";
    public String averageAmount = "";
    public String days = "";
    public String averagePerDay = "";
    public String averagePerAllDays = "";
    public String averageMonthAmount;
    public String minAmount = "";
    public String maxAmount = "";
    public String totalNumberOfDays = "";
    public BarData chartData = null;
}
