/*
 * Runs as an IntentService that handles each save request on a worker thread, shown as a silent
 * foreground notification while it runs. onHandleIntent builds the notification for the platform
 * level, enters the foreground, serializes the app data held by Singleton, writes the Dropbox
 * credential if one is set, and then leaves the foreground. The two writes sit in separate try
 * blocks, so a failed data save still lets the credential be written.
 */
package com.telvitix.monetal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.Singleton;
import com.dropbox.core.oauth.DbxCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class DataSavingService extends IntentService {

    public DataSavingService() {
        super("ServiceDatastore");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info("Singleton - ServiceDatastore started");
        NotificationCompat.Builder builder = null;
        Notification.Builder builderOS26 = null;

        // Wraps an empty Intent with FLAG_IMMUTABLE, which newer Android versions require when a
        // PendingIntent is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // From API 26 the notification goes through a channel. IMPORTANCE_NONE and
        // VISIBILITY_SECRET keep it silent and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("com.telvitix.monetal.beta", "Save channel", NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.setShowBadge(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            // The constructor receives the label "Save channel" as its channel id, and
            // setChannelId then replaces it with the id of the channel created above.
            builderOS26 = new Notification.Builder(this, "Save channel")
                    .setChannelId("com.telvitix.monetal.beta")
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingIntent);
        } else
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingIntent);

        Notification notification = null;
        if (builder != null)
            notification = builder.build();
        else if (builderOS26 != null)
            notification = builderOS26.build();

        // The notification is non-null here because exactly one builder was created. FLAG_NO_CLEAR
        // stops the user from dismissing it while the save runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground service type must be given, and the short-service type
            // covers brief work. Both branches use id 7329.
            startForeground(7329, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(7329, notification);
        }
        try {
            saveDataToFile();
            Logger.info("Singleton - ServiceDatastore ended");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Singleton - ServiceDatastore fail");
        }
        // Save Dropbox credentials
        try {
            if (Singleton.getInstance(DataSavingService.this).data.settings.dbxCredential != null) {
                // The credential goes to dbxFile in the app's private files directory, next to the
                // data file.
                File tokenFile = new File(getFilesDir(), "dbxFile");
                DbxCredential.Writer.writeToFile(Singleton.getInstance(DataSavingService.this).data.settings.dbxCredential, tokenFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
    }

    /**
     * Serialization of app data to file
     *
     * @throws IOException - write file error
     */
    private void saveDataToFile() throws IOException {
        // Nothing is written when the data is null, which leaves the last saved file in place.
        if (Singleton.getInstance(DataSavingService.this).data != null) {
            // MODE_PRIVATE replaces any earlier MonetalData.dat, so the file holds only the latest
            // snapshot. Every object reachable from Singleton.data must be Serializable, or
            // writeObject throws.
            FileOutputStream outFile = openFileOutput("MonetalData.dat", MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(outFile);
            os.writeObject(Singleton.data);
            os.flush();
            os.close();
            outFile.close();
        }
    }
}
