package com.telvitix.monetal.activitySettings;

/**
 * Callbacks from BackupService, all on the main thread. Progress is in percent.
 */
public interface BackupListener {
    void onBackupProgressChanged(int percentProgress);
    void onBackupFinish();
    void onRestoreFinish();
}
