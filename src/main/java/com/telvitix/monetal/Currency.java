package com.telvitix.monetal;

import java.io.Serializable;

public class Currency implements Serializable {

    static final long serialVersionUID = 1;
    public String code;  // example: USDg, usd, BTC, or ETH
    public String symbol; // code or symbol
    public double rate;

    public Currency(String code, String symbol, double rate) {
        this.code = code;
        this.symbol = symbol;
        this.rate = rate;
    }

    /**
     * Returns the stored code plus the ISO display name, e.g. "USDg" is looked up as "USD".
     */
    public String name() {
        String str = code;
        if (code.length() == 4) str = code.replace("g", ""); // four-letter codes like USDg: drop the "g" to get the ISO code
        // ICU needs a three-letter alphabetic code here and throws IllegalArgumentException
        // otherwise.
        android.icu.util.Currency c = android.icu.util.Currency.getInstance(str);
        return code + ", " + GV.capitalizeString(c.getDisplayName());
    }
}
