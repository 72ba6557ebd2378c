/*
 * Represents one money account: its name, a balance stored in the account's own currency, whether
 * it counts toward the overall balance, and optional credit settings. Accounts are built directly
 * or from a split export line, and getExportString writes the fields in the same positions that
 * the String[] constructor reads, so the two must change together. Amounts go through
 * CurrencyRates, and the sums of planned transactions come from a future-transaction list cached
 * in a static field that all accounts share.
 */
package com.telvitix.monetal;

import com.telvitix.monetal.models.Singleton;

import java.io.Serializable;
import java.util.ArrayList;

public class Income implements Serializable { // счет (исходящий или входящий)
    static final long serialVersionUID = 1L;

    public String name;
    public long sum;
    public String currency;
    public Boolean countWithBalance = true;
    public int widget = -1;
    /**
     * Zero means the account is not a credit account, see isCredit.
     */
    public long creditLimit = 0;
    public boolean creditOwner = true;

    /**
     * An empty currency falls back to the default in settings, so Singleton.data must be loaded
     * before construction.
     */
    public Income(String name, Long sum, String currency){
        this.name = name;
        this.sum = sum;
        if (currency.isEmpty())
            this.currency = Singleton.data.settings.currency;
        else
            this.currency = currency;
    }

    public Income(String name, Long sum, String currency, boolean countWithBalance){
        this.name = name;
        this.sum = sum;
        if (currency.isEmpty())
            this.currency = Singleton.data.settings.currency;
        else
            this.currency = currency;
        this.countWithBalance = countWithBalance;
    }

    /**
     * Expects the export layout: index 0 is the record tag, then name, sum, currency and
     * countWithBalance, so an array shorter than 5 throws; only the exact text "false" turns
     * countWithBalance off.
     */
    public Income(String[] s) {
        this.name = s[1];
        sum = Long.valueOf(s[2]);
        if (s[3].isEmpty())
            this.currency = Singleton.data.settings.currency;
        else
            this.currency = s[3];

        if (s[4].equals("false"))
            countWithBalance = false;
        // credit fields are present only in newer export lines
        if (s.length>=7){
            // Read only when both credit fields are present; a six-element line leaves creditLimit
            // at 0 and creditOwner at true.
            creditLimit = Long.valueOf(s[5]);
            if (s[6].equals("false"))
                creditOwner = false;
        }
    }

    /**
     * Returns an empty string for the default currency, otherwise the currency's symbol.
     */
    public String getCurrencySymbolIfForeign() {
        if (currency.equals(Singleton.data.settings.currency)) return "";
        return CurrencyRates.getCurrencySymbol(currency);
    }

    /**
     * A null currency is repaired in place to the default from settings before converting.
     */
    public long getAmount() {
        if (currency==null) currency = Singleton.data.settings.currency;
        return CurrencyRates.convert(sum, currency);
    }

    public boolean isCredit() {
        return !(creditLimit == 0);
    }

    /**
     * E.g. a limit of 5000 and a sum of 3000 give 2000; a sum above the limit gives a negative
     * value.
     */
    public long getDebtSum() {
        return creditLimit- sum;
    }

    /**
     * Built on first use with (null, "Total") and then reused by every Income until it is set back
     * to null, which makes the next call rebuild it.
     */
    public static transient ArrayList<Transaction> futureTransactions;

    /**
     * Adds the one-off planned transactions where this account is the source or the target,
     * skipping any with a repeat mode; the total is treated as default currency and converted into
     * the account's own currency.
     */
    public long getPlannedTransactionsSum() {
        if (futureTransactions==null)
            futureTransactions = Singleton.data.getFutureTransactions(null, "Total");
        long sum = 0;
        for (Transaction transaction : futureTransactions){
            if (!transaction.income.equals(name) && !transaction.toIncome.equals(name))
                continue;

            if (!transaction.repeatMode.isEmpty())
                continue;

            sum += transaction.absAmount(name);
        }
        return CurrencyRates.convert(sum,Singleton.data.settings.currency, currency);
    }

    /**
     * Counts only repeating transactions with a real repeat mode (neither empty nor "?") that
     * repeatedTransactionButShouldEffectAccountSum accepts; the converted total is returned as a
     * non-negative value.
     */
    public long getReccurentTransactionsSumAlreadyEffected() {
        if (futureTransactions==null)
            futureTransactions = Singleton.data.getFutureTransactions(null, "Total");
        long sum = 0;
        for (Transaction transaction : futureTransactions){
            if (!transaction.income.equals(name) && !transaction.toIncome.equals(name))
                continue;

            if (transaction.repeatMode.isEmpty())
                continue;

            if (transaction.repeatMode.equals("?"))
                continue;

            if (!transaction.repeatedTransactionButShouldEffectAccountSum())
                continue;

            sum += transaction.absAmount(name);
        }

        return Math.abs(CurrencyRates.convert(sum,Singleton.data.settings.currency, currency));
    }

    /**
     * Field order matches what Income(String[]) reads, with the "A" tag at index 0 and one line
     * per account.
     */
    public String getExportString() {
        return "A\t" +
                name                +"\t" +
                sum                 +"\t" +
                currency            +"\t" +
                countWithBalance    +"\t" +
                creditLimit         +"\t" +
                creditOwner         +"\n";
    }
}
