/*
 * Settings screen that loads the shared Singleton.data.settings into its controls and writes each
 * change straight back into that object from listeners. It also runs three longer features:
 * Dropbox backup and restore through BackupService, which reports back through the BackupListener
 * methods; device sync through Sync, which reports back through the SyncListener methods, with a
 * timer that refreshes device info while sync is shown; and an export that uploads the backup
 * string under a random code. onResume rebuilds the backup and sync state each time the screen
 * returns, including after the Dropbox sign-in. The polling timer is cancelled by recreate, back,
 * home and disableSync.
 */
package com.telvitix.monetal.activitySettings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Device;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Settings;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.activityCommandLine.ActivityCommands;
import com.telvitix.monetal.activityMain.accounts.FragmentAccounts;
import com.telvitix.monetal.models.AccountsHistory;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.models.Theme;
import com.telvitix.monetal.sharedViews.ServerAPI;
import com.telvitix.monetal.sharedViews.ViewTagButton;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

public class ActivitySetting extends BaseActivity implements BackupListener, SyncListener {

  /**
   * Static flag read in onResume. When it is set, the flag is cleared first, so the screen closes
   * only once, and the activity then backs out 200 ms later.
   */
  public static boolean dataWasImportedAndNowGoBack;

  Spinner currencySpinner;
  TextView tvLanguagePicker;
  LinearLayout containerLanguage;
  Spinner themeSpinner;
  SwitchCompat switchDarkMode;
  TextView syncNumber;
  LinearLayout llDevices;
  ImageView addDevice;
  ViewTagButton tvdeviceName;
  TextView tvMonthReportEmail;
  SwitchCompat switchDecimals;
  private LinearLayout backupContainer;
  private TextView textViewBackupCallToAction;
  SwitchCompat switchKeyboard;
  SwitchCompat switchPassword;
  private SwitchCompat switchBackup;
  SwitchCompat switchReports;
  SwitchCompat switchSounds;
  SwitchCompat switchSync;
  RelativeLayout syncContainer;
  TextView textViewSyncCallToAction;
  TextView startDate;
  private Button butBackup;
  private Button butRestore;
  Button butCommandLine;
  Button butEraseAllData;
  Button butMigrate;
  private TextView tvLastBackup;
  private ProgressBar backupProgressBar;

  /**
   * Created in onCreate, started by enableSync and cancelled by disableSync, recreate,
   * onBackPressed and the home button. Its 100,000,000 ms span, about 27.8 hours, at a 5,000 ms
   * interval means in practice it ticks until cancelled.
   */
  CountDownTimer timer;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    setTitle(getString(R.string.settings));

    // Link views
    initControls();

    // Configure controls
    configureCurrencySpinner();
    configureLanguageContainer();
    configureThemeSpinner();
    // Shows a dash until updateSyncStateNumber writes a real storage state.
    syncNumber.setText("-");

    // Set listeners
    addDevice.setOnClickListener(v -> Singleton.data.settings.sync.invite(this));
    // Tapping this device's own tag opens the rename dialog.
    tvdeviceName.setOnClickListener(this::onMyDeviceClick);
    // The picker starts at the stored sync start date. DateTime's year, month and day go in
    // unchanged, and startDateSetListener writes the picked values back the same way, so both
    // sides use the picker's month convention.
    startDate.setOnClickListener(v -> {
      DateTime startDate = Singleton.data.settings.sync.startDate;
      new DatePickerDialog(v.getContext(), startDateSetListener, startDate.year, startDate.month, startDate.day).show();
    });

    // Load from settings data
    Singleton.getInstance(this);
    // All switch states below are set before any change listener is attached, so these setChecked
    // calls do not run the handlers.
    Settings settings = Singleton.data.settings;
    switchDecimals.setChecked(settings.showDecimals);
    switchKeyboard.setChecked(settings.hideKeyboard);
    // The switch is on for any non-empty stored password. An empty string means no password.
    switchPassword.setChecked(!settings.password.equals(""));
    switchBackup.setChecked(BackupService.isEnabled(this));
    switchReports.setChecked(settings.exportReports);
    // The reports switch and its email label are hidden, but their values are still loaded and
    // kept.
    switchReports.setVisibility(View.GONE);
    tvMonthReportEmail.setVisibility(View.GONE);
    // Dark mode is stored inverted, as isLightMode.
    switchDarkMode.setChecked(!settings.isLightMode);
    switchSounds.setChecked(settings.enableSounds);
    if (Singleton.data.settings.reportEmail.isEmpty())
      tvMonthReportEmail.setText(getString(R.string.monthReportsToYorEmail));
    else
      tvMonthReportEmail.setText(Singleton.data.settings.reportEmail);

    // Set listeners
    switchPassword.setOnCheckedChangeListener(this::onSwitchPasswordClick);
    // onSwitchBackupTap acts only when the switch disagrees with BackupService.isEnabled. A
    // setChecked that matches the current state does nothing.
    switchBackup.setOnCheckedChangeListener((compoundButton, onOff) -> onSwitchBackupTap(onOff));
    // Keyboard and decimals settings are written directly, with no other side effect.
    switchKeyboard.setOnCheckedChangeListener((compoundButton, b) -> Singleton.data.settings.hideKeyboard = b);
    switchDecimals.setOnCheckedChangeListener((compoundButton, b) -> Singleton.data.settings.showDecimals = b);
    switchReports.setOnCheckedChangeListener((compoundButton, b) -> onSwitchReportsClick(b));
    switchSounds.setOnCheckedChangeListener((compoundButton, b) -> onSwitchSoundsClick(b));
    switchDarkMode.setOnCheckedChangeListener((compoundButton, b) -> onSwitchDarkMode(b));
    butEraseAllData.setOnClickListener(this::onEraseAllDataClick);
    butMigrate.setOnClickListener(v -> exportData());
    // Backup
    BackupManager bm = new BackupManager(this);
    // Tells the Android backup manager that app data changed, which makes it eligible for the next
    // platform backup pass.
    bm.dataChanged();
    // Static hook. onBackupFinish, onRestoreFinish and onBackupProgressChanged are delivered to
    // this instance through it.
    BackupService.backupListener = this;
    // INVISIBLE keeps the bar's layout space, so showing it during a backup does not shift the
    // buttons.
    backupProgressBar.setVisibility(View.INVISIBLE);

    // Refreshes sync device info every 5 seconds while the screen is open
    timer = new CountDownTimer(100000000, 5000) {

      // Every 5 seconds, asks sync to refresh the other devices' info.
      public void onTick(long millisUntilFinished) {
        Singleton.data.settings.sync.refreshDeviceInfo();
      }

      public void onFinish() {

      }
    };

    // Tints the progress bar from theme attributes so it follows the active theme.
    int accentColor = MyStyle.getColor(this, R.attr.colorAccent);
    backupProgressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
    ColorStateList colorStateList = ColorStateList.valueOf(MyStyle.getColor(this, R.attr.colorBackgroundTertiary));
    backupProgressBar.setProgressBackgroundTintList(colorStateList);

    Analytics.logScreen(Analytics.Screen.settings);
  }

  /**
   * The spinner lists Theme.getThemeItemsForAdapter(). Picking a different theme stores it and
   * restarts the screen so the new theme applies. setSpinnerToTheme at the end triggers
   * onItemSelected with the current theme, and the name check makes that call a no-op.
   */
  private void configureThemeSpinner() {
    ThemeAdapter adapter = new ThemeAdapter(Theme.getThemeItemsForAdapter());
    themeSpinner.getBackground().setColorFilter(MyStyle.getColor(this, R.attr.colorTextSecondary), PorterDuff.Mode.SRC_ATOP);
    themeSpinner.setAdapter(adapter);
    themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        Data data = Singleton.data;
        Theme theme = Theme.getThemeItemsForAdapter().get(position);
        // Compares by name, so the initial selection and reselecting the current theme never
        // restart the activity.
        if (!theme.name().equals(data.settings.theme.name())) {
          Singleton.data.settings.theme = Theme.valueOf(theme.name());
          data.settings.theme = Theme.valueOf(theme.name());
          ActivitySetting.this.recreate();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }

    });
    setSpinnerToTheme();
  }

  /**
   * Replaces the platform recreate with finish plus a fresh start of the same intent, using fade
   * animations. The timer is cancelled first so the old instance stops polling before the new one
   * starts its own.
   */
  @Override
  public void recreate() {
    timer.cancel();
    finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    startActivity(getIntent());
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Spinner items come from currencyRates.getCurrencyList(), but a selection is mapped through
   * CurrencyRates.currencies, so both must be in the same order. For example, picking position 3
   * stores currencies.get(3).code.
   */
  private void configureCurrencySpinner() {
    currencySpinner.getBackground().setColorFilter(MyStyle.getColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    Singleton.getInstance(this);
    String[] currencyList = Singleton.data.currencyRates.getCurrencyList();
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, currencyList);
    currencySpinner.setAdapter(adapter);
    currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        Singleton.data.settings.currency = CurrencyRates.currencies.get(position).code;
        // Reselects the spinner from the stored code via getPosition.
        setSpinnerToCurrency();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }

    });
    setSpinnerToCurrency();
  }

  /**
   * The language row is shown only on Android 13 (TIRAMISU) and later. It shows the current app
   * locale and opens the system per-app language settings. On older versions it is hidden.
   */
  private void configureLanguageContainer() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      containerLanguage.setVisibility(View.GONE);
    } else {
      // AppCompatDelegate returns an empty list when the app follows the system language. get(0)
      // then yields null, and US English is shown instead.
      Locale locale = AppCompatDelegate.getApplicationLocales().get(0);
      if (locale == null)
        locale = Locale.US;
      // Capitalizes the first letter of the display name, e.g. "español" becomes "Español".
      String language = locale.getDisplayLanguage()
              .substring(0, 1).toUpperCase() +
              locale.getDisplayLanguage().substring(1);
      tvLanguagePicker.setText(language);
      tvLanguagePicker.setOnClickListener(v -> startActivity(new Intent("android.settings.APP_LOCALE_SETTINGS", Uri.parse("package:com.telvitix.monetal.free"))));
    }
  }


  /**
   * Applies the night mode app-wide right away, in addition to storing it.
   */
  private void onSwitchDarkMode(boolean b) {
    Singleton.data.settings.isLightMode = !b;
    AppCompatDelegate.setDefaultNightMode(b ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
  }

  private void onSwitchSoundsClick(boolean b) {
    Singleton.getInstance(this);
    Singleton.data.settings.enableSounds = b;
  }

  /**
   * Turning sync on calls sync.enable, and the outcome arrives in onSyncEnabled. Turning it off
   * goes through askToConfirmSyncDisable.
   */
  private void onSwitchSyncClick(View view, boolean b) {
    if (b)
      Singleton.data.settings.sync.enable(this);
    else
      askToConfirmSyncDisable();
  }

  /**
   * Asks for confirmation only while sync is enabled; otherwise it simply tidies the UI through
   * disableSync. On "No" the switch is flipped back on with its listener detached, so sync.enable
   * is not called again.
   */
  void askToConfirmSyncDisable() {
    if (Singleton.data.settings.sync.isEnabled()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.wantDisableSync);
      builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
        disableSync();
      });
      builder.setNegativeButton(getString(R.string.no), (dialog, id) -> {
        switchSync.setOnCheckedChangeListener(null);
        switchSync.setChecked(true);
        switchSync.setOnCheckedChangeListener(this::onSwitchSyncClick);
      });
      builder.show();
    } else {
      disableSync();
    }
  }

  /**
   * exportReports is set as soon as the switch turns on, while the email is stored only when OK is
   * pressed. The label then shows the reportWillBeSentTo text formatted with that email.
   */
  private void onSwitchReportsClick(boolean b) {
    if (b) {
      Singleton.data.settings.exportReports = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      EditText et = new EditText(this);
      et.setSingleLine(true);
      builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
        Singleton.data.settings.reportEmail = et.getText().toString();
        tvMonthReportEmail.setText(String.format(getString(R.string.reportWillBeSentTo), Singleton.data.settings.reportEmail));
      });
      AlertDialog dialog = builder.create();
      dialog.setTitle(getString(R.string.enterEmailForReports));
      // When the field gains focus, the window flags are cleared and the keyboard is forced
      // visible, so the keyboard can open inside the dialog.
      et.setOnFocusChangeListener((view, hasFocus) -> {
        if (hasFocus) {
          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
          dialog.getWindow().setSoftInputMode(
                  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      });
      dialog.setView(et);
      dialog.show();
    } else {
      // Turning reports off also clears the email and restores the default label.
      Singleton.data.settings.exportReports = false;
      Singleton.data.settings.reportEmail = "";
      tvMonthReportEmail.setText(getString(R.string.monthReportsToYorEmail));
    }
  }

  /**
   * Binds every view field. It must run before the configure methods and listeners in onCreate,
   * because all of them dereference these fields.
   */
  private void initControls() {
    currencySpinner = findViewById(R.id.currencySpinner);
    tvLanguagePicker = findViewById(R.id.tvLanguagePicker);
    containerLanguage = findViewById(R.id.containerLanguage);
    themeSpinner = findViewById(R.id.themeSpinner);
    switchDarkMode = findViewById(R.id.switchDarkMode);
    syncNumber = findViewById(R.id.syncNumber);
    llDevices = findViewById(R.id.tvDevices);
    addDevice = findViewById(R.id.butAddDevice);
    tvdeviceName = findViewById(R.id.etDeviceName);
    tvMonthReportEmail = findViewById(R.id.tvMonthReportEmail);
    switchDecimals = findViewById(R.id.switchDecimals);
    backupContainer = findViewById(R.id.backupContainer);
    textViewBackupCallToAction = findViewById(R.id.textViewBackupCallToAction);
    switchKeyboard = findViewById(R.id.switchKeyboard);
    switchPassword = findViewById(R.id.switchPassword);
    switchBackup = findViewById(R.id.switchBackup);
    switchReports = findViewById(R.id.switchReports);
    switchSounds = findViewById(R.id.switchSounds);
    switchSync = findViewById(R.id.switchSync);
    syncContainer = findViewById(R.id.syncContainer);
    textViewSyncCallToAction = findViewById(R.id.textViewSyncCallToAction);
    startDate = findViewById(R.id.startDate);
    butBackup = findViewById(R.id.butBackup);
    butRestore = findViewById(R.id.butRestore);
    butCommandLine = findViewById(R.id.butCommands);
    butEraseAllData = findViewById(R.id.butEraseAllData);
    butMigrate = findViewById(R.id.butMigrate);
    tvLastBackup = findViewById(R.id.tvLastBackup);
    backupProgressBar = findViewById(R.id.progressBar);
  }


  /**
   * Re-derives backup and sync state every time the screen returns, including from the Dropbox
   * sign-in and from other screens.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (ActivitySetting.dataWasImportedAndNowGoBack) {
      ActivitySetting.dataWasImportedAndNowGoBack = false;
      // Closes through onBackPressed, which also cancels the timer and clears GV.selectedTagName.
      new Handler().postDelayed(this::onBackPressed, 200);
    }

    // Last backup
    updateLastBackupDate();

    // Sync
    if (Singleton.data.settings.sync.isEnabled())
      enableSync();
    else
      disableSync();
    // Clears the other static Sync listeners and registers this screen, so sync callbacks reach it
    // while it is in front.
    Sync.fragmentAccountsListener = null;
    Sync.incomesAndPaymentsListener = null;
    Sync.syncListener = this;
    // The sync switch listener is attached only here and in enableSync. On the first resume,
    // enableSync or disableSync above runs before it exists.
    switchSync.setOnCheckedChangeListener(this::onSwitchSyncClick);
    Singleton.getInstance(this);
    // Sync can be toggled only when at least one income exists.
    switchSync.setEnabled(Singleton.data.incomes.size() > 0);
    tvdeviceName.setTag(new Tag(Singleton.data.settings.sync.myDevice));

    setSpinnerToCurrency();

    // Picks up a credential from a Dropbox sign-in that just finished. The line below then sets
    // the backup UI from BackupService.isEnabled.
    saveNewAccessToken();
    updateDropboxLoginState(BackupService.isEnabled(this));

  }


  /**
   * Cancels polling and clears the selected tag name before leaving.
   */
  @Override
  public void onBackPressed() {
    timer.cancel();
    GV.selectedTagName = null;
    super.onBackPressed();
  }

  public void onCommandLineClick(View view) {
    Intent intent = new Intent(this, ActivityCommands.class);
    startActivity(intent);
  }


  /**
   * Selects the spinner row whose position currencyRates.getPosition reports for the stored
   * currency code.
   */
  private void setSpinnerToCurrency() {
    String currencyString = Singleton.data.settings.currency;
    int position = Singleton.data.currencyRates.getPosition(currencyString);
    currencySpinner.setSelection(position);
  }


  /**
   * Selects the spinner row at the stored theme's index in the adapter's theme list.
   */
  private void setSpinnerToTheme() {
    int position = Theme.getThemeItemsForAdapter().indexOf(Singleton.data.settings.theme);
    themeSpinner.setSelection(position);
  }

  /**
   * The home button calls super.onBackPressed, not this class's override, so here only the timer
   * is cancelled and GV.selectedTagName is left as it is.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        super.onBackPressed();
        timer.cancel();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * On "Yes", transactions, incomes, wallets, accounts history, the user script and budgets are
   * reset, while settings stay. Exactly one new empty-named wallet is added so
   * FragmentAccounts.selectedWallet has something to point to. Sync is then turned off and the
   * screen closes.
   */
  private void onEraseAllDataClick(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
    builder.setTitle(getString(R.string.wantEraseAllData));
    builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
      Analytics.reportEvent(Analytics.Event.eraseData.name());
      Data data = Singleton.data;
      data.transactions = new ArrayList<>();
      data.incomes = new ArrayList<>();
      data.wallets = new ArrayList<>();
      Wallet wallet = new Wallet("");
      data.wallets.add(wallet);
      data.accountsHistory = new AccountsHistory();
      data.userScript = "";
      data.budgets.clear();
      FragmentAccounts.selectedWallet = data.wallets.get(0);

      disableSync();
      onBackPressed();
    });
    builder.setNegativeButton(getString(R.string.no), null);
    builder.show();
  }

  /**
   * Turning the switch on opens the password dialog. Turning it off stores an empty password,
   * which onCreate reads as "no password".
   */
  private void onSwitchPasswordClick(CompoundButton compoundButton, boolean b) {
    if (b) {
      askPassword();
    } else {
      Singleton.data.settings.password = "";
    }
  }

  /**
   * Acts only when the requested state differs from BackupService.isEnabled, which avoids repeat
   * sign-ins or repeat prompts when the switch is set in code.
   */
  private void onSwitchBackupTap(boolean onOff) {
    if (onOff) {
      if (!BackupService.isEnabled(this)) {
        tryToEnableBackup();
      }
    } else {
      if (BackupService.isEnabled(this)) {
        disableBackup();
      }
    }
  }

  private static final String DROPBOX_APP_KEY_RELEASE = "YOUR_DROPBOX_APP_KEY";

  /**
   * Starts the Dropbox OAuth2 PKCE sign-in. Its credential is collected later in onResume by
   * saveNewAccessToken. Any exception from starting it is shown as a long toast.
   */
  private void tryToEnableBackup() {
    try {
      DbxRequestConfig config = DbxRequestConfig.newBuilder("Monetal_Android").build();
      Auth.startOAuth2PKCE(this, DROPBOX_APP_KEY_RELEASE, config);
    } catch (Exception e) {
      Toast.makeText(this.getApplicationContext(), "Dropbox error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Confirms before forgetting the Dropbox credential. "Cancel" turns the switch back on, which
   * reaches onSwitchBackupTap(true); since backup is still enabled, nothing more happens.
   */
  void disableBackup() {
    new AlertDialog.Builder(this)
            .setMessage(getString(R.string.wantDisableAutobackup))
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
              Singleton.getInstance(this);
              Singleton.data.settings.dbxCredential = null;
              // Forgotten also in its file (read on every start) and in the sign-in's result (read on every resume).
              new java.io.File(getFilesDir(), "dbxFile").delete();
              com.dropbox.core.android.AuthActivity.result = null;
              updateDropboxLoginState(false);
            })
            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> switchBackup.setChecked(true))
            .show();
  }

  /**
   * Auth.getDbxCredential returns the credential of the last completed sign-in, or null. A
   * non-null credential is stored in settings and the backup controls are shown.
   */
  public void saveNewAccessToken() {
    DbxCredential dbxCredential = Auth.getDbxCredential();
    if (dbxCredential != null) {
      Singleton.getInstance(this);
      Singleton.data.settings.dbxCredential = dbxCredential;
      updateDropboxLoginState(true);
    }
  }


  /**
   * Three cases: no date shows "never", today's date shows "today", and any other date shows the
   * day and month plus a days-ago phrase.
   */
  void updateLastBackupDate() {
    DateTime lastBackupDate = Singleton.data.settings.lastBackupDate;
    if (lastBackupDate == null) {
      tvLastBackup.setText(getString(R.string.lastBackupDate) + " " + getString(R.string.never));
    } else {
      if (lastBackupDate.equals(DateTime.today())) {
        tvLastBackup.setText(getString(R.string.lastBackupDate) + " " + getString(R.string.today));
      } else {
        tvLastBackup.setText(getString(R.string.lastBackupDate) + " " + lastBackupDate.dayMonthOptionalYear(this) + ", " + lastBackupDate.daysAgo(this));
      }
    }
  }

  /**
   * The buttons stay disabled until onBackupFinish. Progress starts at 1 so the bar shows some
   * fill right away.
   */
  public void onClickBackup(View view) {
    Analytics.reportEvent(Analytics.Event.tapBackupData.name());
    setBackupButtonsEnabled(false);
    BackupService.backup(this);
    backupProgressBar.setVisibility(View.VISIBLE);
    backupProgressBar.setProgress(1);
  }

  /**
   * A restore replaces data, so it asks first; "No" only closes the dialog.
   */
  public void onClickRestore(View view) {
    new AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(getString(R.string.wantRestoreBackup))
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
              Analytics.reportEvent(Analytics.Event.tapRestoreBackup.name());
              setBackupButtonsEnabled(false);
              BackupService.restore(this);
              backupProgressBar.setVisibility(View.VISIBLE);
              backupProgressBar.setProgress(1);
            })
            .setNegativeButton(android.R.string.no, (dialog, which) -> {
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  /**
   * Re-enables the buttons and refreshes the last-backup label, which the backup may have changed.
   */
  @Override
  public void onBackupFinish() {
    setBackupButtonsEnabled(true);
    updateLastBackupDate();
    butBackup.setEnabled(true);
    backupProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * After a restore the screen closes through onBackPressed.
   */
  @Override
  public void onRestoreFinish() {
    setBackupButtonsEnabled(true);
    backupProgressBar.setVisibility(View.INVISIBLE);
    onBackPressed();
  }

  @Override
  public void onBackupProgressChanged(int progress) {
    backupProgressBar.setProgress(progress);
  }

  /**
   * Turning the state off also clears the stored credential in settings. The setChecked calls here
   * reach onSwitchBackupTap, which acts only on a mismatch with BackupService.isEnabled.
   */
  public void updateDropboxLoginState(boolean loggedIn) {
    if (loggedIn) {
      textViewBackupCallToAction.setVisibility(View.GONE);
      switchBackup.setChecked(true);
      backupContainer.setVisibility(View.VISIBLE);
      setBackupButtonsEnabled(true);
    } else {
      textViewBackupCallToAction.setVisibility(View.VISIBLE);
      backupContainer.setVisibility(View.GONE);
      switchBackup.setChecked(false);
      setBackupButtonsEnabled(false);
      Singleton.getInstance(this);
      Singleton.data.settings.dbxCredential = null;
    }
  }

  /**
   * Disabled buttons also get the tertiary text color, so they look inactive as well as being
   * inactive.
   */
  private void setBackupButtonsEnabled(boolean enabled) {
    if (enabled) {
      butBackup.setEnabled(true);
      butBackup.setTextColor(MyStyle.getColor(this, R.attr.colorTextPrimary));
      butRestore.setEnabled(true);
      butRestore.setTextColor(MyStyle.getColor(this, R.attr.colorTextPrimary));
    } else {
      butBackup.setEnabled(false);
      butBackup.setTextColor(MyStyle.getColor(this, R.attr.colorTextTertiary));
      butRestore.setEnabled(false);
      butRestore.setTextColor(MyStyle.getColor(this, R.attr.colorTextTertiary));
    }
  }


  /**
   * The switch listener is detached around setChecked(true) so onSwitchSyncClick does not call
   * sync.enable again. The device list and storage number are refreshed, and then polling starts.
   */
  private void enableSync() {
    tvdeviceName.setTag(new Tag(Singleton.data.settings.sync.myDevice));
    syncContainer.setVisibility(View.VISIBLE);
    textViewSyncCallToAction.setVisibility(View.GONE);
    switchSync.setOnCheckedChangeListener(null);
    switchSync.setChecked(true);
    switchSync.setOnCheckedChangeListener(this::onSwitchSyncClick);
    startDate.setText(Singleton.data.settings.sync.startDate.toStringWP());
    refreshSyncDevices();
    updateSyncStateNumber();
    timer.start();
  }

  /**
   * sync.disable runs first. If the switch was on, unchecking it calls onSwitchSyncClick(false),
   * which reaches askToConfirmSyncDisable. Sync is now off, so that path calls disableSync again
   * without a dialog, and the second pass stops because the switch is already unchecked.
   */
  private void disableSync() {
    Singleton.data.settings.sync.disable();
    syncContainer.setVisibility(View.GONE);
    textViewSyncCallToAction.setVisibility(View.VISIBLE);
    if (switchSync.isChecked())
      switchSync.setChecked(false);
    timer.cancel();
  }

  /**
   * A storageState of -1 is shown as a dash; any other value is shown as its number.
   */
  private void updateSyncStateNumber() {
    if (Singleton.data.settings.sync.storageState != -1)
      syncNumber.setText(String.valueOf(Singleton.data.settings.sync.storageState));
    else
      syncNumber.setText("-");
  }

  /**
   * Rebuilds the list from scratch on every call, so devices removed from otherDevices disappear
   * from the row.
   */
  private void refreshSyncDevices() {
    llDevices.removeAllViews();
    for (Device device : Singleton.data.settings.sync.otherDevices) {
      ViewTagButton btn = getExternalDeviceTagButton(device);
      llDevices.addView(btn);
    }
    updateSyncStateNumber();
  }

  /**
   * Each device button has an 8 dp left margin. Tapping it asks to delete that device on the
   * server, identified by its tag name.
   */
  private ViewTagButton getExternalDeviceTagButton(Device device) {
    ViewTagButton btn = new ViewTagButton(this, new Tag(device));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(GV.toDIP(8), 0, 0, 0);
    btn.setLayoutParams(params);
    btn.setOnClickListener(v -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
      builder.setTitle(R.string.wantDeleteDevice);
      builder.setPositiveButton(getString(R.string.yes), (dialog, id) ->
              Singleton.data.settings.sync.deleteDeviceFromServer(((ViewTagButton) v).tag.name));
      builder.setNegativeButton(getString(R.string.no), (dialog, id) -> { });
      builder.show();
    });
    return btn;
  }

  /**
   * Writes the picked values into sync.startDate's fields in place, so anything else holding that
   * DateTime sees the change.
   */
  DatePickerDialog.OnDateSetListener startDateSetListener = (view, year, month, day) -> {
    Singleton.data.settings.sync.startDate.year = year;
    Singleton.data.settings.sync.startDate.month = month;
    Singleton.data.settings.sync.startDate.day = day;
    startDate.setText(Singleton.data.settings.sync.startDate.toStringWP());
  };

  /**
   * Builds a 5-character code from 36 symbols, giving 36^5 = 60,466,176 possible codes. It then
   * POSTs the code and the URL-encoded backup string on a new thread. On success the code is
   * shown; any exception shows a network-error toast.
   */
  void exportData() {
    Analytics.reportEvent(Analytics.Event.exportData.name());
    SecureRandom random = new SecureRandom();
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < 5; i++)
      stringBuilder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
    String code = stringBuilder.toString();
    // The backup string is built on the UI thread before the thread starts, so the upload sends
    // the data as it was when tapped.
    String data = Singleton.data.getBackupString();
    new Thread(() -> {
      try {
        String postData = "code=" + code;
        postData += "&data=" + URLEncoder.encode(data, "UTF-8");
        URL url = new URL(ServerAPI.uploadBackup);
        HttpURLConnection conn = GV.getConnection(url);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(postData);
        wr.flush();
        // getInputStream waits for the server's reply and throws for error status codes, so a
        // failed upload ends in the catch block rather than in the success dialog.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        wr.close();
        reader.close();
        showDialogDataExported(code);
      } catch (Exception e) {
        e.printStackTrace();
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.networkError), Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  /**
   * Called from the network thread, so the dialog is posted to the UI thread and skipped if the
   * activity is already finishing. The dialog cannot be cancelled, so only OK closes it, and the
   * reader sees the code.
   */
  public void showDialogDataExported(String code) {
    runOnUiThread(() -> {
      if (isFinishing())
        return;
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(false);
      dialog.setContentView(R.layout.dialog_popuphelp);
      String text = getString(R.string.exportDone) + " " + code;
      TextView tvText = dialog.findViewById(R.id.tvText);
      tvText.setText(text);
      tvText.invalidate();
      tvText.refreshDrawableState();
      TextView tvCaption = dialog.findViewById(R.id.tvCaption);
      tvCaption.setVisibility(View.GONE);
      TextView butOK = dialog.findViewById(R.id.dialogButtonOK);
      butOK.setOnClickListener(v -> dialog.dismiss());
      dialog.show();
    });
  }

  /**
   * Opens a DialogSetPassword view with the keyboard forced visible. OK stores the typed text, and
   * an empty entry turns the switch off again. Dismissing with back also turns the switch off, and
   * its listener then clears the password.
   */
  void askPassword() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    DialogSetPassword dialogView = new DialogSetPassword(this);
    dialog.setContentView(dialogView);
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    Button dialogButtonOK = dialogView.butOk;
    EditText etPassword = dialogView.etPassword;

    dialogButtonOK.setOnClickListener(v -> {
      dialog.dismiss();
      Singleton.data.settings.password = etPassword.getText().toString();
      if (Singleton.data.settings.password.isEmpty())
        switchPassword.setChecked(false);
    });
    dialog.setOnCancelListener(dialog1 -> switchPassword.setChecked(false));
    dialog.show();
  }


  /**
   * Shows the sync controls or hides them, depending on whether sync ended up enabled after the
   * invitation.
   */
  @Override
  public void onInvitationAccepted() {
    if (Singleton.data.settings.sync.isEnabled())
      enableSync();
    else
      disableSync();
  }

  /**
   * On failure, the UI and sync are both switched off through disableSync.
   */
  @Override
  public void onSyncEnabled(boolean success) {
    if (success)
      enableSync();
    else
      disableSync();
  }

  /**
   * On failure, the old name stays and a toast asks for another name.
   */
  @Override
  public void onRenamed(boolean success) {
    if (success)
      tvdeviceName.setText(Singleton.data.settings.sync.myDevice.name);
    else
      Toast.makeText(this, R.string.chooseAnotherDeviceName, Toast.LENGTH_SHORT).show();
  }

  /**
   * Ignored while sync is off, since the device row is hidden then.
   */
  @Override
  public void onSyncRefresh() {
    if (Singleton.data.settings.sync.isEnabled())
      refreshSyncDevices();
  }

  /**
   * The field is prefilled with the current name. Only names made of ASCII letters and digits are
   * sent: "Phone2" passes, while "My Phone" is dropped without a message. onRenamed, not this
   * dialog, updates the label.
   */
  private void onMyDeviceClick(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    EditText etDeviceName = new EditText(this);
    etDeviceName.setSingleLine(true);
    etDeviceName.setText(tvdeviceName.tag.name);
    builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
      String name = etDeviceName.getText().toString();
      if (name.matches("[a-zA-Z0-9]+"))
        Singleton.data.settings.sync.changeDeviceNameTo(etDeviceName.getText().toString());
    });
    builder.setNegativeButton(getString(R.string.cancel), null);
    AlertDialog dialog = builder.create();
    dialog.setTitle(getString(R.string.enterNewDeviceName));
    // Adds 20 dp of horizontal padding around the field inside the dialog.
    dialog.setView(etDeviceName, GV.toDIP(20), 0, GV.toDIP(20), 0);
    dialog.show();
  }
}
