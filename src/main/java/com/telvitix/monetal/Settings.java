/*
 * Holds user preferences and app state as a serializable object, and checkBeforeStart repairs it
 * after loading. That method fills in defaults for missing or zero fields, picks a currency from
 * the device locale when none is set, replaces an incomplete sync setup, and loads Dropbox
 * credentials from a file. The sync fix-up at the end depends on the sync repair before it, so the
 * order of the steps matters.
 */
package com.telvitix.monetal;

import android.content.Context;

import com.telvitix.monetal.models.AccountsHistory;
import com.telvitix.monetal.models.Theme;
import com.dropbox.core.oauth.DbxCredential;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Settings implements Serializable {    
    static final long serialVersionUID = 1L;
    public boolean hideKeyboard = true;
    public boolean showDecimals = false;



    public boolean     exportReports = false;
    public DateTime    reportSendingDate;
    public String      reportEmail = "";



    public String      password = "";
    public long        timeInBackground = 0;
    public String      currency = "";
    /**
     * A value of 0 is treated as unset and reset to 7 by checkBeforeStart.
     */
    public int         backupInterval = 7;
    public String      currentWallet = "";
    public String      installDate;
    public Sync sync;
    public DateTime currencyUpdateDate;
    public ArrayList<String> showThisRatesInverted;
    public DateTime lastBackupDate;
    public AccountsHistory.Period accountsHistoryPeriod = AccountsHistory.Period.last30Days;
    public DateTime lastBackupAlertDate;
    public boolean showNoEffectCommand = false;
    public boolean leftHandler = false;
    public boolean enableSounds = true;
    /**
     * Transient, so it is never serialized; checkBeforeStart reads it again from the "dbxFile"
     * file in the app's files directory.
     */
    public transient DbxCredential dbxCredential = null;
    public Theme theme = Theme.Default;
    public boolean isLightMode = true;
    public String globalTagExpense = "";


    // load from file failed or not:
    public void checkBeforeStart(Context context) {
        if (showThisRatesInverted==null)
            showThisRatesInverted = new ArrayList<>();
        if (currentWallet==null)
            currentWallet ="";
        if (backupInterval==0)
            backupInterval=7;
        if (installDate ==null)
            installDate ="";
        if (currencyUpdateDate ==null) {
            currencyUpdateDate = new DateTime();
            currencyUpdateDate.year =2012;
        }
        if (password ==null)
            password="";
        if (lastBackupDate ==null)
            lastBackupDate = new DateTime();
        if (lastBackupAlertDate==null)
            lastBackupAlertDate = new DateTime("01.01.2023");
        // A currency is chosen only when none is stored, from the country code of the default
        // locale, e.g. "CZ" gives "CZK"; every country not listed gets "EUR".
        if (currency==null || currency.equals("")) {
            String countryID = Locale.getDefault().getCountry();
            switch (countryID) {
                case "RU":
                    currency = "RUB";
                    break;
                case "UK":
                case "GB":
                    currency = "GBP";
                    break;
                case "US":
                    currency = "USD";
                    break;
                case "AU":
                    currency = "AUD";
                    break;
                case "CZ":
                    currency = "CZK";
                    break;
                case "TW":
                    currency = "TWD";
                    break;
                case "CN":
                    currency = "CNY";
                    break;
                case "BY":
                    currency = "BYN";
                    break;
                case "UA":
                    currency = "UAH";
                    break;
                case "JP":
                    currency = "JPY";
                    break;
                default:
                    currency = "EUR";
            }
        }
        if (reportSendingDate ==null)
            reportSendingDate = new DateTime();
        // A sync object that lacks either device field or its own device name is replaced as a
        // whole, discarding any partial sync state.
        if (sync==null || sync.otherDevices==null || sync.myDevice ==null || sync.myDevice.name==null)
            sync = new Sync();
        if (globalTagExpense == null)
            globalTagExpense = "";
        if (theme == null)
            theme = Theme.Default;
        if (reportEmail == null)
            reportEmail="";

        // Any failure, such as a missing file, is ignored and leaves dbxCredential unchanged.
        try {
            File dbxFile = new File(context.getFilesDir(), "dbxFile");
            dbxCredential = DbxCredential.Reader.readFromFile(dbxFile);
        } catch (Exception ignored) {
        }

        // Relies on the sync repair above, which guarantees that sync and myDevice are non-null
        // here.
        if (sync.isEnabledButNoVisibleDevices()==true)
           sync.myDevice.visible=true;

        // A null period from loaded data defaults to lifelong, while a newly created Settings
        // starts with last30Days.
        if (accountsHistoryPeriod==null)
            accountsHistoryPeriod = AccountsHistory.Period.lifelong;
    }

    /**
     * Whole days from lastBackupDate to today, as DateTime.getDaysBetween counts them.
     */
    public long getDaysSincelastBackup(){
        return DateTime.today().getDaysBetween(lastBackupDate);
    }

}
