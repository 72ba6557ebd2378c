package com.telvitix.monetal;

import android.os.SystemClock;

import com.telvitix.monetal.models.Singleton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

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
}
