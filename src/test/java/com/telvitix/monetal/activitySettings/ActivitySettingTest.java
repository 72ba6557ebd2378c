/*
 * Robolectric tests of the settings screen, reached as a user would through the main screen's
 * menu. Each control is checked by its effect on Singleton.data.settings: the currency spinner,
 * the decimals, keyboard and sounds switches, the password dialog and the sync switch's
 * confirmation. The language row opens the system's per-app language screen. A dark mode switch or
 * a theme choice finishes the screen, and the screen built from its next started intent must draw
 * in the new colours. Erasing all data happens only after the dialog's positive button.
 */
package com.telvitix.monetal.activitySettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Settings;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.models.Theme;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ActivitySettingTest extends AppTestBase {

    /** The main screen's menu button, then Settings; returns the settings screen as started. */
    public static ActivitySetting openSettings() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Drops the intents the main screen's start queued, such as a lock screen, so the next
        // started intent read below is the settings screen.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.butMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butMenuSettings).performClick();
        // Gives the menu button's tap time to start the settings screen before that intent is
        // read.
        idleFor(100);
        return Robolectric.buildActivity(ActivitySetting.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsKeepTheCurrencyTheSwitchesTheLanguageRowAndDarkMode() {
        ActivitySetting s = openSettings();
        Settings settings = Singleton.data.settings;
        Spinner currency = s.findViewById(R.id.currencySpinner);
        // The spinner's position is the currency's index in currencyRates; the idle lets its
        // selection listener write settings.currency.
        currency.setSelection(Singleton.data.currencyRates.getPosition("EUR"));
        idleFor(50);
        assertEquals("EUR", settings.currency);
        // The values before the clicks are kept so each switch is checked as a flip, whatever the
        // defaults are.
        boolean decimals = settings.showDecimals, keyboard = settings.hideKeyboard, sounds = settings.enableSounds;
        s.findViewById(R.id.switchDecimals).performClick();
        s.findViewById(R.id.switchKeyboard).performClick();
        s.findViewById(R.id.switchSounds).performClick();
        assertEquals(!decimals, settings.showDecimals);
        assertEquals(!keyboard, settings.hideKeyboard);
        assertEquals(!sounds, settings.enableSounds);
        TextView language = s.findViewById(R.id.tvLanguagePicker);
        assertEquals("English", language.getText().toString());
        language.performClick();
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals("android.settings.APP_LOCALE_SETTINGS", intent.getAction());
        // The intent carries the app's package as a package: URI, so the system opens the language
        // page of this app.
        assertEquals("package:" + s.getPackageName(), intent.getDataString());
        assertFalse(MyStyle.currentThemeIsDark(s));
        s.findViewById(R.id.switchDarkMode).performClick();
        assertFalse(settings.isLightMode);
        // Dark mode does not restyle the open screen; it finishes it and starts a new one, which
        // is built next.
        assertTrue(s.isFinishing());
        ActivitySetting dark = Robolectric.buildActivity(ActivitySetting.class, shadowOf(s).getNextStartedActivity()).setup().get();
        idleFor(50);
        assertTrue(MyStyle.currentThemeIsDark(dark));
        assertTrue(((Switch) dark.findViewById(R.id.switchDarkMode)).isChecked());
    }

    @Test
    public void aThemeRestartsTheScreenInItsColours() {
        ActivitySetting s = openSettings();
        Spinner themes = s.findViewById(R.id.themeSpinner);
        assertEquals("Default", ((TextView) themes.getSelectedView()).getText().toString());
        // The spinner lists Theme.getThemeItemsForAdapter in order, so the theme's index there is
        // its position.
        themes.setSelection(Theme.getThemeItemsForAdapter().indexOf(Theme.DesertSunset));
        idleFor(50);
        assertEquals(Theme.DesertSunset, Singleton.data.settings.theme);
        assertTrue(s.isFinishing());
        ActivitySetting again = Robolectric.buildActivity(ActivitySetting.class, shadowOf(s).getNextStartedActivity()).setup().get();
        idleFor(50);
        assertEquals("Desert Sunset", ((TextView) ((Spinner) again.findViewById(R.id.themeSpinner)).getSelectedView()).getText().toString());
        // The colorAccent declared by the DesertSunset style must equal the one the new screen
        // resolves, which shows that the theme is applied.
        android.content.res.TypedArray a = again.obtainStyledAttributes(R.style.DesertSunset, new int[]{R.attr.colorAccent});
        assertEquals(a.getColor(0, 0), MyStyle.getColor(again, R.attr.colorAccent));
        assertFalse(again.isFinishing());
    }

    @Test
    public void eraseAllDataOnlyWhenConfirmed() {
        // Creates the singleton first, so its data exists before the account and transaction are
        // added.
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.incomes.add(new Income("Cash", 1000L, "USD"));
        Singleton.data.transactions.add(new Transaction("Cash", "", "Food", 500L, TransactionType.payment, DateTime.today(), ""));
        ActivitySetting s = openSettings();
        s.findViewById(R.id.butEraseAllData).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button leaves the data untouched.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        assertEquals(1, Singleton.data.transactions.size());
        s.findViewById(R.id.butEraseAllData).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        // After confirming, transactions and incomes are empty, a single wallet remains and the
        // screen finishes.
        assertTrue(Singleton.data.transactions.isEmpty());
        assertTrue(Singleton.data.incomes.isEmpty());
        assertEquals(1, Singleton.data.wallets.size());
        assertTrue(s.isFinishing());
    }

    @Test
    public void thePasswordSwitchAsksForItInADialog() {
        ActivitySetting s = openSettings();
        Switch password = s.findViewById(R.id.switchPassword);
        // Turning the switch on opens a dialog; OK stores the typed password, leaves the switch on
        // and dismisses the dialog.
        password.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("1234");
        dialog.findViewById(R.id.butOk).performClick();
        assertEquals("1234", Singleton.data.settings.password);
        assertTrue(password.isChecked());
        assertFalse(dialog.isShowing());
        // Turning it off clears the password to an empty string without any dialog.
        password.performClick();
        assertEquals("", Singleton.data.settings.password);
        password.performClick();
        // Cancelling the dialog turns the switch back off and sets no password.
        ShadowDialog.getLatestDialog().cancel();
        idleFor(50);
        assertFalse(password.isChecked());
        assertEquals("", Singleton.data.settings.password);
    }

    @Test
    public void noOnTurnOffSyncLeavesTheSyncAsItWas() {
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.incomes.add(new Income("Cash", 1000L, "USD"));
        Sync sync = Singleton.data.settings.sync;
        // A set sync path makes the switch start checked.
        sync.path = "p1";
        sync.myDevice.name = "Gemini";
        sync.myDevice.visible = false;
        ActivitySetting s = openSettings();
        Switch switchSync = s.findViewById(R.id.switchSync);
        assertTrue(switchSync.isChecked());
        switchSync.performClick();
        // Declining to turn sync off keeps the switch checked, the path and the device's
        // visibility as they were.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        assertTrue(switchSync.isChecked());
        assertEquals("p1", sync.path);
        assertFalse(sync.myDevice.visible);
    }

    @Test
    public void aThemeChangeStopsTheOldScreensSyncTimer() {
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.incomes.add(new Income("Cash", 1000L, "USD"));
        Singleton.data.settings.sync.path = "p1";
        ActivitySetting s = openSettings();
        // The screen's CountDownTimer runs while a sync path is set; the theme change must cancel
        // it as the screen finishes.
        assertTrue(shadowOf(s.timer).hasStarted());
        ((Spinner) s.findViewById(R.id.themeSpinner)).setSelection(Theme.getThemeItemsForAdapter().indexOf(Theme.DesertSunset));
        idleFor(50);
        assertTrue(s.isFinishing());
        assertTrue(shadowOf(s.timer).isCancelled());
    }
}
