/*
 * Configuration screen for an account widget. It lists account names from Singleton.data.incomes
 * in a spinner, after a "not selected" entry, and offers a switch for hiding the sum. On OK, the
 * chosen name is resolved to an account and the widget id is read from the launching intent. The
 * hide-sum flag is then stored under a key built from that id, and the account is bound to the
 * widget through its widget field. Finally the widget is drawn and UpdateWidgetService is started.
 * The result stays RESULT_CANCELED unless that whole path completes.
 */
package com.telvitix.monetal.activityConfigureWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Singleton;

import java.util.ArrayList;

public class ActivityConfigureWidget extends BaseActivity {

    Data data;
    int widgetId;
    SwitchCompat switchSum;
    Spinner accountSpinner;
    ArrayList<String> accountList;

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(GV.applyLocale(newBase)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_widget);
        // Set first, so leaving the screen any other way reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        setTitle(getString(R.string.widgetSettings));
        Singleton.getInstance(this);
        data = Singleton.data;
        Button okBtn = findViewById(R.id.okButton);
        okBtn.setOnClickListener(view -> onDoneButtonClick());
        switchSum = findViewById(R.id.switchSum);
        accountSpinner = findViewById(R.id.widgetAccountSpinner);
        accountList = new ArrayList<>();
        // Spinner positions index accountList, not incomes. Position 0 is the placeholder, and
        // accounts with a null name are skipped, so the two lists can differ in length.
        accountList.add(getString(R.string.notSelected));
        for (int i = 0; i < data.incomes.size(); i++) {
            if (data.incomes.get(i).name != null) {
                accountList.add(data.incomes.get(i).name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, accountList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        accountSpinner.setAdapter(adapter);
    }

    private void onDoneButtonClick() {
        widgetId = 0;
        String accountName = accountList.get(accountSpinner.getSelectedItemPosition());
        Income account = data.getAccount(accountName);
        // When getAccount finds nothing for the chosen name, a toast asks for an account and the
        // screen stays open.
        if (account == null) {
            Toast.makeText(ActivityConfigureWidget.this, getString(R.string.selectAccount), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras nothing is saved and the screen stays open, with the result still
        // canceled.
        if (extras != null) {
            // The custom "widgetToconfig" extra takes precedence. Only when it is absent (-1) is
            // the standard EXTRA_APPWIDGET_ID read, falling back to INVALID_APPWIDGET_ID.
            int appWidgetId = intent.getIntExtra("widgetToconfig", -1);
            if (appWidgetId == -1) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            boolean addTransactionWidget = intent.getBooleanExtra("widgetAccess", false);
            if (addTransactionWidget) {
                // A launch marked with widgetAccess clears GV.passwordLock.
                GV.passwordLock = false;
            }
            // The flag must be stored before drawing, because WidgetAccount reads the same key
            // when it draws. For example, widget 42 uses "widget42hidesum".
            saveHideSumPreferences(appWidgetId);
            // The binding is set before updateAppWidget, which looks up the account by this widget
            // id; otherwise the widget would draw its deleted state.
            account.widget = appWidgetId;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            WidgetAccount.updateAppWidget(this, appWidgetManager, appWidgetId);
            startUpdateWidgetService(appWidgetId);
            finish();
        }
    }

    private void saveHideSumPreferences(int widgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("widget" + widgetId + "hidesum", switchSum.isChecked());
        editor.apply();
    }

    private void startUpdateWidgetService(int widgetId) {
        Intent startIntent = new Intent(ActivityConfigureWidget.this, UpdateWidgetService.class);
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        startIntent.putExtra("account", accountList.get(accountSpinner.getSelectedItemPosition()));
        startIntent.setAction("FROM CONFIGURATION ACTIVITY");
        // RESULT_OK is returned with an intent carrying the widget id. The same intent starts the
        // service.
        setResult(RESULT_OK, startIntent);
        startService(startIntent);
    }
}
