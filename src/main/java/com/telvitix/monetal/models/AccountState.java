/*
 * A serializable snapshot of one account holding a name, a balance, a currency and a conversion
 * rate. Snapshots sort by name and can be written as one tab-separated line.
 */
package com.telvitix.monetal.models;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.Income;

import java.io.Serializable;

public class AccountState implements Serializable, Comparable {

    static final long serialVersionUID = 1;

    String name;
    long sum;
    String currency;
    double rate;

    /**
     * Reads Singleton.data, so that data must already be loaded. The balance leaves out planned
     * transactions. The rate is the settings currency's rate divided by the account currency's
     * rate; with rates 2.0 and 0.5 it is 4, and walletBalance multiplies the sum by it.
     */
    public AccountState(Income income) {
        name = income.name;
        sum = income.sum - income.getPlannedTransactionsSum();
        currency = income.currency;
        rate = CurrencyRates.getRate(Singleton.data.settings.currency) / CurrencyRates.getRate(income.currency);
    }

    public AccountState(String name, long sum, String currency, double rate) {
        this.name = name;
        this.sum = sum;
        this.currency = currency;
        this.rate = rate;
    }

    /**
     * Writes the four fields in the order that AccountsHistory.readLine parses them back.
     */
    public String exportString() {
        return name + "\t" + sum + "\t" + currency + "\t" + rate;
    }

    @Override
    public int compareTo(Object o) {
        AccountState state = (AccountState)o;
        return name.compareTo(state.name);
    }
}
