/*
 * Callbacks for signalling that a sync refreshed and that rates updated.
 */
package com.telvitix.monetal.activityMain.accounts;

public interface FragmentAccountsListener {
    void onSyncRefreshed();
    void onRatesUpdated();
}
