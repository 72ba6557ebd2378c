/*
 * Robolectric tests of the app lock: on a return to the main screen, a lock screen is started only
 * when a password is set and the stored leaving time lies more than a minute back.
 * startThroughTheLock lets the lock screen of the first start finish at once and hands back a
 * resumed main screen. awayFor shifts Settings.timeInBackground back before the restart and
 * returns the intent the main screen then started, or null. The tests share Singleton.data, so
 * each one sets the password after the first start.
 */
package com.telvitix.monetal.activityPassword;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivityPasswordTest extends AppTestBase {

    /** The app as started anew: the lock screen it opens at once passes straight on without a password. */
    static ActivityController<ActivityMain> startThroughTheLock() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // The main screen's setup queued the first lock screen's intent; building it runs that
        // screen, which finishes at once because no password is set yet.
        ActivityPassword first = Robolectric.buildActivity(ActivityPassword.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertTrue(first.isFinishing());
        // Returned resumed, since awayFor begins by pausing and stopping it.
        return main.pause().resume();
    }

    /** Home, some seconds away (the app's clock is the host's: its stored leaving time is moved back), back to the app: the lock screen it opens, if any. */
    static Intent awayFor(ActivityController<ActivityMain> main, int seconds) {
        main.pause().stop();
        // Moves the stored leaving time back, so 61 seconds becomes 61000 ms further in the past,
        // as if the app had been away that long.
        Singleton.data.settings.timeInBackground -= seconds * 1000L;
        main.restart().resume();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void aPasswordLocksTheAppAfterAMinuteAway() {
        ActivityController<ActivityMain> main = startThroughTheLock();
        Singleton.data.settings.password = "1234";
        Intent intent = awayFor(main, 61);
        assertEquals(ActivityPassword.class.getName(), intent.getComponent().getClassName());
        ActivityPassword lock = Robolectric.buildActivity(ActivityPassword.class, intent).setup().get();
        EditText password = lock.findViewById(R.id.etPassword);
        password.setText("4321");
        lock.findViewById(R.id.butOk).performClick();
        // A wrong password keeps the lock open and puts the wrongPassword text on the field as its
        // error.
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.wrongPassword), password.getError().toString());
        // Back does not get past the lock either.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        password.setText("1234");
        // The keyboard's Done action submits as the OK button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(lock.isFinishing());
        main.pause().resume();
        // Once unlocked, a plain pause and resume starts no new lock.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void locksOnlyAfterMoreThanAMinuteAndOnlyWithAPassword() {
        ActivityController<ActivityMain> main = startThroughTheLock();
        // Without a password, even ten minutes away opens nothing.
        assertNull(awayFor(main, 600));
        Singleton.data.settings.password = "1234";
        // 58 seconds stays under the minute and 62 passes it, so the bound lies between them.
        assertNull(awayFor(main, 58));
        assertNotNull(awayFor(main, 62));
    }
}
