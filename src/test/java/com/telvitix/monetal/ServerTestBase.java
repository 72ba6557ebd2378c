package com.telvitix.monetal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitix.monetal.activityCommandLine.ActivityCommands;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import example.tracker.TrackerServer;

/**
 * Runs the app against the in-process server stand-in, on the port of monetal.server (surefire's
 * argLine), serving a fresh folder per test. Helpers walk the screens as a user does.
 */
public abstract class ServerTestBase extends AppTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected File dir;
    TrackerServer server;
    static byte[] keys;

    @Before
    public void startServer() throws Exception {
        dir = folder.getRoot();
        File key = new File(dir, "tracker.p12");
        if (keys != null) Files.write(key.toPath(), keys);
        server = TrackerServer.start(dir, TrackerServer.port());
        keys = Files.readAllBytes(key.toPath());
    }

    @After
    public void stopServer() throws Exception {
        stopWhenIdle();
        if (Singleton.data != null) CurrencyRates.currencies = Singleton.data.currencyRates.defaultCurrencies(); // the built-in rates again for later tests
    }

    /** Stops the stand-in once the app's queued requests are answered: the JDK's server can leave a connection that meets its stop open, unanswered. */
    protected void stopWhenIdle() throws Exception {
        FutureTask<Void> idle = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(idle);
        try { idle.get(30, TimeUnit.SECONDS); } finally { server.stop(); }
    }

    /** Lets background work and the main looper run until done holds (30 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A request to the stand-in as another device makes it: a GET, or a POST of the form given. */
    protected static String call(String address, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerAPI.server + address).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Opens the activity that from started last, in Android's order (from pauses, then stops). */
    protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        return to;
    }

    /** The back key on top (unless it has finished itself), then to the screen below, in Android's order. */
    protected static void back(ActivityController<?> top, ActivityController<?> below) {
        if (!top.get().isFinishing()) top.get().onBackPressed();
        top.pause();
        below.restart().resume();
        top.stop().destroy();
    }

    /** The app goes to the background and comes back. */
    protected static void reopen(ActivityController<?> screen) {
        screen.pause().stop();
        screen.restart().resume();
    }

    /** Seeds the data of the device in hand from a text in the export format (A, T and t lines). */
    protected static void seed(String text) {
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.readBackupString(RuntimeEnvironment.getApplication(), text);
    }

    protected static ActivityController<ActivitySetting> openSettings(ActivityController<ActivityMain> main) {
        main.get().findViewById(R.id.butMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butMenuSettings).performClick();
        idleFor(100);
        return next(main, ActivitySetting.class);
    }

    protected static ActivityController<ActivityCommands> type(ActivityController<ActivitySetting> settings, String command) {
        settings.get().findViewById(R.id.butCommands).performClick();
        ActivityController<ActivityCommands> commands = next(settings, ActivityCommands.class);
        EditText et = commands.get().findViewById(R.id.etCommand);
        et.setText(command);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return commands;
    }

    /** The first view shown under v of that type that passes test, or null. */
    protected static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        if (type.isInstance(v) && v.isShown() && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    /** The text shown on the screen (or dialog) that contains part, or null. */
    protected static String shown(View v, String part) {
        TextView t = find(v, TextView.class, x -> x.getText().toString().contains(part));
        return t == null ? null : t.getText().toString();
    }

    protected static String shown(ActivityController<?> screen, String part) {
        return shown(screen.get().getWindow().getDecorView(), part);
    }

    protected static String dialogShows(String part) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : shown(d.getWindow().getDecorView(), part);
    }
}
