/*
 * Sends usage events, errors, screen views and a user profile to YandexMetrica. Each reporting
 * method first returns without sending when debug mode is on and debug sending is off, or when
 * screenshot mode is on. The nested Event enum lists event names, and Screen holds screen name
 * strings. logScreen drops a report that repeats the last screen sent. logUserProperties builds a
 * profile from Singleton.data and ignores any exception.
 */
package com.telvitix.monetal.models;

import android.content.Context;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.activitySettings.BackupService;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public enum Event {
        publicModeEnabled,

        addTransaction,
        addWallet,
        addTag,
        addAccount,

        tapCurrency,
        tapConfirmTransactions,
        backupOutdatedClick,

        tapAccountTransactions,
        tapTotalTransactions,
        tapAddIncome,
        tapAddExpense,
        tapGuruProgress,

        outdatedRatesReadMore,
        outdatedRatesVerifySafari,

        // tag editor
        showChildTags,
        hideChildTags,
        tapTagTransactions,

        // backup reminder
        iWantEnableBackup,
        iWantIgnoreBackup,

        // debts
        tapForgiveDebt,
        tapReturnDebt,

        addNote,

        // add transaction
        tapDate,

        // budgets
        globalTagEnabled,

        // transactions
        deleteTransaction,
        tapSplitTransaction,
        tapEditTransaction,
        addNoteFromTransactions,
        shareTransactions,
        searchInTransactions,
        tapToConvertTransactionSum,
        confirmTransaction,
        rejectTransaction,
        tapNextPeriod,
        tapPreviousPeriod,

        // settings
        tapBackupData,
        backupDone,
        backupError,
        tapRestoreBackup,
        restoreBackupDone,
        restoreBackupError,
        importData,
        exportData,
        eraseData,

        // guru skills
        readAboutSkill,
        skillLearned,
        basicSkillsLearned,

        // site visits
        visitSiteArticle,
        visitSite,
        visitForum,
        visitTwitter,

        // email
        sendUsEmail,
    }

    /**
     * Last screen name actually sent. It starts empty and changes only when a report goes out.
     */
    static String lastLoggedScreen = "";

    public static void reportEvent(String eventName) {

        // && binds tighter than ||, so screenshot mode suppresses reports whatever the debug flags
        // are.
        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        YandexMetrica.reportEvent(eventName);
    }

    /**
     * Sends the event with a single attribute whose key is skill.
     */
    public static void reportSkillEvent(String eventName, String skillName) {

        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("skill", skillName);
        YandexMetrica.reportEvent(eventName, eventAttributes);
    }

    /**
     * Sends the site name as a single attribute, under the key skill.
     */
    public static void reportSiteVisitEvent(String eventName, String siteName) {

        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("skill", siteName);
        YandexMetrica.reportEvent(eventName, eventAttributes);
    }

    /**
     * The repeat check comes before the mode check, and lastLoggedScreen is set only when a report
     * is sent. Screens A, A, B send A and then B.
     */
    public static void logScreen(String screenName) {

        if (lastLoggedScreen.equals(screenName))
            return;

        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        lastLoggedScreen = screenName;
        YandexMetrica.reportEvent(screenName);
    }

    /**
     * Passes the message and exception on as an error report, under the same mode checks.
     */
    public static void reportError(String message, Exception error) {

        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        YandexMetrica.reportError(message, error);
    }

    /**
     * Sends the USD balance, the counts of wallets, accounts, transactions and tags, and settings
     * flags; a non-empty password counts as enabled. Any exception while building or sending is
     * caught and ignored, and then no profile is sent.
     */
    public static void logUserProperties(Context context) {

        if (GV.debugMode && !GV.sentAnalyticsInDebugMode || GV.screenshotMode)
            return;

        try {
            Singleton.getInstance(context);
            Data data = Singleton.data;
            UserProfile userProfile = UserProfile.newBuilder()
                    .apply(Attribute.customNumber("balanceUSD").withValue(getBalanceUSD()))
                    .apply(Attribute.customNumber("wallets").withValue(data.wallets.size()))
                    .apply(Attribute.customNumber("accounts").withValue(data.incomes.size()))
                    .apply(Attribute.customNumber("transactions").withValue(data.transactions.size()))
                    .apply(Attribute.customNumber("tags").withValue(data.tags.size()))
                    .apply(Attribute.customString("currency").withValue(data.settings.currency))
                    .apply(Attribute.customString("theme").withValue(data.settings.theme.name()))
                    .apply(Attribute.customBoolean("isPasswordEnabled").withValue(!data.settings.password.isEmpty()))
                    .apply(Attribute.customBoolean("isDecimalsEnabled").withValue(data.settings.showDecimals))
                    .apply(Attribute.customBoolean("isSyncEnabled").withValue(data.settings.sync.isEnabled()))
                    .apply(Attribute.customBoolean("isBackupEnabled").withValue(BackupService.isEnabled(context)))
                    .apply(Attribute.customBoolean("isAutoHideKeyboardEnabled").withValue(data.settings.hideKeyboard))
                    .apply(Attribute.customBoolean("isSoundsEnabled").withValue(data.settings.enableSounds))
                    .apply(Attribute.customBoolean("hasBudgetLimits").withValue(hasBudgetLimits(context)))
                    .build();

            YandexMetrica.reportUserProfile(userProfile);
        }
        catch (Exception ignore) {

        }
    }

    /**
     * Divides the balance of the wallet from getWallet("") by 100, converts it from the settings
     * currency to USD and truncates it to a long; 250000 becomes 2500 before conversion.
     */
    static long getBalanceUSD() {
        long balanceUSD = (long)CurrencyRates.convert(Singleton.data.getWalletBalance(Singleton.data.getWallet("")) / 100, Singleton.data.settings.currency, "USD");

        // A zero or negative balance is reported as 0.
        if (balanceUSD <= 0)
            balanceUSD = 0;

        return balanceUSD;
    }

    /**
     * Returns true as soon as one budget has a non-empty limit string, and false when there are no
     * budgets.
     */
    static boolean hasBudgetLimits(Context context) {
        Singleton.getInstance(context);

        for (Budget budget : Singleton.data.budgets) {
            if (!budget.limit.equals(""))
                return true;
        }

        return false;
    }

    /**
     * Screen name strings, each starting with "Screen ". logScreen sends the name it is given as a
     * plain event.
     */
    public static class Screen {
        public static String about = "Screen about";
        public static String accounts = "Screen accounts";
        public static String addAccount = "Screen add account";
        public static String addTransaction = "Screen add transaction";
        public static String budgetEditor = "Screen budget editor";
        public static String commandLine = "Screen commandline";
        public static String debts = "Screen debts";
        public static String expenses = "Screen expenses";
        public static String help = "Screen help";
        public static String password = "Screen password";
        public static String settings = "Screen settings";
        public static String tagEditor = "Screen tag editor";
        public static String transactions = "Screen transactions";
    }
}
