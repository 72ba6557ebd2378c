/*
 * Robolectric tests of the Dropbox backup as driven from the settings screen. Before each test the
 * backup storage is pointed at a temporary folder through the monetal.dropboxFolder property, and
 * a credential valid for four hours is written to files/dbxFile. openSettings opens the screen
 * from the running main screen and stops the main screen; close turns back to it, and its resume
 * may start an interval backup. The backup runs off the main thread, so awaitToast sleeps and runs
 * the looper in turns until the expected toast appears. Each test assigns main through startApp
 * before calling these helpers.
 */
package com.telvitix.monetal.activitySettings;

import static com.telvitix.monetal.models.SaveLoadTest.addAccount;
import static com.telvitix.monetal.models.SaveLoadTest.leave;
import static com.telvitix.monetal.models.SaveLoadTest.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityCommandLine.ActivityCommands;
import com.telvitix.monetal.activityMain.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Runs begin signed in: the credential is in files/dbxFile; the storage is the stand-in, in a folder. */
public class BackupServiceTest extends AppTestBase {
    /**
     * JUnit makes a new folder per test and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    File storage;
    ActivityController<ActivityMain> main;

    @Before
    public void signedIn() throws Exception {
        storage = tmp.newFolder("dropbox");
        System.setProperty("monetal.dropboxFolder", storage.getPath());
        // The expiry is 4 × 3600000 = 14400000 ms after now, so the credential counts as valid
        // throughout a run.
        DbxCredential credential = new DbxCredential("token", System.currentTimeMillis() + 4 * 3600_000L, "refresh", "YOUR_DROPBOX_APP_KEY");
        DbxCredential.Writer.writeToFile(credential, new File(app.getFilesDir(), "dbxFile"));
    }

    @After
    public void noStandIn() {
        System.clearProperty("monetal.dropboxFolder");
        // Clears the process-wide property and the SDK's static sign-in result so that neither
        // carries into the next test.
        AuthActivity.result = null;
    }

    ActivityController<ActivitySetting> openSettings() {
        main.get().findViewById(R.id.butMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butMenuSettings).performClick();
        idleFor(200);
        ActivityController<ActivitySetting> settings = Robolectric.buildActivity(ActivitySetting.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // The main screen is paused and stopped as it is when settings covers it; close restarts
        // it.
        main.pause().stop();
        return settings;
    }

    void close(ActivityController<ActivitySetting> settings) {
        // Back only if the screen is still open; a restore already finishes it.
        if (!settings.get().isFinishing()) settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().start().resume();
        // Leaves time for work posted by the main screen's resume, such as an interval backup.
        idleFor(600);
    }

    void awaitToast(int text) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds: each sleep lets the background work go
        // on and each idle shows toasts posted to the main looper. The assertion message names the
        // text that never showed.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(app.getString(text)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(app.getString(text), ShadowToast.showedToast(app.getString(text)));
    }

    @Test
    public void backupThenRestoreThroughTheStandIn() throws Exception {
        main = startApp();
        addAccount(main, "Cash");
        ActivityController<ActivitySetting> settings = openSettings();
        View butBackup = settings.get().findViewById(R.id.butBackup);
        butBackup.performClick();
        // The button stays disabled while the backup runs and is enabled again when it ends.
        assertFalse(butBackup.isEnabled());
        awaitToast(R.string.backupSaved);
        assertTrue(butBackup.isEnabled());
        ProgressBar progress = settings.get().findViewById(R.id.progressBar);
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The backup is a UTF-8 text file named MonetalBackup.txt in the folder, and it holds the
        // account's name.
        String saved = new String(Files.readAllBytes(new File(storage, "MonetalBackup.txt").toPath()), "UTF-8");
        assertTrue(saved.contains("Cash"));
        close(settings);

        // Card exists only after the backup, so a restore that replaces the data shows Cash and
        // not Card.
        addAccount(main, "Card");
        settings = openSettings();
        settings.get().findViewById(R.id.butRestore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.backupRestored);
        assertTrue(settings.get().isFinishing());
        close(settings);
        View screen = main.get().getWindow().getDecorView();
        assertTrue(shows(screen, "Cash"));
        assertFalse(shows(screen, "Card"));
    }

    @Test
    public void anUploadErrorStillEndsWithOnBackupFinish() throws Exception {
        File notAFolder = tmp.newFile("file");
        // A plain file where the folder should be makes the upload fail.
        System.setProperty("monetal.dropboxFolder", notAFolder.getPath());
        main = startApp();
        ActivityController<ActivitySetting> settings = openSettings();
        View butBackup = settings.get().findViewById(R.id.butBackup);
        butBackup.performClick();
        awaitToast(R.string.backupFailed);
        assertTrue(butBackup.isEnabled()); // onBackupFinish
    }

    void command(ActivityController<ActivitySetting> settings, String text) {
        settings.get().findViewById(R.id.butCommands).performClick();
        // The commands screen started from settings takes the command on Done and is then closed.
        ActivityCommands commands = Robolectric.buildActivity(ActivityCommands.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        EditText et = commands.findViewById(R.id.etCommand);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        commands.finish();
    }

    @Test
    public void theIntervalDecidesWhenTheMainScreenBacksUp() throws Exception {
        main = startApp(); // a new install counts as backed up today
        File backup = new File(storage, "MonetalBackup.txt");
        // Six days later, still under the default week, so the resume must not back up.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 6 * 86400_000L);
        main.pause().resume();
        Thread.sleep(300);
        idle();
        assertFalse(backup.exists()); // a week by default

        ActivityController<ActivitySetting> settings = openSettings();
        // Setting a daily interval makes the resume in close back up, which the toast and the file
        // confirm.
        command(settings, "backupeveryday");
        close(settings);
        awaitToast(R.string.backupSaved);
        assertTrue(backup.exists());
    }

    @Test
    public void turningBackupOffForgetsTheCredentialAlsoAfterARestart() throws Exception {
        // a sign-in earlier in this process leaves its result in the SDK
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token").putExtra("ACCESS_SECRET", "secret").putExtra("UID", "1");
        main = startApp();
        ActivityController<ActivitySetting> settings = openSettings();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.backupContainer).getVisibility());
        settings.get().findViewById(R.id.switchBackup).performClick();
        // Confirming turns backup off and hides the backup controls at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, settings.get().findViewById(R.id.backupContainer).getVisibility());
        close(settings);
        settings = openSettings();
        assertEquals(View.GONE, settings.get().findViewById(R.id.backupContainer).getVisibility());
        // After leaving settings, the stored credential file is gone.
        leave(settings);
        assertFalse(new File(app.getFilesDir(), "dbxFile").exists());

        // Even with the SDK's sign-in result still set, a new install starts with backup off and
        // its controls hidden.
        freshInstall();
        main = startApp();
        assertFalse(BackupService.isEnabled(app));
        assertEquals(View.GONE, openSettings().get().findViewById(R.id.backupContainer).getVisibility());
    }
}
