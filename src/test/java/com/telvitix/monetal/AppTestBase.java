package com.telvitix.monetal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityPassword.ActivityPassword;
import com.telvitix.monetal.models.Singleton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Each test starts as a fresh install: the app's static data is dropped and loads anew. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    @Before
    public void freshInstall() {
        Singleton.data = null;
        GV.transactionToEdit = null;
        GV.transactionToSplit = false;
        com.telvitix.monetal.activityMain.expenses.FragmentExpenses.dateToShow = null; // the expenses tab's period
        GV.passwordLock = true; // as at a process start
        // As on a device: the clock reads today (the host's starts at 1970) and the app's sounds load.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Opens the launcher; a start that locks passes the lock screen (no password is set). */
    public static ActivityController<ActivityMain> startApp() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        if (lock != null && lock.getComponent().getClassName().equals(ActivityPassword.class.getName())) {
            main.pause().stop();
            Robolectric.buildActivity(ActivityPassword.class, lock).setup();
            main.restart().start().resume();
        }
        idleFor(600);
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The text of a view under an activity, a dialog or a view. */
    public static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
