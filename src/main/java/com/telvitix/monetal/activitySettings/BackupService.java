/*
 * Uploads and downloads the backup file through the Dropbox SDK. backup and restore each keep the
 * application context, run the transfer on a new thread, and pass the outcome to finishBackup or
 * finishRestore through onMainThread. Progress updates take the same route. Both transfers need
 * dbxCredential, whose presence isEnabled reports.
 */
package com.telvitix.monetal.activitySettings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityMain.accounts.FragmentAccounts;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.Singleton;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import example.dropbox.DropboxStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the export text of the data (Data.getBackupString) as one file in the user's Dropbox.
 * Transfers run on their own thread; the listener hears progress and the end on the main thread.
 */
public class BackupService {

    /**
     * Read on the main thread at each callback and checked for null each time, so it may be null
     * while a transfer runs.
     */
    public static BackupListener backupListener;
    /**
     * Upload and download use the same path, so a restore reads the most recent backup.
     */
    static final String backupFile = "/MonetalBackup.txt";

    public static boolean isEnabled(Context context) {
        Singleton.getInstance(context);
        return Singleton.data.settings.dbxCredential != null;
    }

    /**
     * True once the days since the last backup reach backupInterval; for example, an interval of 7
     * with 7 days passed gives true.
     */
    public static boolean timeToBackup() {
        return Singleton.data.settings.getDaysSincelastBackup() >= Singleton.data.settings.backupInterval;
    }

    // The only place the SDK's request config is made. The system property monetal.dropboxFolder
    // sends the SDK's requests to the storage stand-in (stubs/example/dropbox) keeping files there.
    static DbxRequestConfig requestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("Monetal_Android");
        String folder = System.getProperty("monetal.dropboxFolder");
        if (folder != null)
            builder.withHttpRequestor(new DropboxStorage(new File(folder)));
        return builder.build();
    }

    /**
     * A new client is made for each transfer from the credential stored at call time.
     */
    static DbxClientV2 client() {
        return new DbxClientV2(requestConfig(), Singleton.data.settings.dbxCredential);
    }

    public static void backup(Context context) {
        // The application context is used because the toast appears after the transfer ends, when
        // the calling screen may be gone.
        Context appContext = context.getApplicationContext();
        // The text is converted to bytes on the calling thread, before the transfer thread starts,
        // so the upload holds the data as it was at the call.
        byte[] bytes = Singleton.data.getBackupString().getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {
            try {
                // OVERWRITE replaces the previous backup file. The progress callback gets the
                // bytes sent so far.
                client().files().uploadBuilder(backupFile).withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(new ByteArrayInputStream(bytes), sent -> reportProgress(sent, bytes.length));
                onMainThread(() -> finishBackup(appContext, true));
            } catch (Exception e) {
                Analytics.reportError("backup", e);
                onMainThread(() -> finishBackup(appContext, false));
            }
        }).start();
    }

    public static void restore(Context context) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                DbxDownloader<FileMetadata> downloader = client().files().download(backupFile);
                // The size from the file metadata is the total used for progress.
                long size = downloader.getResult().getSize();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                downloader.download(out, received -> reportProgress(received, size));
                String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                onMainThread(() -> finishRestore(appContext, text));
            } catch (Exception e) {
                Analytics.reportError("restore", e);
                // An empty text is what tells finishRestore that the download failed.
                onMainThread(() -> finishRestore(appContext, ""));
            }
        }).start();
    }

    /**
     * Only a successful upload moves lastBackupDate to today, so after a failure timeToBackup
     * keeps returning true.
     */
    static void finishBackup(Context context, boolean success) {
        if (success)
            Singleton.data.settings.lastBackupDate = DateTime.today();
        Analytics.reportEvent((success ? Analytics.Event.backupDone : Analytics.Event.backupError).name());
        Toast.makeText(context, success ? R.string.backupSaved : R.string.backupFailed, Toast.LENGTH_SHORT).show();
        if (backupListener != null)
            backupListener.onBackupFinish();
    }

    // An empty text means the download failed; it would otherwise wipe the data.
    static void finishRestore(Context context, String text) {
        boolean success = !text.isEmpty();
        if (success) {
            // After the text is read, the data is checked, the accounts screen's selected wallet
            // is taken from the restored settings, and the result is saved.
            Singleton.data.readBackupString(context, text);
            Singleton.data.checkBeforeStart(context);
            FragmentAccounts.selectedWallet = Singleton.data.getWallet(Singleton.data.settings.currentWallet);
            Singleton.getInstance(context).save(context);
        }
        Analytics.reportEvent((success ? Analytics.Event.restoreBackupDone : Analytics.Event.restoreBackupError).name());
        Toast.makeText(context, success ? R.string.backupRestored : R.string.backupRestoreFailed, Toast.LENGTH_SHORT).show();
        if (backupListener != null)
            backupListener.onRestoreFinish();
    }

    static void reportProgress(long done, long total) {
        // The percentage is rounded down, so 1 of 3 bytes gives 33. A zero total gives 100, which
        // avoids dividing by zero.
        int percent = total > 0 ? (int) (done * 100 / total) : 100;
        // The percentage is computed on the transfer thread, while the listener is read on the
        // main thread.
        onMainThread(() -> {
            if (backupListener != null)
                backupListener.onBackupProgressChanged(percent);
        });
    }

    static void onMainThread(Runnable runnable) {
        // The runnable is posted to the main looper, which runs posts in the order they were sent.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
