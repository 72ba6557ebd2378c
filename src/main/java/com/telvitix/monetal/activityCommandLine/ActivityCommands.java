/*
 * Runs typed text commands. On the keyboard's Done action the line goes to read, which removes
 * double quotes and tests it against a fixed sequence of checks; the first match wins and returns.
 * Commands change settings in Singleton.data, refresh currency rates, export last month's report,
 * accept a sync invitation, merge two tags after a confirmation dialog, or import a backup by
 * code. The import downloads the backup body on a background thread. It then replaces
 * transactions, accounts and tags in Singleton.data and returns to the previous screen on the UI
 * thread. Text that matches no check sets an error status and shows a toast.
 */
package com.telvitix.monetal.activityCommandLine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ActivityCommands extends BaseActivity {

    EditText etCommand;
    LinearLayout llHelp;
    Singleton ms;
    TextView status;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        setTitle(R.string.commandLine);
        setContentView(R.layout.activity_commands);

        etCommand = findViewById(R.id.etCommand);
        etCommand.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Only the action bits of actionId are compared, so IME option flags in the other bits
            // do not hide a Done press. The listener always returns true, consuming every editor
            // action.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                String c = etCommand.getText().toString();
                // Empty input is not run, but the keyboard is still hidden.
                if (c.length() > 0) {
                    read(c);
                    etCommand.setText("");
                }
                hideKeyboard();
            }
            return true;
        });
        ms = Singleton.getInstance(this);
        // The field starts unfocusable, so it cannot take focus until touched. A touch makes it
        // focusable and requests focus. Returning false lets normal touch handling, such as cursor
        // placement, continue. hideKeyboard makes it unfocusable again.
        etCommand.setOnTouchListener((v, event) -> {
            etCommand.setFocusable(true);
            etCommand.setFocusableInTouchMode(true);
            etCommand.requestFocus();
            return false;
        });
        etCommand.setFocusable(false);
        llHelp = findViewById(R.id.llHelp);
        llHelp.setOnClickListener(v -> hideKeyboard());
        llHelp.setFocusable(false);
        status = findViewById(R.id.status);
        Analytics.logScreen(Analytics.Screen.commandLine);
    }

    private void hideKeyboard() {
        etCommand.setFocusable(false);
        etCommand.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCommand.getWindowToken(), 0);
    }

    private void read(String command) {
        command = command.replace("\"", "");
        // The success status is set before any matching. It is overwritten with the error text
        // only when every check falls through.
        status.setText(getString(R.string.commandexecuted));
        status.setTextColor(MyStyle.getColor(this, R.attr.colorTextPrimary));
        // These checks use contains, and "import" and "updaterates" are case-sensitive, unlike the
        // lowercased checks below. "import ABC" splits into two parts and downloads code ABC.
        // "import a b" has three parts and falls through to the later checks.
        if (command.contains("import")) {
            String[] separated = command.split(" ");
            if (separated.length == 2) {
                downloadExportFile(separated[1]);
                return;
            }
        }
        if (command.contains("updaterates")) {
            Singleton.data.currencyRates.updateNow();
            return;
        }
        if (command.toLowerCase().contains("backupeveryday")) {
            // The values 1 and 7 are what backupeveryday and backupeveryweek store in
            // backupInterval.
            Singleton.data.settings.backupInterval = 1;
            return;
        }
        if (command.toLowerCase().contains("backupeveryweek")) {
            Singleton.data.settings.backupInterval = 7;
            return;
        }
        // This command works only when GV.debugMode is set, and imports the code in
        // GV.myCodeToImport.
        if (command.equalsIgnoreCase("i") && GV.debugMode) {
            downloadExportFile(GV.myCodeToImport);
            return;
        }
        if (command.equalsIgnoreCase("er")) {
            DateTime d = new DateTime();
            // The report covers the month before the current one.
            d = d.decrementMonth();
            Singleton.data.exportMonthReport(this, false, d);
            return;
        }
        if (command.toLowerCase().contains("syncwith ")) {
            String[] separated = command.split(" ");
            // "syncwith CODE" needs exactly one space. Any other split still returns, leaving the
            // success status and showing no error.
            if (separated.length == 2) {
                // The sync object is given this activity as its context before the invitation is
                // accepted.
                Singleton.data.settings.sync.c = this;
                Singleton.data.settings.sync.acceptInvitation(separated[1]);
            }
            return;
        }
        if (command.equalsIgnoreCase("lefthander")) {
            Singleton.data.settings.leftHandler = true;
            return;
        }
        if (command.equalsIgnoreCase("righthander")) {
            Singleton.data.settings.leftHandler = false;
            return;
        }
        if (command.equalsIgnoreCase("removeglobaltag")) {
            Singleton.data.settings.globalTagExpense = "";
            return;
        }
        if(checkForMerge(command, ">")) {
            return;
        }

        status.setText(getString(R.string.errorInCommand));
        status.setTextColor(MyStyle.getColor(this, R.attr.colorTextPrimary));
        showCommandError();
    }

    /**
     * Expects "from>to", where both sides are tag names. When either lookup returns null after
     * splitting on ">", it retries once with " > ". For example, "Food > Rent" first yields "Food
     * " and " Rent"; if those are not found, the retry yields "Food" and "Rent". The retry cannot
     * recurse again, because its symbol is no longer ">". Input that splits into other than two
     * parts, such as "a>b>c", returns false and is reported as an error.
     */
    boolean checkForMerge(String command, String symbol) {
        if(command.contains(symbol)) {
            String[] separated = command.split(symbol);
            if(separated.length == 2) {
                Tag tagFrom = Singleton.data.getTag(separated[0]);
                Tag tagTo = Singleton.data.getTag(separated[1]);
                if(tagFrom != null && tagTo != null) {
                    // The skill is marked learned once both tags are found, before the user
                    // confirms the merge.
                    Singleton.data.guru.markSkillLearned(SkillName.mergeOldTags, this);
                    askForMergeTagsConfirmation(tagFrom, tagTo);
                    return true;
                } else {
                    if(symbol.equals(">")) {
                        return checkForMerge(command, " > ");
                    }
                }
            }
        }
        return false;
    }

    void askForMergeTagsConfirmation(Tag tagFrom, Tag tagTo) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.wantToMergeTags))
                .setMessage(tagFrom.name + " > " + tagTo.name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // Tags are merged only on Yes; No just closes the dialog.
                    Singleton.data.mergeTags(tagFrom, tagTo);
                })
                .setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * The URL and the connection object are created on the calling thread, and only the body is
     * read on a new thread. A failed read is printed and shown as a network error.
     */
    public void downloadExportFile(String exportCode) {
        try {
            URL url = new URL(ServerAPI.getExportFile(exportCode));
            // Exceptions from building the URL or the connection are caught by the outer handler
            // below and only printed, so the user sees no message for them.
            final HttpURLConnection c = GV.getConnection(url);
            Thread getExportFileThread = new Thread(() -> {
                try {
                    InputStream in = c.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line).append("\n");
                    }
                    // readAnswer runs on this background thread. It changes Singleton.data off the
                    // UI thread and posts its UI work with runOnUiThread.
                    readAnswer(out.toString());
                    c.disconnect();
                    Analytics.reportEvent(Analytics.Event.importData.name());
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.networkError), Toast.LENGTH_SHORT).show());
                }
            });
            getExportFileThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readAnswer(String answer) {
        // Every line gets a "\n" appended, so a body that is the single line "error" arrives as
        // "error\n". An empty body means nothing was read. Both cases leave the data untouched.
        if (answer.equals("error\n") || answer.isEmpty()) {
            ActivityCommands.this.runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.somethingWrongPleaseCheckCode), Toast.LENGTH_SHORT).show());
            return;
        }
        // The three lists are replaced with empty ones before the backup is read, so existing
        // entries are not carried into them here. One tag, named from a string resource and
        // parented to "$Debt", is added before the backup data.
        Singleton.data.transactions = new ArrayList<>();
        Singleton.data.incomes = new ArrayList<>();
        Singleton.data.tags = new ArrayList<>();
        final Tag childTag = new Tag(getString(R.string.myBestFriend), Color.BLACK, TransactionType.both);
        childTag.parent = "$Debt";
        Singleton.data.tags.add(childTag);
        Singleton.data.readBackupString(this, answer);
        // checkBeforeStart runs on the imported data before the screen closes.
        Singleton.data.checkBeforeStart(this);
        this.runOnUiThread(() -> {
            // firstSync is set, and the settings screen is flagged that an import happened, before
            // this screen is left through the base back handling.
            Singleton.data.settings.sync.firstSync = true;
            ActivitySetting.dataWasImportedAndNowGoBack = true;
            ActivityCommands.super.onBackPressed();
        });
    }

    void showCommandError() {
        Toast.makeText(getApplicationContext(), getString(R.string.errorInCommand), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button leaves through the base class back handling.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
