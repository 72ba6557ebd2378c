/*
 * Checks that planned sums read from a shared cache of future transactions stay per account: Cash
 * and Card each get one payment three days ahead, then both sums are asked for in turn.
 */
package com.telvitix.monetal;

import static org.junit.Assert.assertEquals;

import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IncomeTest extends AppTestBase {
    /** Each account's planned sum counts its own future transactions, whichever account asked first. */
    @Test
    public void plannedSumsOfTwoAccountsShareOneCache() {
        DateTime later = new DateTime();
        later.incrementByDays(3);
        // The %s and %d slots take the account name and the sum, so one template gives both
        // payment lines.
        String t = "T\t" + later.toStringWP() + "\t%s\t%d\tpayment\tUSD\tFood\t\tfalse\t\t1.0\t\n";
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.readBackupString(RuntimeEnvironment.getApplication(), "t\tFood\t255.0.0\tpayment\n"
                + "A\tCash\t10000\tUSD\ttrue\t0\ttrue\nA\tCard\t10000\tUSD\ttrue\t0\ttrue\n"
                + String.format(t, "Cash", 1000) + String.format(t, "Card", 2500));
        // Emptied so that Cash's query meets an empty cache and Card's comes second.
        Income.futureTransactions = null;
        assertEquals(-1000, Singleton.data.getAccount("Cash").getPlannedTransactionsSum());
        assertEquals(-2500, Singleton.data.getAccount("Card").getPlannedTransactionsSum());
    }
}
