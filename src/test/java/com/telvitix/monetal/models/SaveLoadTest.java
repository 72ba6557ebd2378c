/*
 * Checks that the app's data survives a restart: leaving a screen starts DataSavingService, and a
 * new process loads what it wrote. leave stops a screen, runs the started service by hand and
 * polls until the service stops itself. Later tests damage the data file to reach the backup copy,
 * and make startForegroundService throw so the save has to run without the service. The last test
 * then fakes API 26 to check the notification channel.
 */
package com.telvitix.monetal.models;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.oauth.DbxCredential;
import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DataSavingService;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddAccount.ActivityAddAccount;
import com.telvitix.monetal.activityMain.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class SaveLoadTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    public static void addAccount(ActivityController<ActivityMain> main, String name) {
        main.get().findViewById(R.id.butAddAccount).performClick();
        // The add-account screen is built from the intent main started; its menu item then saves
        // the new account.
        ActivityAddAccount add = Robolectric.buildActivity(ActivityAddAccount.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.etName)).setText(name);
        ((EditText) add.findViewById(R.id.etSum)).setText("100");
        shadowOf(add).clickMenuItem(R.id.butMenuAddAccount);
        // Takes main through stop and restart as a return from the add screen would, then idles
        // through 600 ms of scheduled work.
        main.pause().stop().restart().start().resume();
        idleFor(600);
    }

    public static boolean shows(View view, String text) {
        // An invisible view hides its whole subtree, so the text counts only when every view above
        // it is visible too.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The user leaves the app; the system runs the saving service that its onStop started. */
    public static void leave(ActivityController<? extends Activity> screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        screen.pause().stop();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, DataSavingService.class), intent.getComponent());
        DataSavingService service = Robolectric.buildService(DataSavingService.class, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms for about five seconds at most, then requires that the service has
        // stopped itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingTheAppSavesAndTheNextStartLoads() throws Exception {
        ActivityController<ActivityMain> main = startApp();
        addAccount(main, "Cash");
        leave(main);

        freshInstall(); // a new process: the files stay
        View screen = startApp().get().getWindow().getDecorView();
        assertTrue(shows(screen, "Cash"));
        // A normal load shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDamagedFileFallsBackToTheBackupCopyWithTheAlert() throws Exception {
        ActivityController<ActivityMain> main = startApp();
        addAccount(main, "Cash");
        // the copy is kept from six transactions on
        for (int i = 0; i < 6; i++)
            Singleton.data.transactions.add(new Transaction("Cash", "", "", 100, TransactionType.payment, DateTime.today(), ""));
        leave(main);
        freshInstall();
        leave(startApp()); // this start loads the file and copies it to MonetalData_backup.dat

        // Overwrites the main data file with bytes that cannot be read as data, leaving the backup
        // copy as it was.
        Files.write(new File(app.getFilesDir(), "MonetalData.dat").toPath(), "damaged".getBytes());
        freshInstall();
        View screen = startApp().get().getWindow().getDecorView();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The alert carries the saveErrorTitle string, and the account and all six transactions
        // are back, read from the backup.
        assertEquals(app.getString(R.string.saveErrorTitle), shadowOf(alert).getTitle().toString());
        assertTrue(shows(screen, "Cash"));
        assertEquals(6, Singleton.data.transactions.size());
    }

    @Test
    public void theWorkerSavesWhenTheServiceCantStartAndFromApi26TheNotificationHasItsChannel() throws Exception {
        // Loads the singleton so Singleton.data exists before its settings are changed.
        Singleton.getInstance(app);
        Singleton.data.settings.currency = "JPY";
        Singleton.data.settings.dbxCredential = new DbxCredential("token");
        // in the background from API 26 the system refuses the start (ForegroundServiceStartNotAllowedException from 31)
        Singleton.getInstance(app).save(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service);
            }
        });
        File credential = new File(app.getFilesDir(), "dbxFile"); // written after the data
        // Polls every 10 ms for about five seconds at most until the credential file reads, by
        // which time the data written before it is there too.
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            try { DbxCredential.Reader.readFromFile(credential); break; } catch (Exception notYet) { }
        freshInstall();
        Singleton.getInstance(app);
        assertEquals("JPY", Singleton.data.settings.currency);
        assertEquals("token", Singleton.data.settings.dbxCredential.getAccessToken());

        int sdk = Build.VERSION.SDK_INT;
        // Fakes API 26 through reflection so leaving takes the path that needs the notification
        // channel; finally restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            leave(startApp());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.telvitix.monetal.beta"));
    }
}
