/*
 * Tests the command line reached from the settings screen. run types a command, presses Done and
 * returns the status line; answer presses a button on the latest confirmation dialog. Setting
 * commands change Singleton.data.settings at once, while a "tag>tag" merge only acts once its
 * dialog is confirmed. Unknown or malformed input reports "Error in command" both in the status
 * line and as a toast.
 */
package com.telvitix.monetal.activityCommandLine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Settings;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.activitySettings.ActivitySettingTest;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityCommandsTest extends AppTestBase {

    static ActivityCommands openCommandLine() {
        ActivitySetting settings = ActivitySettingTest.openSettings();
        settings.findViewById(R.id.butCommands).performClick();
        // The settings screen's commands button starts the command activity, which is built from
        // that intent.
        return Robolectric.buildActivity(ActivityCommands.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Types the command and presses Done; returns the status line. */
    static String run(ActivityCommands commands, String command) {
        EditText et = commands.findViewById(R.id.etCommand);
        et.setText(command);
        // Done fires the field's editor action, which runs the command; the short idle lets the
        // status and toast appear.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(50);
        return ((TextView) commands.findViewById(R.id.status)).getText().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleFor(50);
    }

    @Test
    public void commandsChangeTheirSettingsAndUnknownOnesAreErrors() {
        ActivityCommands commands = openCommandLine();
        Settings settings = Singleton.data.settings;
        // A non-empty global tag, so that removeglobaltag visibly sets it to "".
        settings.globalTagExpense = "Food";
        assertEquals("Command executed", run(commands, "backupeveryday"));
        assertEquals(1, settings.backupInterval);
        run(commands, "backupeveryweek");
        assertEquals(7, settings.backupInterval);
        run(commands, "lefthander");
        assertTrue(settings.leftHandler);
        run(commands, "righthander");
        assertFalse(settings.leftHandler);
        run(commands, "removeglobaltag");
        assertEquals("", settings.globalTagExpense);
        assertEquals("Error in command", run(commands, "makecoffee"));
        assertEquals("Error in command", ShadowToast.getTextOfLatestToast());
        // The command field is cleared after a command, including after an error.
        assertEquals("", ((EditText) commands.findViewById(R.id.etCommand)).getText().toString());
    }

    @Test
    public void tagAIntoTagBMergesWhenConfirmed() {
        ActivityCommands commands = openCommandLine();
        Singleton.data.incomes.add(new Income("Cash", 1000L, "USD"));
        Transaction ride = new Transaction("Cash", "", "Taxi", 500L, TransactionType.payment, DateTime.today(), "airport");
        Singleton.data.transactions.add(ride);
        // The merge form is accepted without spaces, and the confirmation shows it spaced as "Taxi
        // > Transport".
        run(commands, "Taxi>Transport");
        assertEquals("Taxi > Transport", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Transport", ride.tagName);
        // Merging moves the transaction to the target tag and adds the old tag's name to the front
        // of its note: "airport" becomes "Taxi: airport". The source tag is then removed.
        assertEquals("Taxi: airport", ride.description);
        assertNull(Singleton.data.getTag("Taxi"));
    }

    @Test
    public void commandParsingAndMergeRules() {
        ActivityCommands commands = openCommandLine();
        Settings settings = Singleton.data.settings;
        // Command names match regardless of case, but any extra word makes the command an error.
        run(commands, "BackupEveryDay");
        assertEquals(1, settings.backupInterval);
        run(commands, "LeftHander");
        assertTrue(settings.leftHandler);
        assertEquals("Error in command", run(commands, "lefthander please"));
        run(commands, "Fast food > Restaurants");
        // Declining the merge keeps the source tag. Tag names with spaces and spaces around ">"
        // are accepted.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(Singleton.data.getTag("Fast food"));
        run(commands, "Fast food > Restaurants");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(Singleton.data.getTag("Fast food"));
        // An unknown target or a missing one is an error, and Taxi is left in place.
        assertEquals("Error in command", run(commands, "Taxi>Nowhere"));
        assertEquals("Error in command", run(commands, "Taxi>"));
        assertNotNull(Singleton.data.getTag("Taxi"));
    }
}
