/*
 * Holds one currency's total for the rates widget. amount() converts the total to the main
 * currency through CurrencyRates, title() is the currency code, and subtitle() describes the
 * exchange rate.
 */
package com.telvitix.monetal.activityMain.accounts;

import androidx.annotation.NonNull;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.models.Singleton;

class RateViewModel {
    String currency;
    long sum;

    RateViewModel(String currency, long sum) {
        this.currency = currency;
        this.sum = sum;
    }

    long amount() {
        return CurrencyRates.convert(sum, currency);
    }

    String title() {
        return currency;
    }

    /**
     * Empty for the main currency. Otherwise it shows what 100 of this currency converts to, as "1
     * SYM = X". If that result is below 1, the text flips to say how much of this currency equals
     * 1. A leading comma lets the text follow the title.
     */
    @NonNull String subtitle() {
        String ret = "";
        if (!Singleton.data.settings.currency.equals(currency)) {
            long oneUnitInMainCurrency = CurrencyRates.convert(100, currency);
            ret += "1 " + CurrencyRates.getCurrencySymbol(currency) + " = " + GV.intToMoneyDecimals(oneUnitInMainCurrency);
            if (oneUnitInMainCurrency < 1) {
                ret = GV.intToMoneyDecimals(CurrencyRates.convert(100, Singleton.data.settings.currency, currency)) + " " + CurrencyRates.getCurrencySymbol(currency) + " = 1";
            }
            ret = ", " + ret;
        }
        return ret;
    }
}
