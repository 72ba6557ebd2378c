/*
 * Maps string skill keys, held in the static fields below, to text and links for display: a
 * localized title, localized help text, whether an email action applies, and an optional article
 * link. Every method takes the key as a plain String and walks an if/else chain of exact,
 * case-sensitive equals checks against the current field values, returning on the first match.
 * Keys with no matching branch fall through to a default: an empty string for title and help,
 * false for the email check and null for the link. The methods keep no state of their own, so they
 * can be called in any order.
 */
package com.telvitix.monetal;

import android.content.Context;

import com.telvitix.monetal.sharedViews.ServerAPI;

/**
 * Only static members are used, so callers reach everything through the class name and never need
 * an instance.
 */
public class SkillName
{
    /**
     * These fields are public static but not final, so any code can reassign them, and every
     * method below compares against whatever value a field holds at call time. Reassigning one
     * without matching the R.string lookups would make that key fall through to the defaults. All
     * values are distinct, so at most one branch of any chain can match.
     */
    public static String createAccount = "skill_createAccount";
    public static String createTransaction = "skill_createTransaction";
    public static String browseAccountTransactions = "skill_browseAccountTransactions";
    public static String browseTotalTransactions = "skill_browseTotalTransactions";
    public static String editTags = "skill_editTags";
    public static String noteFromTag = "skill_noteFromTag";
    public static String transfer = "skill_transfer";
    public static String changeDate = "skill_changeDate";
    public static String checkMonthYearTotal = "skill_checkMonthYearTotal";
    public static String checkHelp = "skill_checkHelp";
    public static String browseExtendedTagInfo = "skill_browseExtendedTagInfo";
    public static String holdMoneyForFuture = "skill_holdMoneyForFuture";
    /**
     * getTitle and getHelp have no branch for this key, for findFutureTrasactions or for
     * tapHelpProgress, so all three return an empty string from both methods.
     */
    public static String operateFutureAccount = "skill_operateFutureAccount";
    /**
     * The spelling of both the field name and its value is used as it stands, and any stored or
     * compared key must use the same spelling to match.
     */
    public static String findFutureTrasactions = "skill_findFutureTrasactions";
    public static String accountsHistory = "skill_accountsHistory";
    public static String tapToConvertInDefaultCurrency = "skill_tapToConvertInDefaultCurrency";
    public static String addExistingDebt = "skill_addExistingDebt";
    public static String addDebt = "skill_addDebt";
    public static String reorderAccounts = "skill_reorderAccounts";
    public static String createWallet = "skill_createWallet";
    public static String recurrentTransaction = "skill_recurrentTransaction";
    public static String transactionFromSumDifference = "skill_transactionFromSumDifference";
    public static String publicMode = "skill_publicMode";
    /**
     * Unlike every other value here, this one has no "skill_" prefix. getTitle maps it to
     * R.string.readOnlineDocumentation rather than to a skill_ resource, and getHelp returns a
     * marker string for it instead of help text.
     */
    public static String readOnlineDocumentation = "readOnlineDocumentation";
    public static String splitTransaction = "skill_splitTransaction";
    public static String searchTransactions = "skill_searchTransactions";
    public static String shareTransactions = "skill_shareTransactions";
    public static String filterGroupTags = "skill_filterGroupTags";
    public static String travelMode = "skill_travelMode";
    public static String mergeOldTags = "skill_mergeOldTags";
    public static String budgets = "skill_budgets";
    public static String budgetsEditor = "skill_budgetsEditor";
    public static String sync = "skill_sync";
    /**
     * Only declared here. None of the methods below has a branch for it, so every lookup with this
     * key returns its default.
     */
    public static String tapHelpProgress = "skill_tapHelpProgress";
    public static String promote = "skill_promote";
    public static String translate = "skill_translate";
    public static String reportBug = "skill_reportBug";
    public static String rateApp = "skill_rateApp";
    public static String donate = "skill_donate";

    /**
     * Returns the localized title for a key by resolving a string resource through the given
     * Context. The key must not be null, because each branch calls equals on it and a null key
     * throws NullPointerException. The check is case-sensitive. For example, getTitle(context,
     * "skill_sync") skips every branch until the sync check and returns
     * context.getString(R.string.skill_sync).
     */
    public static String getTitle(Context context, String string)
    {
        // The order of the chain only affects how many comparisons run before a match, because no
        // two field values are equal.
        if (string.equals(createAccount))
            return context.getString(R.string.skill_createAccount);
        else if (string.equals(createTransaction))
            return context.getString(R.string.skill_createTransaction);
        else if (string.equals(browseAccountTransactions))
            return context.getString(R.string.skill_browseAccountTransactions);
        else if (string.equals(browseTotalTransactions))
            return context.getString(R.string.skill_browseTotalTransactions);
        else if (string.equals(editTags))
            return context.getString(R.string.skill_editTags);
        else if (string.equals(noteFromTag))
            return context.getString(R.string.skill_noteFromTag);
        else if (string.equals(transfer))
            return context.getString(R.string.skill_transfer);
        else if (string.equals(changeDate))
            return context.getString(R.string.skill_changeDate);
        else if (string.equals(checkMonthYearTotal))
            return context.getString(R.string.skill_checkMonthYearTotal);
        else if (string.equals(checkHelp))
            return context.getString(R.string.skill_checkHelp);
        else if (string.equals(browseExtendedTagInfo))
            return context.getString(R.string.skill_browseExtendedTagInfo);
        else if (string.equals(holdMoneyForFuture))
            return context.getString(R.string.skill_holdMoneyForFuture);
        else if (string.equals(accountsHistory))
            return context.getString(R.string.skill_accountsHistory);
        else if (string.equals(tapToConvertInDefaultCurrency))
            return context.getString(R.string.skill_tapToConvertInDefaultCurrency);
        else if (string.equals(addExistingDebt))
            return context.getString(R.string.skill_addExistingDebt);
        else if (string.equals(addDebt))
            return context.getString(R.string.skill_addDebt);
        else if (string.equals(createWallet))
            return context.getString(R.string.skill_createWallet);
        else if (string.equals(reorderAccounts))
            return context.getString(R.string.skill_reorderAccounts);
        else if (string.equals(recurrentTransaction))
            return context.getString(R.string.skill_recurrentTransaction);
        else if (string.equals(transactionFromSumDifference))
            return context.getString(R.string.skill_transactionFromSumDifference);
        else if (string.equals(publicMode))
            return context.getString(R.string.skill_publicMode);
        else if (string.equals(readOnlineDocumentation))
            return context.getString(R.string.readOnlineDocumentation);
        else if (string.equals(splitTransaction))
            return context.getString(R.string.skill_splitTransaction);
        else if (string.equals(searchTransactions))
            return context.getString(R.string.skill_searchTransactions);
        else if (string.equals(filterGroupTags))
            return context.getString(R.string.skill_filterGroupTags);
        else if (string.equals(travelMode))
            return context.getString(R.string.skill_travelMode);
        else if (string.equals(mergeOldTags))
            return context.getString(R.string.skill_mergeOldTags);
        else if (string.equals(budgets))
            return context.getString(R.string.skill_budgets);
        else if (string.equals(sync))
            return context.getString(R.string.skill_sync);
        else if (string.equals(budgetsEditor))
            return context.getString(R.string.skill_budgetsEditor);
        else if (string.equals(shareTransactions))
            return context.getString(R.string.skill_shareTransactions);
        else if (string.equals(rateApp))
            return context.getString(R.string.skill_rateApp);
        else if (string.equals(promote))
            return context.getString(R.string.skill_promote);
        else if (string.equals(translate))
            return context.getString(R.string.skill_translate);
        else if (string.equals(reportBug))
            return context.getString(R.string.skill_reportBug);
        else if (string.equals(donate))
            return context.getString(R.string.skill_donate);

        // Reached for any key without a branch, including null-free strings that match no field.
        // Callers get "" rather than null, so the result can be shown without a null check.
        return "";
    }

    /**
     * Returns localized help text for a key and uses the same comparison rules as getTitle,
     * including the NullPointerException on a null key. Two branches differ from a plain resource
     * lookup. createAccount joins two resources. readOnlineDocumentation returns the literal
     * "goToSiteAction" instead of help text, so callers must check for that exact string before
     * displaying the result.
     */
    public static String getHelp(Context context, String string)
    {
        // The account help is built from two resources joined by "\n\n", which puts one blank line
        // between skill_createAccount_help and whatIsAccount.
        if (string.equals(createAccount))
            return context.getString(R.string.skill_createAccount_help) + "\n\n" + context.getString(R.string.whatIsAccount);
        else if (string.equals(createTransaction))
            return context.getString(R.string.skill_createTransaction_help);
        else if (string.equals(browseAccountTransactions))
            return context.getString(R.string.skill_browseAccountTransactions_help);
        else if (string.equals(browseTotalTransactions))
            return context.getString(R.string.skill_browseTotalTransactions_help);
        else if (string.equals(editTags))
            return context.getString(R.string.skill_editTags_help);
        else if (string.equals(noteFromTag))
            return context.getString(R.string.skill_noteFromTag_help);
        else if (string.equals(transfer))
            return context.getString(R.string.skill_transfer_help);
        else if (string.equals(changeDate))
            return context.getString(R.string.skill_changeDate_help);
        else if (string.equals(checkMonthYearTotal))
            return context.getString(R.string.skill_checkMonthYearTotal_help);
        else if (string.equals(checkHelp))
            return context.getString(R.string.skill_checkHelp_help);
        else if (string.equals(browseExtendedTagInfo))
            return context.getString(R.string.skill_browseExtendedTagInfo_help);
        else if (string.equals(holdMoneyForFuture))
            return context.getString(R.string.skill_holdMoneyForFuture_help);
        else if (string.equals(accountsHistory))
            return context.getString(R.string.skill_accountsHistory_help);
        else if (string.equals(tapToConvertInDefaultCurrency))
            return context.getString(R.string.skill_tapToConvertInDefaultCurrency_help);
        else if (string.equals(addExistingDebt))
            return context.getString(R.string.skill_addExistingDebt_help);
        else if (string.equals(addDebt))
            return context.getString(R.string.skill_addDebt_help);
        else if (string.equals(createWallet))
            return context.getString(R.string.skill_createWallet_help);
        else if (string.equals(reorderAccounts))
            return context.getString(R.string.skill_reorderAccounts_help);
        else if (string.equals(recurrentTransaction))
            return context.getString(R.string.skill_recurrentTransaction_help);
        else if (string.equals(transactionFromSumDifference))
            return context.getString(R.string.skill_transactionFromSumDifference_help);
        else if (string.equals(publicMode))
            return context.getString(R.string.skill_publicMode_help);
        else if (string.equals(splitTransaction))
            return context.getString(R.string.skill_splitTransaction_help);
        else if (string.equals(searchTransactions))
            return context.getString(R.string.skill_searchTransactions_help);
        else if (string.equals(filterGroupTags))
            return context.getString(R.string.skill_filterGroupTags_help);
        else if (string.equals(travelMode))
            return context.getString(R.string.skill_travelMode_help);
        else if (string.equals(mergeOldTags))
            return context.getString(R.string.skill_mergeOldTags_help);
        else if (string.equals(budgets))
            return context.getString(R.string.skill_budgets_help);
        else if (string.equals(sync))
            return context.getString(R.string.skill_sync_help);
        else if (string.equals(budgetsEditor))
            return context.getString(R.string.skill_budgetsEditor_help);
        else if (string.equals(shareTransactions))
            return context.getString(R.string.skill_shareTransactions_help);
        else if (string.equals(readOnlineDocumentation))
            return "goToSiteAction"; // marker value instead of help text
        else if (string.equals(rateApp))
            return context.getString(R.string.skill_rateApp_help);
        else if (string.equals(promote))
            return context.getString(R.string.skill_promote_help);
        else if (string.equals(translate))
            return context.getString(R.string.skill_translate_help);
        else if (string.equals(reportBug))
            return context.getString(R.string.skill_reportBug_help);
        else if (string.equals(donate))
            return context.getString(R.string.skill_donate_help);

        // Keys without a branch get an empty string, which matches the fallback in getTitle.
        return "";
    }

    /**
     * Returns true only when the key equals the current translate or reportBug value exactly, and
     * false for every other non-null key. A null key throws, as in the other methods.
     */
    public static boolean displayEmailAction(String string)
    {
        // Short-circuit OR skips the second equals call when the key matches translate.
        return string.equals(translate) || string.equals(reportBug);
    }

    /**
     * Returns an article or page link built by ServerAPI for six keys, or null for every other
     * key, so callers must null-check before opening the result. Both budgets and budgetsEditor
     * call ServerAPI.budgetsArticle(), so those two keys yield the same link.
     */
    public static String getLinkToSite(String string)
    {
        // Unlike getTitle and getHelp, this chain needs no Context, because the links come from
        // ServerAPI static calls rather than from string resources.
        if (string.equals(travelMode))
            return ServerAPI.travelArticle();
        else if (string.equals(searchTransactions))
            return ServerAPI.searchArticle();
        else if (string.equals(sync))
            return ServerAPI.syncArticle();
        else if (string.equals(budgets))
            return ServerAPI.budgetsArticle();
        else if (string.equals(budgetsEditor))
            return ServerAPI.budgetsArticle();
        else if (string.equals(donate))
            return ServerAPI.donate();

        // The fallback here is null, not an empty string as in getTitle and getHelp, so the three
        // lookups cannot share one empty-result check.
        return null;
    }
}
