/*
 * Keeps dated snapshots of all accounts, with one AccountState list per day, keyed by the date
 * string from DateTime.toStringWP. saveState records today's snapshot and replaces any earlier one
 * for the same day. walletBalance totals one day for the selected wallet. exportStrings and
 * readLine write and read the history as tab-separated lines: an S marker, the date, then four
 * fields per account. renameAccount keeps old snapshots matched after an account is renamed.
 */
package com.telvitix.monetal.models;

import android.content.Context;

import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.activityMain.accounts.FragmentAccounts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class AccountsHistory implements Serializable {

    static final long serialVersionUID = 1;
    /**
     * Keys must be strings that DateTime can parse back, because earliestDate and exportStrings
     * rebuild dates from them.
     */
    public Hashtable<String, ArrayList<AccountState>> history = new Hashtable<>();
    /**
     * Number of saved days needed before the chart widget is shown.
     */
    static int minEntriesToDisplayChart = 5;

    public enum Period {
        last30Days,
        last90Days,
        last180Days,
        last365Days,
        lifelong,
    }

    /**
     * Rewrites the name in every stored state on every day. Matching is exact and case-sensitive.
     */
    public void renameAccount(String oldName, String newName) {
        for(String date: history.keySet()) {
            List<AccountState> states = history.get(date);

            for (AccountState state : states) {
                if (state.name.equals(oldName))
                    state.name = newName;
            }
        }
    }

    /**
     * Parses every key and returns the earliest date. With no history it returns a copy of today.
     */
    public DateTime earliestDate() {

        List<DateTime> dates = new ArrayList<>();
        for (String stringDate : history.keySet()) {
            dates.add(new DateTime(stringDate));
        }

        if (dates.isEmpty())
            return DateTime.today().getCopy();

        Collections.sort(dates);

        return dates.get(0);
    }

    /**
     * Counts saved days, not accounts, so five separate days are enough.
     */
    public boolean hasEnoughHistoryToShowWidget() {
        return history.size() >= minEntriesToDisplayChart;
    }

    /**
     * Returns null when there is no snapshot for that date key. Otherwise it adds sum * rate for
     * each account the selected wallet contains, which must be set. Each running total is
     * truncated to a long: 0 + 100 * 1.5 gives 150, then 150 + 3 * 0.5 = 151.5 gives 151.
     */
    public Long walletBalance(String date) {
        ArrayList<AccountState> walletState = history.get(date);

        if (walletState == null)
            return null;

        long balance = 0;
        for (AccountState s : walletState) {

            if (FragmentAccounts.selectedWallet.hasAccount(s.name)) {
                balance = (long) (balance + s.sum * s.rate);
            }
        }
        return balance;
    }

    /**
     * With no accounts it does nothing, so any entry for today stays as it was. Otherwise a fresh
     * list under today's key overwrites a snapshot taken earlier the same day.
     */
    public void saveState(Context context) {
        // Called only for its effect; its return value is unused and Singleton.data is read next.
        Singleton.getInstance(context);
        Data data = Singleton.data;

        if (data.incomes.isEmpty())
            return;

        ArrayList<AccountState> state = new ArrayList<>();
        for (Income account: data.incomes) {
            state.add(new AccountState(account));
        }

        history.put(DateTime.today().toStringWP(), state);
    }

    /**
     * Sorts days by date and, within each day, sorts accounts by name in place on the stored list.
     * It then writes one line per day: S, a tab, the date, and a tab plus the four account fields
     * for each account.
     */
    public String exportStrings() {
        StringBuilder s = new StringBuilder();
        List<DateTime> dates = new ArrayList<>();

        for (String date : history.keySet()) {
            dates.add(new DateTime(date));
        }

        Collections.sort(dates);

        for (DateTime date : dates) {

            StringBuilder datedString = new StringBuilder();
            // Looks the list up with the parsed date formatted again. A key whose reformatted text
            // differs from the stored key finds nothing, and that day is skipped.
            ArrayList<AccountState> states = history.get(date.toStringWP());

            if (states == null)
                continue;

            Collections.sort(states);

            for (AccountState accountState : states) {
                datedString.append("\t").append(accountState.exportString());
            }

            s.append("S").append("\t").append(date.toStringWP()).append(datedString).append("\n");
        }
        return s.toString();
    }

    /**
     * Index 0 holds the marker, index 1 the date, and the rest come in groups of four. A line
     * whose length is not 2 plus a multiple of 4 is ignored: 10 fields give two accounts, while 9
     * fields are dropped. Bad numbers throw NumberFormatException. A line with no accounts stores
     * nothing; otherwise it replaces that date's entry.
     */
    public void readLine(String[] strings) {
        int n = (strings.length - 2) / 4;

        if (n * 4 + 2 != strings.length)
            return;
        String date = strings[1];

        ArrayList<AccountState> states = new ArrayList<>();
        for (int i = 0; i < n; i++) {

            // After the length check this holds for every i below n, since 4i + 5 is at most 4n +
            // 1.
            if (4 * i + 5 < strings.length) {
                String name = strings[4 * i + 2];
                long sum = Long.parseLong(strings[4 * i + 3]);
                String currency = strings[4 * i + 4];
                double rate = Double.parseDouble(strings[4 * i + 5]);

                states.add(new AccountState(name, sum, currency, rate));
            }
        }

        if (!states.isEmpty())
            history.put(date, states);
    }
}
