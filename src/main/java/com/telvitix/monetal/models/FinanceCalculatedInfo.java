/*
 * Rebuilds per-date account balances by walking transactions backward from the current account
 * sums. calculate starts from each actual account's sum, skipping credit accounts it doesn't own.
 * It walks the transaction list from its end, undoing each transaction's effect on every account.
 * sum then looks up the stored snapshots by date and account name. The grouping by date and the
 * early break both rely on the list being ordered by date.
 */
package com.telvitix.monetal.models;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.Transaction;
import com.tspoon.benchit.Benchit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FinanceCalculatedInfo {

    /**
     * Sentinel that sum returns for a missing date or account. Callers must compare against it
     * because it is an ordinary long value.
     */
    public static int noBalanceForThisDate = 793724032;
    /**
     * Null until calculate runs. Until then, sum returns the sentinel through the caught
     * exception.
     */
    private static HashMap<DateTime, HashMap<String, Long>> balances; // ключ - дата, значение - суммы по счетам на эту дату
    private static HashMap<String, String> currencies = new HashMap<>(); // валюты для кошельков

    public static long sum(DateTime date, String account) {
        try {
            // A missing date or account gives null, and the resulting exception is caught.
            return balances.get(date).get(account);
        } catch (Exception ignored) {
            return noBalanceForThisDate;
        }
    }

    public static void calculate() {
        Benchit.begin("FinanceCalculatedInfo");
        ArrayList<Income> accounts = Singleton.data.getActualAccounts();
        HashMap<String, Long> currentSums = new HashMap<>();
        for (Income account : accounts) {
            if (account.isCredit() && !account.creditOwner) continue;
            currentSums.put(account.name, account.sum);
            currencies.put(account.name, account.currency);
        }

        balances = new HashMap<>();
        DateTime currentDate = null;
        int actualLastIndex = Singleton.data.transactions.size() - 1;
        for (int i = actualLastIndex; i >= 0; --i) {
            Transaction transaction = Singleton.data.transactions.get(i);
            // The walk stops at the first transaction from before last year. With today in year Y,
            // a transaction dated Y-2 ends it, so snapshots cover only years Y-1 and Y.
            if (transaction.date.year < DateTime.today().year - 1) break;
            // Future and repeating transactions are not reflected in the current sums, so they are
            // not rolled back.
            if (transaction.date.isInFuture()) continue;
            if (transaction.repeatMode.length() > 0) continue;
            // A snapshot is stored the first time each date is met going backward, before any of
            // that date's transactions are undone, so it holds the balance at the end of that day.
            // The clone keeps later rollbacks from changing the stored snapshot.
            if (currentDate == null || currentDate.compareTo(transaction.date) != 0) {
                currentDate = transaction.date;
                HashMap<String, Long> clone = (HashMap<String, Long>)currentSums.clone();
                clone.put(Constants.allAccounts, calculateTotal(currentSums));
                balances.put(currentDate, clone);
            }
            // в хэш-таблице ключ - это название счета, а в значении - сумма денег
            for(Map.Entry<String, Long>entry : currentSums.entrySet()) {
                String accountName = entry.getKey();
                Long sum = entry.getValue();

                long incomingSum = transaction.getEffectedSumToAccount(accountName);
                if (incomingSum != 0L) {
                    // Replacing the value of an existing key is not a structural change, so
                    // updating during the entrySet loop does not throw
                    // ConcurrentModificationException.
                    currentSums.put(accountName, (sum - incomingSum)); // откатываем операцию
                }
            }
        }
        Benchit.end("FinanceCalculatedInfo").log();
    }

    private static Long calculateTotal(HashMap<String, Long> currentSums) {
        Long result = 0L;
        for (String key : currentSums.keySet()) {
            long money = currentSums.get(key);
            // Each account's sum is converted from its own currency before adding, so the Total
            // mixes no currencies.
            money = CurrencyRates.convert(money, currencies.get(key));
            result += money;
        }
        return result;
    }
}
