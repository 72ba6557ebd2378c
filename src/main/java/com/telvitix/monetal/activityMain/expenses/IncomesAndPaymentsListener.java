/*
 * Callback that FragmentExpenses registers with Sync while resumed; it redraws the fragment when
 * device visibility changes.
 */
package com.telvitix.monetal.activityMain.expenses;

public interface IncomesAndPaymentsListener {
    void deviceVisibilityChanged();
}
