/*
 * Base class for the app's activities. On create it applies the stored theme, loads the shared
 * Singleton data and styles the action bar. On each resume it may redirect to ActivityPassword.
 * The goingToAnotherActivity flag is raised by both startActivity overloads and by back
 * navigation, cleared in onResume, and read in onStop, so data is saved only when the activity
 * stops without one of these having been called.
 */
package com.telvitix.monetal;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.telvitix.monetal.activityPassword.ActivityPassword;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Constants;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set when this activity starts another or goes back; BaseFragment also sets it on its host
     * activity.
     */
    boolean goingToAnotherActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyStyle.updateTheme(this);
        Singleton.getInstance(this);

        AppCompatDelegate.setDefaultNightMode(Singleton.data.settings.isLightMode ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);

        ActionBar actionBar = getSupportActionBar();
        // Activities without an action bar skip the styling below.
        if(actionBar == null) return;

        Drawable d = MyStyle.getColorDrawable(this, R.attr.colorBackgroundSecondary);
        actionBar.setBackgroundDrawable(d);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyStyle.updateTheme(this);
        ActivityTransactionList.isLastActivity = false;
        // Cleared on every resume, so a later stop counts as leaving the app unless a navigation
        // call sets it again.
        goingToAnotherActivity = false;
        mustDoOperationForEveryActivity();
        GV.applyLocale(this);
    }

    private void mustDoOperationForEveryActivity() {
        Logger.info("GV: mustDoOperationForEveryActivity() - " + getLocalClassName());

        // No password screen when screenshot mode is on, or when neither the lock timeout nor the
        // DateTime mismatch holds; the stored background time then resets to -1.
        if(!((GV.passwordLock && isClosedLongAgo()) || DateTime.today().compareTo(new DateTime()) != 0) || GV.screenshotMode) {
            Singleton.getInstance(this).data.settings.timeInBackground = -1;
            return;
        }

        Intent intent = new Intent(this, ActivityPassword.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean isClosedLongAgo() {
        long timeLastClosed = Singleton.getInstance(this).data.settings.timeInBackground;
        // -1 means no background time is recorded, so no lock applies.
        if(timeLastClosed == -1) return false;

        long dur = System.currentTimeMillis() - Singleton.data.settings.timeInBackground;
        // timeBeforePasswordRequired is 60,000 ms, so 61 seconds away locks and 59 does not.
        return dur > Constants.timeBeforePasswordRequired; // 1 min
    }

    @Override
    public void startActivity(Intent intent) {
        goingToAnotherActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        goingToAnotherActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    public void onBackPressed() {
        goingToAnotherActivity = true;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving only here keeps moves between the app's own screens from writing data.
        if(Singleton.data != null && !goingToAnotherActivity){
            Singleton.getInstance(this).save(getApplicationContext());
        }
    }

}
