/*
 * Shared constants: limits, delays, a far-future year and reserved names, such as the "Total" key
 * that FinanceCalculatedInfo uses for the combined balance of all accounts.
 */
package com.telvitix.monetal.models;

public class Constants {
    /**
     * Not final, unlike most of its neighbours, so other code can change it at runtime.
     */
    public static int maxDevices = 2;
    public static final int timeBeforePasswordRequired = 60000;
    public static final int futureYear = 2099;
    public static final String debtName = "$Debt";
    public static final String allAccounts = "Total";
    public static final String allRepeatedMode = "#Repeated";
    public static final String userScriptPrefix = "--- userScript ---";
    public static int daysBeforeRatesOutdatedWarningShown = 3;
    public static final String forceConfirmCommand = "#force";
    public static final int keyboardPauseBeforeHide = 1600;
}
