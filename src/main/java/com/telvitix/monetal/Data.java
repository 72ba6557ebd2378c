/*
 * Holds the app's stored money data (accounts in incomes, transactions, tags, wallets, settings
 * and budgets parsed from a user script) and every query and change made to it. After
 * deserialization, checkBeforeStart must run first: it fills null fields and restores rules that
 * other methods depend on, such as non-null tag parents and a single empty-named wallet. Account
 * sums in Income.sum stay consistent only when adding goes through addTransactionSafe
 * (applyTransaction then addTransaction) and removing goes through
 * deleteTransactionEffectAccounts. Plain addTransaction and deleteTransaction leave sums
 * unchanged. Backups are tab-separated lines, each keyed by a one-letter type, written by
 * getBackupString and parsed by readBackupString; several methods read Singleton.data instead of
 * this.
 */
package com.telvitix.monetal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telvitix.monetal.activityMain.accounts.WalletView;
import com.telvitix.monetal.models.AccountSortingType;
import com.telvitix.monetal.models.AccountsHistory;
import com.telvitix.monetal.models.Budget;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.SampleDataManager;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

public class Data implements Serializable {
    /**
     * A fixed stream version keeps older serialized instances readable. Java deserialization does
     * not run this class's field initializers, so fields added later come back null;
     * checkBeforeStart replaces them.
     */
    static final long serialVersionUID = 1;
    /**
     * The wallet with an empty name stands for all accounts (see getWalletBalance); each other
     * wallet lists account names in its accounts field.
     */
    public ArrayList<Wallet> wallets;
    /**
     * Parsed into budgets by setUserScriptAndUpdateBudgets and stored in backups after the "---
     * userScript ---" marker.
     */
    public String userScript = "";
    public AccountsHistory accountsHistory;

    /**
     * The accounts list. It may hold null entries, which removeNullFromIncomes and
     * getActualAccounts strip out; lookups by name go through getAccount and accountExist.
     */
    public ArrayList<Income> incomes = new ArrayList<>();
    public ArrayList<Tag> tags = new ArrayList<>();
    /**
     * getFutureTransactions and getMonthCountSinceFirstTransaction depend on the order of this
     * list, so callers sort it through sortTransactions.
     */
    public ArrayList<Transaction> transactions = new ArrayList<>();

    public Settings settings = new Settings();
    public Guru guru = new Guru();
    /**
     * Being transient, this is null after deserialization and is rebuilt from userScript.
     * readBackupString calls budgets.clear(), so it needs checkBeforeStart to have run first.
     */
    public transient ArrayList<Budget> budgets;
    public CurrencyRates currencyRates = new CurrencyRates();

    public Data(Context c) {

    }

    /**
     * Must run once after loading and before other methods. It fills every null field and
     * normalizes tags, wallets and transactions so that later equals and length calls on their
     * strings cannot throw.
     */
    public void checkBeforeStart(Context context) {
        Logger.info("checkBeforeStart");
        if (accountsHistory == null) accountsHistory = new AccountsHistory();

        GV.checkDebugMode();
        if (tags.isEmpty()) { tags = SampleDataManager.getDefaultTags(context); }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        GV.latestLaunchDate = DateTime.today();

        if (settings == null) settings = new Settings();
        settings.checkBeforeStart(context);

        if (currencyRates == null) { currencyRates = new CurrencyRates(); }
        // A saved currency list replaces the static CurrencyRates.currencies by reference, so both
        // names point to one list from then on; updateToDefault runs after that swap.
        if (currencyRates.currenciesToSave == null) { currencyRates.currenciesToSave = new ArrayList<>(); } else {
            CurrencyRates.currencies = currencyRates.currenciesToSave;
        }
        currencyRates.updateToDefault();

        // A new wallet list always begins with the empty-named all-accounts wallet.
        if (wallets == null) { wallets = new ArrayList<>(); wallets.add(new Wallet("")); }

        // delete second "All accounts" wallet
        int i = 0;
        // getWallet("") returns the first empty-named wallet, so each call removes at most one
        // duplicate: three become two.
        for (Wallet w : wallets) { if (w.name.equals("")) i++; }
        if (i > 1) { wallets.remove(getWallet("")); }

        // Missing account names are gathered first and removed in a second pass, because removing
        // from w.accounts while iterating over it would throw ConcurrentModificationException.
        ArrayList<String> deleteAccounts = new ArrayList<>();
        for (Wallet w : wallets) { for (String a : w.accounts) { if (!accountExist(a)) { deleteAccounts.add(a); } } }
        for (Wallet w : wallets) { for (String a : deleteAccounts) { w.accounts.remove(a); } }

        for (Wallet w : wallets) { if (w.sortingType == null) { w.sortingType = AccountSortingType.lastUsed; } }

        // check tags
        for (Tag tag : tags) {
            // isGroupTag, getChildTags, deleteTag and renameTag all call parent.equals, so parent
            // must never stay null.
            if (tag.parent == null) { tag.parent = ""; }
            // Every tag of type both is forced under the "$Debt" parent, which is how the debt
            // check on the next lines finds it.
            if (tag.type == TransactionType.both) { tag.parent = "$Debt"; }
            // The default debt tag created below is black, so this recolors it the next time the
            // app starts.
            if (tag.color == Color.BLACK) { tag.color = MyStyle.getDebtColor(); }
        }
        // Tags with empty names are dropped. A null name would throw here.
        tags = tags.stream().filter((t) -> { return !t.name.isEmpty(); }).collect(Collectors.toCollection(ArrayList::new));

        // if no debt tag - add default
        boolean defaultDebtTagExist = false;
        for (Tag tag : tags) { if (tag.parent.equals("$Debt")) { defaultDebtTagExist = true; break; } }
        // The default debt tag is added only when other tags exist, and only when no tag yet has
        // "$Debt" as its parent.
        if (!defaultDebtTagExist && !tags.isEmpty()) { Tag tag1 = new Tag(context.getString(R.string.myBestFriend), Color.BLACK, TransactionType.both); tag1.parent = "$Debt"; tags.add(tag1); }

        // check transactions
        for (Transaction transaction : transactions) {
            if (transaction.description == null) { transaction.description = ""; }
            if (transaction.toIncome == null) { transaction.toIncome = ""; }
            if (transaction.deviceName == null) { transaction.deviceName = ""; }
            if (transaction.repeatMode == null) {transaction.repeatMode = ""; }
            // Any row whose source account is the "$Debt" marker is flagged as a forgiven debt.
            if (transaction.income.equals("$Debt")) { transaction.forgivenDebt = true; }
            // A transfer target is kept only when it matches tagName. With toIncome "Cash" and
            // tagName "Cash" the row stays a transfer; with tagName "Food" toIncome is cleared and
            // the row becomes an ordinary one.
            if (transaction.toIncome.length() > 0 && !transaction.toIncome.equals(transaction.tagName)) { transaction.toIncome = ""; }
        }

        if (GV.debugMode && GV.screenshotMode) loadScreenshotData(context);

        if (budgets == null) { budgets = new ArrayList<>(); }
        if (userScript == null) { userScript = ""; }
        // Rebuilds the transient budgets from the script. This also covers the case where the
        // script was just reset to empty.
        setUserScriptAndUpdateBudgets(userScript);

        if (guru == null) { guru = new Guru(); }
        guru.checkBeforeStart(context);
    }

    void loadScreenshotData(Context context) {
        SampleDataManager.loadSampleData(this, context);
    }

    /**
     * Builds the report text on the calling thread, then sends it from a new background thread,
     * because Android forbids network access on the main thread. The body is form-encoded with
     * filename, data, email and lang fields.
     */
    public void exportMonthReport(Context context, boolean updateSendingDate, DateTime date) {
        String bodyText = getMonthReport(date, context);

        new Thread(() -> {
            try {
                String lang = Locale.getDefault().toString();
                // date.month is zero-based, hence the +1: month 0 gives a name ending in ".1.txt".
                String data = "filename=" + context.getString(R.string.reportCaption) + date.year + "." + (date.month+1) + ".txt" +
                        "&data=" + URLEncoder.encode(bodyText, "UTF-8") + "&email=" + URLEncoder.encode(Singleton.data.settings.reportEmail, "UTF-8") + "&lang=" + lang;

                URL url = new URL(ServerAPI.uploadReport);
                // Authenticator.setDefault is process-wide, so this authenticator answers
                // credential challenges for every later URL connection in the app, not only this
                // one.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication("USERNAME", "PASSWORD".toCharArray());
                    }
                });
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Success is detected only by this marker in the response body. The sending
                    // date is updated only when the caller asked for it, and it is written from
                    // the background thread.
                    if (line.contains("mailSended")) {
                        if (updateSendingDate) { settings.reportSendingDate = new DateTime(); }
                        // Toasts must be shown on the UI thread, so this one is posted to the main
                        // looper.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Monetal send report.", Toast.LENGTH_SHORT).show());
                    }
                }
                wr.close();
                reader.close();
            } catch (Exception ignored) {
                // Exception sending mail
                return;
            }
            return;
        }).start();
    }

    /**
     * Replaces accounts, transactions, tags, wallets, budgets, skills and history with the
     * contents of a backup. settings is kept as it is, except the currency on a "c" line. Each
     * line's first tab-separated token selects its kind; a line that fails to parse is logged and
     * skipped, and the lines after it are still read.
     */
    public void readBackupString(Context context, String data) {
        transactions = new ArrayList<>();
        incomes = new ArrayList<>();
        tags = new ArrayList<>();
        wallets = new ArrayList<>();
        budgets.clear();
        guru = new Guru();
        accountsHistory = new AccountsHistory();

        String[] lines = data.split("\n");

        for (String line : lines) {
            try {
                String[] tokens = line.split("\t");

                if (tokens[0].equals("A")) { incomes.add(new Income(tokens)); }
                // Rows are appended without applying them; account sums come from the "A" lines as
                // stored.
                if (tokens[0].equals("T")) { addTransaction(new Transaction(tokens)); }

                // Fields are name, color, type and optional parent; if a name repeats, the first
                // occurrence wins.
                if (tokens[0].equals("t") && !tagExist(tokens[1])) { // not change existed tags properties
                    TransactionType type = TransactionType.payment;
                    // Color is written as "r.g.b" in decimal with the dot escaped for the regex;
                    // alpha is always 255, so "255.0.0" gives opaque red.
                    String[] rgb = tokens[2].split("\\.");
                    int argb = Color.argb(255, Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
                    // Any type text other than "income" or "both" stays payment.
                    if (tokens[3].equals("income"))  type = TransactionType.income;
                    if (tokens[3].equals("both"))  type = TransactionType.both;
                    Tag tag = new Tag(tokens[1], argb, type);
                    if (tokens.length == 5) tag.parent = tokens[4];
                    tags.add(tag);
                }

                if (tokens[0].equals("c") && tokens.length == 2) { settings.currency = tokens[1]; }
                try {
                    if (tokens[0].equals("s") && tokens.length > 1) {
                        // Every token after "s" is marked as a learned skill with a null context.
                        // Failures here are swallowed without the log entry the outer catch
                        // writes.
                        for (int i = 1; i < tokens.length; i++) { guru.markSkillLearned(tokens[i], null); }
                    }
                } catch (Exception e) {}

                // The wallet parses the whole raw line, not the split tokens.
                if (tokens[0].equals("w")) { Wallet wallet = new Wallet(tokens[1]); wallet.initFromString(line); wallets.add(wallet); }
                if (tokens[0].equals("S")) { accountsHistory.readLine(tokens); }

            } catch (Exception e) { Logger.error("Data import: couldn't read a line"); }
        }
        // The script is taken only when the marker appears exactly once. getBackupString writes a
        // newline after the marker, and the loop strips it so the script comes back unchanged.
        String[] tokens = data.split("--- userScript ---");
        if (tokens.length == 2) { userScript = tokens[1]; while (userScript.startsWith("\n")) { userScript = userScript.substring(1); } setUserScriptAndUpdateBudgets(userScript); }
        // getBackupString skips the empty-named wallet, so it is recreated here.
        if (!walletExists("")) { wallets.add(new Wallet("")); }
        Singleton.getInstance(context);
        // The history saved here is the one held by Singleton.data, not read from
        // this.accountsHistory directly.
        Singleton.data.accountsHistory.saveState(context);
    }

    /**
     * Removes the account from every wallet and from incomes; transactions that name it are left
     * as they are.
     */
    public void deleteAccount(Income account) {
        for (Wallet wallet : wallets) { wallet.accounts.remove(account.name); }
        incomes.remove(account);
    }

    /**
     * Leaves account sums unchanged; deleteTransactionEffectAccounts reverses a row's effect
     * before removing it.
     */
    public void deleteTransaction(Transaction t) {
        transactions.remove(t);
    }

    /**
     * Skips null entries, which incomes may contain.
     */
    public boolean accountExist(String name) {
        for (int i = 0; i < incomes.size(); i++) {
            Income incomeI = incomes.get(i);
            if (incomeI != null) {
                if (incomeI.name.equals(name)) return true;
            }
        }
        return false;
    }

    public Income getAccount(String name) {
        // A null name returns null at once, so callers can pass a row's toIncome directly.
        if (name == null) return null;
        for (Income income : incomes) {
            if (income != null){
                if (income.name.equals(name)) return income;
            }
        }
        return null;
    }

    /**
     * True when any tag names this tag as its parent.
     */
    public boolean isGroupTag(Tag tagCheck) {
        for (Tag tag : tags) { if (tag.parent.equals(tagCheck.name)) return true; }
        return false;
    }

    public Tag getTag(String name) {
        for (Tag tag : tags) { if (tag.name.equals(name)) { return tag; } }
        return null;
    }

    public boolean tagExist(String name) {
        return getTag(name) != null;
    }

    /**
     * Children of the deleted tag get an empty parent and so become top-level tags; a global
     * expense tag with the same name is cleared too.
     */
    public void deleteTag(String tagName) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).name.equals(tagName)) { tags.remove(i); }
        }
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).parent.equals(tagName)) { tags.get(i).parent = ""; }
        }
        if (settings.globalTagExpense.equals(tagName)) settings.globalTagExpense = "";
    }

    /**
     * An empty name is ignored because non-transfer rows have toIncome "", and renaming "" would
     * turn all of them into transfers. tagName is renamed too, since a transfer row keeps its
     * target account in tagName (see checkBeforeStart).
     */
    private void renameAccountInTransactions(String acc, String newName) {
        if (acc.isEmpty()) { return; }
        for (Transaction t : transactions) {
            if (t.income.equals(acc)) { t.income = newName; }
            if (t.toIncome.equals(acc)) { t.toIncome = newName; }
            if (t.tagName.equals(acc)) { t.tagName = newName; }
        }
    }

    /**
     * Returns each distinct date once, in the order it first appears, compared with
     * DateTime.equals through contains.
     */
    public ArrayList<DateTime> getDates(ArrayList<Transaction> transactions) {
        ArrayList<DateTime> dates = new ArrayList<>();
        for (int i = 0; i < transactions.size(); i++) { if (!dates.contains(transactions.get(i).date)) { dates.add(transactions.get(i).date); } }
        dates.trimToSize();
        return dates;
    }

    /**
     * Returns the rows shown for a month or year view and sets the GV year flags as a side effect.
     * A year later than the current one encodes a past year: year = 2*current - date.year + 1, so
     * current+1 maps to current and current+2 to the year before. The filter text adds tokens:
     * ">N" and "<N" set exclusive bounds in hundredths (">10" drops amounts up to 1000), "<>"
     * selects debts, "*" rows with a description, "+" and "-" sign. Any other text is a
     * case-insensitive substring search.
     */
    public ArrayList<Transaction> getTransactionsSuper(DateTime date, String accountFilter, String tagFilter, boolean filterShowDebt, String descriptionFilter) {
        GV.showingTotalForEveryYear = false;
        GV.showingYear = false;
        boolean yearMode = false;
        int year = date.year;
        if (date.year > new DateTime().year) { DateTime.yearMode = true; yearMode = true; year = 2 * (new DateTime().year) - (date.year) + 1; GV.showingYear = true;
        // If the earliest row, taken as transactions.get(0), is after the decoded year, the view
        // switches to showing all years.
        if (transactions.size() > 0) { if (transactions.get(0).date.year > year) { GV.showingTotalForEveryYear = true; GV.showingYear = false; }} } else { DateTime.yearMode = false; }
        ArrayList<Transaction> output = new ArrayList<>();
        ArrayList<String> activeDevices = settings.sync.getVisibleDevices();
        boolean debtFilter = descriptionFilter.contains("<>");
        boolean filterIsExpressionOrDebt = false; // expression like >1000
        boolean onlyLastDescription = false;
        boolean positiveOnly = false;
        boolean negativeOnly = false;
        String[] descriptionFilterSplit = descriptionFilter.split(" ");
        if (debtFilter) filterIsExpressionOrDebt = true;
        long moreThanFilter;
        long lessThanFilter;
        moreThanFilter = Long.MIN_VALUE;
		lessThanFilter = Long.MAX_VALUE;
        // Each bound token must begin with its operator, since the number is read from the second
        // character on. A token that does not parse, such as the ">" left over from "<>", is
        // ignored.
        for (String s : descriptionFilterSplit) { if (s.contains(">")) { try { moreThanFilter = ((long) (Double.valueOf(s.substring(1)) * 100)); filterIsExpressionOrDebt = true; } catch (Exception ignored) { }} if (s.contains("<")) { try { lessThanFilter = ((long) (Double.valueOf(s.substring(1)) * 100)); filterIsExpressionOrDebt = true; } catch (Exception ignored) { }}}
        // "*", "-" and "+" act as filters only when they stand alone or appear with another
        // expression, so text like "a-b" stays a plain search.
        if (descriptionFilter.equals("*") || (descriptionFilter.contains("*") && filterIsExpressionOrDebt)) { onlyLastDescription = true; filterIsExpressionOrDebt = true; }
        if (descriptionFilter.equals("-") || (descriptionFilter.contains("-") && filterIsExpressionOrDebt)) { negativeOnly = true; filterIsExpressionOrDebt = true; }
        if (descriptionFilter.equals("+") || (descriptionFilter.contains("+") && filterIsExpressionOrDebt)) { positiveOnly = true; filterIsExpressionOrDebt = true;}
        removeNullFromIncomes();
        ArrayList<String> tagNames = new ArrayList<>();
        tagNames.add(tagFilter);
        // When filterShowDebt is true, tagFilter must name an existing tag, because getChildTags
        // dereferences the tag it is given. Only direct children are added.
        if (filterShowDebt) { ArrayList<Tag> tagsBuff = getChildTags(getTag(tagFilter)); for (Tag t : tagsBuff) { tagNames.add(t.name); } }
        // The Total view shows non-transfer rows dated today or earlier whose tag and sub-tag
        // match. With the "#Repeated" filter it also includes "?" rows, whatever their date or
        // tag. A year of 3000 shows every year.
        if (accountFilter.equals("Total")) {
            boolean filterRepeated = tagFilter != null && tagFilter.equals("#Repeated");
            for (int i = 0; i < transactions.size(); i++) {
                Transaction t = transactions.get(i);
                if (t.date.year == year && (t.date.month == date.month || yearMode) || (date.year == 3000 || GV.showingTotalForEveryYear)) {
                    if ( (!t.date.isInFuture() &&
                            t.toIncome.equals("") &&
                            (tagNames.contains(t.tagName) || tagFilter == null) &&
                            ((t.getTagFromDescription().equals(GV.subTag)) || (t.tagName.equals(GV.subTag) && t.getTagFromDescription().equals(""))|| (GV.subTag == null)))
                            || (t.repeatMode.equals("?") && filterRepeated)
                    ) {
                        if (!activeDevices.contains(t.deviceName)) continue;
                        if (filterIsExpressionOrDebt) {
                            // In the Total view the debt filter removes every row, since this
                            // branch holds only non-transfer rows.
                            if (debtFilter) continue; // debt filter
                            if (onlyLastDescription && t.description.length() == 0) continue; // star filter
                            if (t.getAmount() <= moreThanFilter) continue; // > filter
                            if (t.getAmount() >= lessThanFilter) continue; // < filter
                            // Each sign check requires the other flag to be off, so "+ -" together
                            // keep both signs.
                            if (positiveOnly && t.absAmount("Total") <= 0 && !negativeOnly) continue; // + filter
                            if (negativeOnly && t.absAmount("Total") >= 0 && !positiveOnly) continue; // - filter
                            if (!descriptionFilter.contains(">") && !descriptionFilter.contains("<") && !onlyLastDescription && !positiveOnly && !negativeOnly && !t.description.toLowerCase().contains(descriptionFilter.toLowerCase())) { continue; }
                        } else { // not filter
                            // With no expression, an empty filter matches every row.
                            if (descriptionFilter.length() != 0) {
                                if (!t.description.toLowerCase().contains(descriptionFilter.toLowerCase())) continue;
                            }
                        }
                        output.add(t);
                    }
                }
            }
        } else {
            for (int i = 0; i < transactions.size(); i++) {
                Transaction t = transactions.get(i);
                // The account view keeps rows dated today or earlier that belong to the account
                // through income or toIncome and match the tags. It also keeps rows whose toIncome
                // equals tagFilter, and transfer rows whose income equals tagFilter.
                if (t.date.year == year && (t.date.month == date.month || yearMode) || GV.showingTotalForEveryYear) {
                    if ((t.date.compareTo(DateTime.today()) != 1) &&
                            ((tagNames.contains(t.tagName) || tagFilter == null) &&
                            (t.income.equals(accountFilter) || (t.toIncome != null && t.toIncome.equals(accountFilter)))
                                    || t.toIncome.equals(tagFilter)
                                    || t.income.equals(tagFilter) && !t.toIncome.equals(""))) {
                        if (!activeDevices.contains(t.deviceName)) continue;
                        if (filterIsExpressionOrDebt) {
                            // For a single account, the debt filter keeps only transfer rows.
                            if (debtFilter && t.toIncome.equals("")) continue; // debt filter
                            if (onlyLastDescription && t.description.length() == 0) continue; // star filter
                            if (t.getAmount() <= moreThanFilter) continue; // > filter
                            if (t.getAmount() >= lessThanFilter) continue; // < filter
                            if (positiveOnly && t.absAmount(accountFilter) <= 0 && !negativeOnly) continue; // + filter
                            if (negativeOnly && t.absAmount(accountFilter) >= 0 && !positiveOnly) continue; // - filter
                            if (!descriptionFilter.contains(">") && !descriptionFilter.contains("<") && !onlyLastDescription && !positiveOnly && !negativeOnly && !t.description.toLowerCase().contains(descriptionFilter.toLowerCase())) { continue; }
                        } else { // not filter
                            if (descriptionFilter.length() != 0) {
                                if (!t.description.toLowerCase().contains(descriptionFilter.toLowerCase())) continue;
                            }
                        }
                        output.add(t);
                    }
                }
            }
        }
        output.trimToSize();
        return output;
    }
    public void removeNullFromIncomes() {
        for (int i = 0; i < incomes.size(); i++) {
            // Stepping i back after a removal makes the loop check the element that moved into
            // that index.
            if (incomes.get(i) == null) { incomes.remove(i); i--; }
        }
    }

    /**
     * Decodes the year the same way getTransactionsForMonthReport's caller encodes it: only a
     * date.year above the current year decodes to a year up to the current one. Example: with the
     * current year Y, Y+1 decodes to Y and selects a whole year, while Y itself decodes to Y+1 and
     * selects month mode. The GV flags set here decide how getSumForTagForMonth filters.
     */
    public ArrayList<Transaction> getTransactionsForMonthReport(DateTime date) {
        ArrayList<Transaction> output = new ArrayList<>();
        int year = 2 * (new DateTime().year) - (date.year) + 1;
        GV.showingTotalForEveryYear = false;
        GV.showingYear = false;
        if (year <= DateTime.today().year) {
            for (int i = 0, transactionsSize = transactions.size(); i < transactionsSize; i++) {
                if ((transactions.get(i).date.year == year)) {
                    if (transactions.get(i).deviceName.isEmpty()) { // other devices not show in mobile app
                        output.add(transactions.get(i));
                    }
                }
            }
            if (output.size() == 0) {
                // When the year has no local rows, the live transactions list itself is returned
                // rather than a copy, so callers must not modify it. Rows from other devices are
                // then included as well.
                output = transactions;
                GV.showingTotalForEveryYear = true;
            } else { // only one year selected and it exist
                GV.showingYear = true;
            }
        } else {
            for (int i = 0, transactionsSize = transactions.size(); i < transactionsSize; i++) {
                if ((transactions.get(i).date.year == date.year) && (transactions.get(i).date.month == date.month)) {
                    if (transactions.get(i).deviceName.isEmpty()) { // other devices not show in mobile app
                        output.add(transactions.get(i));
                    }
                }
            }
        }
        output.trimToSize();
        return output;
    }

    /**
     * Distinct dates within the month and year of date, in the order they first appear.
     */
    public ArrayList<DateTime> getDates(DateTime date) {
        ArrayList<DateTime> dates = new ArrayList<>();
        for (int i = 0; i < transactions.size(); i++) { if (!dates.contains(transactions.get(i).date) && (transactions.get(i).date.year == date.year) && (transactions.get(i).date.month == date.month)) { dates.add(transactions.get(i).date); } }
        dates.trimToSize();
        return dates;
    }

    public void renameTag(String oldName, String name) {
        // oldName must exist: a missing tag makes getTag return null and the next line throws.
        Tag tag = getTag(oldName);
        tag.name = name;

        for (int i = 0; i < transactions.size(); i++) { if (transactions.get(i).tagName.equals(oldName)) { transactions.get(i).tagName = name; } }
        for (int i = 0; i < tags.size(); i++) { if (tags.get(i).parent.equals(oldName)) { tags.get(i).parent = name; }}
    }

    /**
     * Undoes a row's effect on both accounts, then removes it. For the target account there are
     * three cases: a rate of -1 on a non-main currency converts through CurrencyRates; matching
     * currencies use sum; otherwise sum*rate is used. Example: a payment of 500 at rate 2 across
     * currencies is undone as source +500 and target -1000, which matches what applyTransaction
     * added.
     */
    public void deleteTransactionEffectAccounts(Transaction transaction) {
        Income account = getAccount(transaction.income);
        Income toAccount = getAccount(transaction.toIncome);

        if (transaction.type == TransactionType.income) {
            if (account != null) account.sum -= transaction.sum;
            if (toAccount != null) {
                if (!toAccount.currency.equals(settings.currency) && transaction.rate == -1) {
                    toAccount.sum += CurrencyRates.convert(transaction.sum, transaction.currency, toAccount.currency);
                } else {
                    if (account != null && toAccount.currency.equals(account.currency)) {
                        toAccount.sum += transaction.sum;
                    } else {
                        toAccount.sum += transaction.sum * transaction.rate;
                    }
                }
            }
        }
        if (transaction.type == TransactionType.payment) {
            if (account != null) account.sum += transaction.sum;
            if (toAccount != null) {
                if (!toAccount.currency.equals(Singleton.data.settings.currency) && transaction.rate == -1) {
                    toAccount.sum -= CurrencyRates.convert(transaction.sum, transaction.currency, toAccount.currency);
                } else {
                    if (account != null && toAccount.currency.equals(account.currency)) {
                        toAccount.sum -= transaction.sum;
                    } else {
                        toAccount.sum -= transaction.sum * transaction.rate;
                    }
                }
            }
        }
        deleteTransaction(transaction);
    }
    /**
     * Applies the row to account sums, then appends it; this is the pairing that
     * deleteTransactionEffectAccounts reverses.
     */
    public void addTransactionSafe(Transaction transaction) {
        applyTransaction(transaction);
        addTransaction(transaction);
    }
    /**
     * A payment takes sum from the source account and adds sum*rate to the target; an income does
     * the reverse. A missing account on either side is skipped.
     */
    public void applyTransaction(Transaction transaction) {
        Income account = getAccount(transaction.income);
        Income toAccount = getAccount(transaction.toIncome);

        if (transaction.type == TransactionType.payment) {
            if (account != null) account.sum -= transaction.sum;
            if (toAccount != null) toAccount.sum += transaction.sum * transaction.rate;
        }
        if (transaction.type == TransactionType.income) {
            if (account != null) account.sum += transaction.sum;
            if (toAccount != null) toAccount.sum -= transaction.sum * transaction.rate;
        }
    }

    /**
     * Returns direct children only; parent must be non-null.
     */
    public ArrayList<Tag> getChildTags(Tag parent) {
        ArrayList<Tag> childs = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) { if (tags.get(i).parent.equals(parent.name)) { childs.add(tags.get(i)); }}
        return childs;
    }

    /**
     * Adds absAmount("Total") over the tag's rows. Rows with any repeatMode, including "?", are
     * left out.
     */
    public long getDebtForTag(Tag tag) {
        long sum = 0;
        for (Transaction t : transactions) {
            if (t.tagName.equals(tag.name) && t.repeatMode.isEmpty()) {
                sum += t.absAmount("Total"); } }
        return sum;
    }

    /**
     * Builds the report from the top down: caption, accounts total, one line per account, income
     * tags, expense tags, then each date of the month with its non-transfer rows. Section headers
     * are inserted at the front once their totals are known.
     */
    public String getMonthReport(DateTime date, Context context) {
        StringBuilder output = new StringBuilder();

        // accounts total
        long fullSum = 0;
        for (int i = 0; i < incomes.size(); i++) {
            Income income = incomes.get(i);
            output.append("  ").append(income.name).append(":\t").append(GV.intToMoney(income.sum));
            // An account in a foreign currency with a non-zero sum also shows its currency symbol
            // and its approximate value from getAmount; fullSum adds getAmount for every account.
            if (!income.currency.equals(Singleton.data.settings.currency) && income.sum != 0) {
                String currencySymbol = CurrencyRates.getCurrencySymbol(incomes.get(i).currency);
                output.append(currencySymbol).append(", ~").append(GV.intToMoney(income.getAmount()));
            }
            output.append("\n");
            fullSum += incomes.get(i).getAmount();
        }
        output.insert(0, context.getString(R.string.tabAccountsName) + ":\t" + GV.intToMoney(fullSum) + "\n" + "---------------------------\n");
        // Inserted at index 0 after the total line, so the caption ends up first.
        output.insert(0, context.getString(R.string.reportCaption) + date.getMonth() + " " + date.year + "\n\n\n");

        StringBuilder incomeLines = new StringBuilder();

        // incomes
        ArrayList<Transaction> transactionsUsing = getTransactionsForMonthReport(date);
        long sumTagIncome = 0;
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).type == TransactionType.income) {
                long sumForTagForMonth = getSumForTagForMonth(tags.get(i), date, transactionsUsing);
                // Tags with a zero sum are left out of the report.
                if (sumForTagForMonth != 0) {
                    incomeLines.append("  ").append(tags.get(i).name).append("\t+").append(GV.intToMoney(sumForTagForMonth)).append("\n");
                    sumTagIncome += sumForTagForMonth;
                }
            }
        }
        incomeLines.append("\n\n\n");
        // The income header is added only when the total is non-zero; the blank lines after it are
        // appended either way.
        if (sumTagIncome != 0) incomeLines.insert(0, "\n\n" + context.getString(R.string.income) + "\t+" + GV.intToMoney(sumTagIncome) + "\n" + "---------------------------\n");
        String outputIncomes = incomeLines.toString();
        StringBuilder report = new StringBuilder();

        // expenses
        long expenseSum = 0;
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).type == TransactionType.payment) {
                long sumForTagForMonth = getSumForTagForMonth(tags.get(i), date, transactionsUsing);
                if (sumForTagForMonth != 0) {
                    report.append("  ").append(tags.get(i).name).append("\t-").append(GV.intToMoney(sumForTagForMonth)).append("\n");
                    expenseSum += sumForTagForMonth;
                }
            }
        }
        if (expenseSum != 0) { report.append("\n\n\n"); report.insert(0, context.getString(R.string.expense) + "\t-" + GV.intToMoney(expenseSum) + "\n" + "---------------------------\n"); }
        // Prepending the incomes and then the account block gives the final order: accounts,
        // incomes, expenses.
        report.insert(0, outputIncomes);
        report.insert(0, output);

        // transactions
        report.append(context.getString(R.string.transactions)).append("\n");
        report.append("---------------------------").append("\n");
        // The row listing uses the month of date and scans the full transactions list, not the
        // filtered transactionsUsing.
        ArrayList<DateTime> dates = getDates(date);
        for (int i = 0; i < dates.size(); i++) {
            report.append("\n").append(dates.get(i).toStringWP()).append("\n");
            for (int ii = 0; ii < transactions.size(); ii++) {
                Transaction t = transactions.get(ii);
                if (t.date.equals(dates.get(i))) {
                    if (t.toIncome.isEmpty()) {
                        if (t.type == TransactionType.income) { report.append("  +").append(GV.intToMoney(t.sum)).append("\t").append(t.tagName); } else { report.append("  -").append(GV.intToMoney(t.sum)).append("\t").append(t.tagName); }
                        if (!t.description.isEmpty()) { report.append(" (").append(t.description).append(")"); }
                        report.append(", ").append(t.income);
                        report.append("\n");
                    }
                }
            }
        }
        return report.toString();
    }

    /**
     * Sums getAmount for non-transfer rows whose tag is exactly this tag; child tags are not
     * included.
     */
    private long getSumForTagForMonth(Tag tag, DateTime date, ArrayList<Transaction> transactionsSorted) {
        long sum = 0;
        for (Transaction t : transactionsSorted) {
            if (t.toIncome.isEmpty()) {
                // A whole-year report (see getTransactionsForMonthReport) takes every row it got.
                if (GV.showingYear || GV.showingTotalForEveryYear || t.date.year == date.year && t.date.month == date.month) {
                    if (t.tagName.equals(tag.name)) sum += t.getAmount();
                }
            }
        }
        return sum;
    }

    /**
     * Writes sections in this order: accounts, own transactions, tags, named wallets, history,
     * currency, skills, then the script marker. The script must stay last, because
     * readBackupString treats everything after the marker as script.
     */
    public String getBackupString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < incomes.size(); i++) {
            str.append(incomes.get(i).getExportString());
        }
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            if (!t.isInternal()) continue;
            str.append(t.getExportString());
        }
        for (int i = 0; i < tags.size(); i++) {
            str.append(tags.get(i).getExportString());
        }
        for (int i = 0; i < wallets.size(); i++) {
            Wallet wallet = wallets.get(i);
            // The all-accounts wallet is not written; readBackupString recreates it.
            if (wallet.name.length() == 0) continue;
            str.append(wallet.getExportString()).append("\n");
        }
        str.append(accountsHistory.exportStrings());
        str.append("c\t").append(settings.currency).append("\n");
        // Skills are read from Singleton.data.guru, not this.guru.
        str.append(Singleton.data.guru.getExportString());
        str.append("\n\n\n--- userScript ---\n").append(userScript);
        return str.toString();
    }

    /**
     * Concatenates the export lines of rows for which needsToSync is true.
     */
    public String getSyncData() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            if (!t.needsToSync()) continue;
            data.append(t.getExportString());
        }
        return data.toString();
    }

    /**
     * Removes every row with a non-empty deviceName, walking backwards so removals do not shift
     * rows not yet visited; account sums are not touched.
     */
    public void deleteSyncTransactionsNoEffectToAccounts() {
        for (int i = transactions.size()-1; i >= 0; i--) {
            if (transactions.get(i).deviceName.length() == 0) continue; // if not sync transaction ignoring
            transactions.remove(transactions.get(i)); // just delete
        }
    }

    /**
     * Same as the overload above, but only for rows of the given device.
     */
    public void deleteSyncTransactionsNoEffectToAccounts(String deviceName) {
        for (int i = transactions.size()-1; i >= 0; i--) {
            if (!transactions.get(i).deviceName.equals(deviceName)) continue; // if not this sync device transaction - ignoring
            transactions.remove(transactions.get(i)); // just delete
        }
    }

    // Replaces the external transactions with the given ones; transactions older than this
    // device's earliest own transaction are added and removed without affecting account sums.
    public void mergeSyncTransactions(ArrayList<Transaction> externTransactions) {
        // Year 3000 is a sentinel meaning the list holds no own transactions.
        DateTime allTransactionStartDate = new DateTime(1, 1, 3000);
        for (Transaction t : transactions) {
            // compareTo returning 1 means the current start is later than t.date, so the earlier
            // date replaces it.
            if (t.isInternal() && allTransactionStartDate.compareTo(t.date) == 1) { allTransactionStartDate = t.date; }
        }

        // The loop runs backwards so that removing an element does not shift the ones still to
        // visit. deleteTransactionEffectAccounts reverses a row's effect on account sums before
        // removing it; rows that were added without effect are only removed.
        for (int i = transactions.size()-1; i >= 0; i--) {// audit for all external and internal transactions
            Transaction t = transactions.get(i);
            if (t.isExternal()) {
                if (t.date.compareTo(allTransactionStartDate) == -1 && allTransactionStartDate.year != 3000) {
                    transactions.remove(t); // just delete
                } else {
                    deleteTransactionEffectAccounts(t);
                }
            }
        }


        for (int i = 0; i < externTransactions.size(); i++) { // add external transactions (internals already exist)
            Transaction t = externTransactions.get(i);
            // Incoming rows older than allTransactionStartDate are appended without touching
            // sums; the rest are applied to sums. With no own rows, every row is applied.
            if (t.date.compareTo(allTransactionStartDate) == -1 && allTransactionStartDate.year != 3000) {
                addTransaction(t); // just add
            } else {
                addTransactionSafe(t);
            }
        }
    }

    /**
     * getFutureTransactions relies on this order putting future rows at the end of the list.
     */
    public void sortTransactions() {
        Collections.sort(transactions);
    }

    /**
     * Walks the sorted list from the end and collects rows dated after today on visible devices
     * that match the account, or all rows when account is "Total". A null account returns an empty
     * list.
     */
    public ArrayList<Transaction> getFutureTransactions(String tagFilter, String account) {
        if (account == null) return new ArrayList<>();
        sortTransactions();
        ArrayList<Transaction> output = new ArrayList<>();
        ArrayList<String> activeDevices = settings.sync.getVisibleDevices();
        for (int i = transactions.size()-1; i >= 0; i--) {
            Transaction t = transactions.get(i);
            if (t == null || t.income == null || t.toIncome == null || t.deviceName == null) continue;
            if (t.date.compareTo(DateTime.today()) == 1 && activeDevices.contains(t.deviceName)) {
                if (account.equals("Total") || account.equals(t.income) || account.equals(t.toIncome)) {
                    if (tagFilter == null || tagFilter.equals(t.tagName)) {
                        output.add(t);
                    }
                }
            }
            // The first row dated before today ends the loop; rows dated today are neither
            // collected nor stop it.
            if (t.date.compareTo(DateTime.today()) == -1) i = -1;
        }
        return output;
    }

    /**
     * Only appends: no sorting and no change to account sums.
     */
    public void addTransaction(Transaction t) {
        transactions.add(t);
    }

    /**
     * On a miss, returns a new empty-named wallet that is not in the list, so changes to it are
     * not kept.
     */
    public Wallet getWallet(String name) {
        for (int i = 0; i < wallets.size(); i++) {
            Wallet w = wallets.get(i);
            if (w.name.equals(name)) { return w; }
        }
        return new Wallet("");
    }

    public long getWalletBalance(Wallet wallet) {
        long output = 0;
        // The empty-named wallet sums getAmount over every account; a named wallet sums only the
        // names it lists that still exist.
        if (wallet.name.isEmpty()) { // all accounts wallet
            for (int a = 0; a < incomes.size(); a++) {
                output += incomes.get(a).getAmount();
            }
        } else { // normal wallet
            for (int a = 0; a < wallet.accounts.size(); a++) {
                Income income = getAccount(wallet.accounts.get(a));
                if (income != null) { output += income.getAmount(); }
            }
        }
        return output;
    }

    public void deleteWallet(WalletView wallet) {
        // Wallets are matched by name, not by object.
        for (int i = 0; i < wallets.size(); i++) { if (wallets.get(i).name.equals(wallet.wallet.name)) { wallets.remove(i); }}  //delete wallet
        wallets.trimToSize();
    }
    public boolean walletExists(String name) {
        for (int i = 0; i < wallets.size(); i++) { if (wallets.get(i).name.equals(name)) { return true; } }
        return false;
    }
    public int getActualAccountsNumber() {
        int output = 0;
        for (int i = 0; i < incomes.size(); i++) {
            Income incomeI = incomes.get(i);
            if (incomeI != null) output++;
        }
        return output;
    }

    /**
     * For each template row (repeatMode non-empty and not "?") dated today or earlier, adds "?"
     * copies for its own date and for each later repeat date up to today, then moves the template
     * to the first repeat date after today. Example: with dates D, D1 and D2, where D and D1 are
     * not after today and D2 is, it makes copies at D and D1 and moves the template to D2.
     */
    public void checkRepeatedTransactions() {
        ArrayList<Transaction> addLater = new ArrayList<>();
        for (int i = transactions.size()-1; i >=0; i--) {
            Transaction t = transactions.get(i);
            if (transactions.get(i).repeatMode.length() != 0 && !transactions.get(i).repeatMode.equals("?") && transactions.get(i).date.compareTo(DateTime.today()) != 1) {

                Transaction copy = copyTransaction(t);
                copy.repeatMode = "?";
                addLater.add(copy);

                DateTime buffDate = t.date;
                DateTime nextDate = buffDate.getNextRepeatDate(t.repeatMode);
                while (nextDate.compareTo(DateTime.today()) != 1) {
                    Transaction copyX = copyTransaction(t);
                    copyX.date = nextDate;
                    copyX.repeatMode = "?";
                    addLater.add(copyX);
                    buffDate = nextDate;
                    nextDate = buffDate.getNextRepeatDate(t.repeatMode);
                }
                t.date = buffDate.getNextRepeatDate(t.repeatMode);
            }
        }
        // Copies are added after the scan so the backwards loop never visits them. A "#force" copy
        // loses the marker, becomes an ordinary row and is applied to account sums; other copies
        // are stored as "?" rows without changing sums.
        for (Transaction t : addLater) {
            if (t.description.contains("#force")) {
                t.description = t.description.replace("#force", "");
                t.repeatMode = "";
                addTransactionSafe(t);
            } else {
                addTransaction(t);
            }
        }
    }

    /**
     * Copies field by field; date is shared by reference with the source row.
     */
    public Transaction copyTransaction(Transaction transaction) {
        Transaction c = new Transaction();
        c.repeatMode = transaction.repeatMode;
        c.date = transaction.date;
        c.currency = transaction.currency;
        c.description = transaction.description;
        c.deviceName = transaction.deviceName;
        c.rate = transaction.rate;
        c.income = transaction.income;
        c.sum = transaction.sum;
        c.type = transaction.type;
        c.toIncome = transaction.toIncome;
        c.tagName = transaction.tagName;
        c.merged = transaction.merged;
        c.external = transaction.external;
        return c;
    }

    /**
     * Counts rows whose repeatMode is "?"; the list is also sorted as a side effect.
     */
    public int countOverdueTransactions() {
        sortTransactions();
        int output = 0;
        for (int i = 0; i < transactions.size(); i++) { if (!transactions.get(i).repeatMode.equals("?")) { } else { output++; }}
        return output;
    }


    /**
     * Strips nulls from incomes in place, then returns a new list holding the same Income objects.
     */
    public ArrayList<Income> getActualAccounts() {
        ArrayList<Income> output = new ArrayList<>();
        incomes.removeIf(Objects::isNull);
        for (Income a : incomes) { output.add(a); }
        return output;
    }

    public void loadSampleData(Context context) {
        loadScreenshotData(context);
        setUserScriptAndUpdateBudgets(userScript);
    }


    /**
     * Rules per line: comments are skipped; "key:value" with exactly one colon becomes Budget(key,
     * value); keys starting with "title" become "title" with leading spaces removed from the
     * value; "space" adds a spacer; a single token longer than three characters becomes
     * Budget(name). For example, "title:  Food" gives ("title", "Food"), while "a:b:c" and "abc"
     * are skipped. Because split drops trailing empty parts, "limit:" is treated like "limit".
     */
    public void setUserScriptAndUpdateBudgets(String script) {
        userScript = script;
        budgets = new ArrayList<>();
        String[] lines = script.split("\n");
        for (String l : lines) {
            if (isComment(l)) { continue; }
            String[] t = l.split(":");
            if (t.length == 2) {
                if (t[0].startsWith("title")) {
                    t[0] = "title";
                    while (t[1].startsWith(" ")) {
                        t[1] = t[1].substring(1);
                    }
                }
                budgets.add(new Budget(t[0], t[1]));
            } else if (l.equals("space")) {
                budgets.add(new Budget("space"));
            } else if (t.length == 1 && t[0].length() > 3) {
                budgets.add(new Budget(t[0]));
            }
        }
    }

    /**
     * Only plain spaces are removed, so a line indented with a tab before "//" is not treated as a
     * comment.
     */
    private boolean isComment(String a) {
        // remove spaces
        a = a.replace(" ", "");
        return a.startsWith("//");
    }

    /**
     * Moves every row of selectedTag to the destination and keeps the old name in the description:
     * "lunch" under "Cafe" becomes "Cafe: lunch". The source tag is then deleted, so its children
     * become top-level tags.
     */
    public void mergeTags(Tag selectedTag, Tag selectedDestinationTag) {
        for (Transaction t : transactions) {
            if (t.tagName.equals(selectedTag.name)) {
                t.tagName = selectedDestinationTag.name;
                if (t.description.length() == 0) { t.description = selectedTag.name; } else { t.description = selectedTag.name + ": " + t.description; }
            }
        }
        deleteTag(selectedTag.name);
    }

    public boolean accountHasTransactions(Income account) {
        for (Transaction t : transactions) {
            if (t.income.equals(account.name) || t.toIncome.equals(account.name)) { return true; }
        }
        return false;
    }

    /**
     * Returns the first account with this widget id, or null if none has it.
     */
    public Income getAccountbyWidgetId(int widget) {
        for (Income a : incomes) {
            if (a.widget == widget) return a;
        }
        return null;
    }

    /**
     * Returns tags of the given type whose parent equals globalTag; passing "" returns the
     * top-level tags.
     */
    public ArrayList<Tag> getHeadTagsForExpenseMode(TransactionType type, String globalTag) {
        ArrayList<Tag> output = new ArrayList<>();
        for (Tag t : tags) {
            if (t.type == type && t.parent.equals(globalTag)) {
                output.add(t);
            }
        }
        return output;
    }

    public boolean needToAskForBackup() {
        // All three conditions must hold: both dates' diff() below -90 and more than 1000
        // transactions.
        final boolean needBackup = settings.lastBackupDate.diff() < -90;
        final boolean askedLongAgo = settings.lastBackupAlertDate.diff() < -90;
        final boolean mustBeManyTransactions = transactions.size() > 1000;
        return needBackup && askedLongAgo && mustBeManyTransactions;
    }

    /**
     * Reads Singleton.data.transactions and expects it sorted and non-empty, since it indexes the
     * first and last rows. The count includes both end months: a first row in month 3 of year Y
     * and a last row in month 1 of Y+1 give 12 + (1 - 3) + 1 = 11.
     */
    public int getMonthCountSinceFirstTransaction () {
        ArrayList<Transaction> transactions = Singleton.data.transactions;
        return ( (transactions.get(transactions.size()-1).date.year - transactions.get(0).date.year)*12 + (transactions.get(transactions.size()-1).date.month - transactions.get(0).date.month)+1);
    }


    // Rename methods
    private void renameAccountInWallets(String acc, String newName) {
        for (Wallet wallet : wallets) {
            // Replaces matching names in place in each wallet's list.
            wallet.accounts.replaceAll(s -> s.equals(acc) ? newName : s);
        }
    }


    /**
     * Updates transactions, history and wallets; the Income object's own name is not changed here.
     */
    public void renameAccount(String acc, String newName) {
        renameAccountInTransactions(acc, newName);
        accountsHistory.renameAccount(acc, newName);
        renameAccountInWallets(acc, newName);
    }

    /**
     * Adds getAmount for payment rows whose diff() is 0; only the type is checked, so transfer
     * rows of type payment count too.
     */
    public long getTodayExpenses() {
        long sum = 0;
        for (Transaction transaction : transactions) {
            if (transaction.date.diff() == 0) {
                if (transaction.type == TransactionType.payment) {
                    sum += transaction.getAmount();
                }
            }
        }
        return sum;
    }
}
