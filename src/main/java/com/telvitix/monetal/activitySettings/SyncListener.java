package com.telvitix.monetal.activitySettings;

/**
 * Callbacks from Sync to the settings screen when its tasks end.
 */
public interface SyncListener {
    void onInvitationAccepted();
    void onSyncEnabled(boolean success);
    void onRenamed(boolean success);
    void onSyncRefresh();
}
