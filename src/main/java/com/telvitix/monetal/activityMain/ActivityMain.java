/*
 * Main screen of the app: a three-page pager with Debts, Accounts and Expenses fragments, text
 * tabs above it, an add-account button and a bottom-sheet menu. onCreate builds the views and the
 * pager once. onResume refreshes the shared Singleton.data (repeated transactions, currency rates,
 * current wallet), starts backup and sync, and keeps the pager on Accounts while no account
 * exists. The same no-accounts test, isScrollEnabled, gates tab clicks, the pager's enabled flag
 * and the attention animation on the add-account button. State is shared through static fields of
 * GV, FragmentAccounts and BackupService rather than passed as arguments.
 */
package com.telvitix.monetal.activityMain;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.activityAbout.ActivityAbout;
import com.telvitix.monetal.activityAddAccount.ActivityAddAccount;
import com.telvitix.monetal.activityHelp.ActivityHelp;
import com.telvitix.monetal.activityMain.accounts.FragmentAccounts;
import com.telvitix.monetal.activityMain.debts.FragmentDebts;
import com.telvitix.monetal.activityMain.expenses.FragmentExpenses;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.activitySettings.BackupListener;
import com.telvitix.monetal.activitySettings.BackupService;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Locale;

public class ActivityMain extends BaseActivity implements BackupListener {

    /**
     * Page count returned by the adapter; positions 0, 1 and 2 are Debts, Accounts and Expenses,
     * and the numeric page checks throughout this class assume that order.
     */
    private static final int NUM_PAGES = 3;
    private LockableViewPager mPager;
    TextView textViewTabDebts;
    TextView textViewTabAccounts;
    TextView textViewTabExpenses;
    ImageButton butAddAccount;
    /**
     * Created in onResume and cancelled in onPause, so it only ticks while the activity is
     * resumed.
     */
    CountDownTimer butAddAccountAnimationTimer;
    Menu menu;
    /**
     * Created lazily by the getters below and then reused, so the adapter and onBackPressed work
     * with the same fragment instances.
     */
    private FragmentExpenses fragmentExpenses;
    private FragmentDebts fragmentDebts;
    private FragmentAccounts fragmentAccounts;


    /**
     * Static so it can be set before this activity resumes; onResume reads it once and then always
     * clears it.
     */
    public static boolean bestTimeToAskRating; //best time to ask for rating


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        // The layout must be set before setupActionBar, initControls and
        // initPageAdapterAndConnectToTabs look up views, and the pager setup uses the tab
        // TextViews found by initControls, so these calls must stay in this order.
        setContentView(R.layout.activity_main);

        setupActionBar();

        GV.widgetId = -1;
        // Pixels per dip: 100 dip converted to pixels, divided by 100. On a screen with density
        // 2.0, 100 dip becomes 200 px and the factor is 2.0.
        GV.scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()) / 100.0;

        GV.language = Locale.getDefault().getLanguage();

        initControls();
        initPageAdapterAndConnectToTabs();
    }

    public void initControls(){
        textViewTabDebts = ((TextView)findViewById(R.id.textViewTabDebts));
        textViewTabAccounts = ((TextView)findViewById(R.id.textViewTabAccounts));
        textViewTabExpenses = ((TextView)findViewById(R.id.textViewTabExpenses));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called before Singleton.data is read, here and in every other method of this class that
        // reads it.
        Singleton.getInstance(this);
        Data data = Singleton.data;
        data.checkRepeatedTransactions();
        data.currencyRates.updateRatesIfNeeds();

        // Reset on every resume from the saved currentWallet setting.
        FragmentAccounts.selectedWallet = Singleton.data.getWallet(data.settings.currentWallet);
        backupIfNeeded();


        // The flag is cleared before the alert is shown, so one loading error produces one alert.
        if (GV.dataLoadingError) {
            GV.dataLoadingError = false;
            showDataLoadingErrorAlert();
        }

        //startup sync
        data.settings.sync.uploadTransactions(this);
        // Transactions are uploaded on every resume, but the refresh timer is started only when
        // sync is enabled.
        if (data.settings.sync.isEnabled()) {
            data.settings.sync.startTimerRefresh(this);
        }


        //stop add account button animation
        butAddAccount.clearAnimation();
        //timer for notification if first account is not added
        reloadAddAccountAnimationTimer();

        //go to accounts tab if no accounts
        mPager.enabled = isScrollEnabled();
        // With no accounts the pager is forced to Accounts without animation. Example: no accounts
        // and current page 2 jumps to page 1.
        if(!isScrollEnabled() && mPager.getCurrentItem() != 1) {
            mPager.setCurrentItem(1, false);
        }

        // Same per-page screen logging as the idle-state listener below, done once per resume.
        if (mPager.getCurrentItem() == 0) Analytics.logScreen(Analytics.Screen.debts);
        if (mPager.getCurrentItem() == 1) Analytics.logScreen(Analytics.Screen.accounts);
        if (mPager.getCurrentItem() == 2) Analytics.logScreen(Analytics.Screen.expenses);


        //ask for rating
        if (bestTimeToAskRating && userHasEnoughDataToRateApp()) {
            askToRateApp();
        }
        // Cleared whether or not a review was requested, so setting the flag affects only the next
        // resume.
        bestTimeToAskRating = false;

    }

    private void showDataLoadingErrorAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.saveErrorTitle);
        alertDialog.setMessage(R.string.saveErrorText);
        alertDialog.setNegativeButton(getString(R.string.ok), null);
        alertDialog.show();
    }

    /**
     * True only with at least 50 transactions and when date.diff() of the first transaction in the
     * list is below -14; 49 transactions give false whatever the dates.
     */
    boolean userHasEnoughDataToRateApp() {
        Singleton.getInstance(this);
        Data data = Singleton.data;
        if (data.transactions.size() < 50) return false;
        if (data.transactions.get(0).date.diff() < -14) return true;

        return false;
    }

    //request in-app rating of app
    void askToRateApp() {
        // The review is launched only after requestReviewFlow completes successfully; an exception
        // from creating the manager or requesting the flow is swallowed and no review appears.
        try {
            ReviewManager manager = ReviewManagerFactory.create(this);
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    manager.launchReviewFlow(this, task.getResult());
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the timer and sets the backup listener again; a screen opened meanwhile
        // keeps its own listener.
        butAddAccountAnimationTimer.cancel();
        // Cleared only if this activity is still the registered listener.
        if (BackupService.backupListener == this) BackupService.backupListener = null;
    }

    //show notification "add your first account" on add account button
    void reloadAddAccountAnimationTimer() {
        // Cancelling the previous timer keeps only one timer running when onResume is called
        // repeatedly.
        if (butAddAccountAnimationTimer != null) butAddAccountAnimationTimer.cancel();
        // Runs for 100,000,000 ms (about 27.8 hours) and ticks every 3,000 ms, so it effectively
        // repeats for as long as the activity stays resumed.
        butAddAccountAnimationTimer = new CountDownTimer(100000000, 3000) {

            public void onTick(long millisUntilFinished) {
                // Checked on each tick, so no new animation starts once an account exists, even
                // though the timer keeps running.
                if (!isScrollEnabled()) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.attention);
                    butAddAccount.startAnimation(animation);
                }
            }

            public void onFinish() {
            }
        };

        butAddAccountAnimationTimer.start();
    }

    /* ViewPager: Debts | Accounts | Expenses */

    private void initPageAdapterAndConnectToTabs() {
        mPager = findViewById(R.id.pager);
        ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // A limit of 3 covers both neighbours of every page, so all three fragments stay attached
        // once created.
        mPager.setOffscreenPageLimit(3);
        // Opens on Accounts, the middle page.
        mPager.setCurrentItem(1);

        //hide Wallets when scroll
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the page at the left edge and v the fraction scrolled towards the next
                // page; updateTabNamesColor turns these into blended tab colours.
                updateTabNamesColor(i, v);
            }

            @Override
            public void onPageSelected(int i) {
                // Any page change calls hideWallets when FragmentAccounts.walletsVisible is set.
                if (fragmentAccounts != null && FragmentAccounts.walletsVisible) fragmentAccounts.hideWallets();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Logs only once scrolling settles, so a swipe logs its final page once rather
                // than each intermediate state.
                if (i != ViewPager.SCROLL_STATE_IDLE) return;
                if (mPager.getCurrentItem() == 0) Analytics.logScreen(Analytics.Screen.debts);
                if (mPager.getCurrentItem() == 1) Analytics.logScreen(Analytics.Screen.accounts);
                if (mPager.getCurrentItem() == 2) Analytics.logScreen(Analytics.Screen.expenses);
            }
        });

        //on tabs click
        textViewTabDebts.setClickable(true);
        // Tab clicks are ignored while there are no accounts, matching the pager lock in onResume.
        textViewTabDebts.setOnClickListener(v -> {
            if (isScrollEnabled()) {
                mPager.setCurrentItem(0, true);
            }
        });

        textViewTabAccounts.setClickable(true);
        textViewTabAccounts.setOnClickListener(v -> {
            if (isScrollEnabled()) {
                mPager.setCurrentItem(1, true);
            }
        });

        textViewTabExpenses.setClickable(true);
        textViewTabExpenses.setOnClickListener(v -> {
            if (isScrollEnabled()) {
                mPager.setCurrentItem(2, true);
            }
        });
    }

    private boolean isScrollEnabled() {
        Singleton.getInstance(this);
        Data data = Singleton.data;
        // Zero accounts is the only case that disables tab switching and triggers the add-account
        // animation.
        return (data.getActualAccountsNumber() != 0);
    }


    /**
     * Per-channel linear blend where percent 0 gives color1 and 100 gives color2. Example: red 0
     * in color1 and 200 in color2 at percent 25 gives 0.01 * (0 * 75 + 200 * 25) = 50; the int
     * cast drops any fraction.
     */
    private int mixColors(int color1, int color2, long percent) {
        long inversePercent = 100 - percent;
        int a = (int) (0.01 * (Color.alpha(color1) * inversePercent + Color.alpha(color2) * percent));
        int r = (int) (0.01 * (Color.red(color1) * inversePercent + Color.red(color2) * percent));
        int g = (int) (0.01 * (Color.green(color1) * inversePercent + Color.green(color2) * percent));
        int b = (int) (0.01 * (Color.blue(color1) * inversePercent + Color.blue(color2) * percent));
        return Color.argb(a, r, g, b);
    }

    private void updateTabNamesColor(int i, float v) {
        int tabUnselectedColor = MyStyle.getColor(this, R.attr.colorTextTertiary);

        int blackColor = MyStyle.getColor(this, R.attr.colorTextPrimary);
        if (i == 0) {
            // v is truncated to a whole percent, so 0.999 gives 99. At i = 0 and v = 0, Debts is
            // fully primary and Accounts fully tertiary; at v = 0.5 both are an even mix.
            long percent = (long) (100 * v);
            long percentInverse = 100 - percent;
            textViewTabDebts.setTextColor(mixColors(blackColor, tabUnselectedColor, percent));
            textViewTabAccounts.setTextColor(mixColors(blackColor, tabUnselectedColor, percentInverse));
            textViewTabExpenses.setTextColor(tabUnselectedColor);
        }
        if (i == 1) {
            // Same blend between Accounts and Expenses. Example: v = 0.3 gives percent 30, so
            // Accounts is 70% primary and Expenses 30% primary.
            long percent = (long) (100 * v);
            long percentInverse = 100 - percent;
            textViewTabDebts.setTextColor(tabUnselectedColor);
            textViewTabAccounts.setTextColor(mixColors(blackColor, tabUnselectedColor, percent));
            textViewTabExpenses.setTextColor(mixColors(blackColor, tabUnselectedColor, percentInverse));
        }
        if (i == 2) { //expense
            // Page 2 is the last page, so nothing scrolls past it and Expenses takes the full
            // primary colour.
            textViewTabDebts.setTextColor(tabUnselectedColor);
            textViewTabAccounts.setTextColor(tabUnselectedColor);
            textViewTabExpenses.setTextColor(blackColor);
        }

    }

    /**
     * A simple pager adapter that represents the 3 tab fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Indexed by page position in getPageTitle; only positions 0 to 2 have titles.
         */
        private final String[] TITLES = new String[]{
                getString(R.string.tabDebts),
                getString(R.string.tabAccountsName),
                getString(R.string.tabExpenseName)
        };

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the activity's cached fragments, so the adapter asking again for a page gets
            // the same instance.
            switch (position) {
                case 0:
                    return getFragmentDebts();
                case 1:
                    return getFragmentAccounts();
                case 2:
                    return getFragmentExpenses();
                default:
                    return new FragmentAccounts();
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // An IllegalStateException from the superclass is discarded here; any other exception
            // still propagates.
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException ignored) {

            }
        }
    }

    /**
     * Actionbar
     */
    private void setupActionBar() {
        // The built-in action bar is hidden; the logo, add-account button and menu button come
        // from the activity's own layout.
        getSupportActionBar().hide();

        ImageView imageViewLogo = findViewById(R.id.imageViewLogo);
        imageViewLogo.setImageDrawable(MyStyle.getColoredImage(this, R.drawable.monetal_caption_white, R.attr.colorTextSecondary));

        // Assigned here in onCreate, before onResume clears its animation and the timer animates
        // it.
        butAddAccount = findViewById(R.id.butAddAccount);
        butAddAccount.setOnClickListener(v -> startActivity(new Intent(ActivityMain.this, ActivityAddAccount.class)));

        ImageButton butMenu = findViewById(R.id.butMenu);
        butMenu.setOnClickListener(v -> showBottomMenu());
        // Long click uses the same handler, and showBottomMenu returns true so the long click is
        // consumed.
        butMenu.setOnLongClickListener(v -> showBottomMenu());

    }

    private boolean showBottomMenu() {
        BottomSheetDialog dialog = new BottomSheetDialog(ActivityMain.this);
        View dialogMenu = getLayoutInflater().inflate(R.layout.activity_main_menu, null);
        dialog.setContentView(dialogMenu);

        // transparent background behind the rounded drawable
        try {
            // Makes the view holding the inflated menu transparent; if the lookup or cast throws,
            // the menu still opens with its default background.
            View parent = (View) dialogMenu.getParent();
            parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } catch (Exception ignored) {

        }

        // Each menu item waits 100 ms before starting its screen and dismissing the sheet.
        dialogMenu.findViewById(R.id.butMenuSettings).setOnClickListener(v12 -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(v12.getContext(), ActivitySetting.class);
            startActivity(intent);
            dialog.dismiss();
        }, 100));

        dialogMenu.findViewById(R.id.butMenuHelp).setOnClickListener(v1 -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(ActivityMain.this, ActivityHelp.class);
            startActivity(intent);
            // Opening Help also records the checkHelp skill as learned.
            Singleton.data.guru.markSkillLearned(SkillName.checkHelp, ActivityMain.this);
            dialog.dismiss();
        }, 100));

        dialogMenu.findViewById(R.id.butMenuAbout).setOnClickListener(v -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(ActivityMain.this, ActivityAbout.class);
            startActivity(intent);
            dialog.dismiss();
        }, 100));

        dialog.show();

        return true;
    }

    public FragmentExpenses getFragmentExpenses() {
        // Created on first request and kept in the field afterwards; the two getters below follow
        // the same pattern.
        if (fragmentExpenses == null) fragmentExpenses = new FragmentExpenses();
        return fragmentExpenses;
    }

    public FragmentAccounts getFragmentAccounts() {
        if (fragmentAccounts == null) fragmentAccounts = new FragmentAccounts();
        return fragmentAccounts;
    }

    public FragmentDebts getFragmentDebts() {
        if (fragmentDebts == null) fragmentDebts = new FragmentDebts();
        return fragmentDebts;
    }

    @Override
    public void onBackPressed() {

        // Back is handled in this order: leave group mode, then hide wallets, then finish from
        // Accounts or return to Accounts from another page. Example: on Expenses with nothing
        // open, the first back goes to Accounts and the second finishes.
        if (FragmentAccounts.groupMode && fragmentAccounts != null) {
            fragmentAccounts.finishGroupMode();
            return;
        }

        if (FragmentAccounts.walletsVisible && fragmentAccounts != null) {
            fragmentAccounts.hideWallets();
            return;
        }

        if (mPager.getCurrentItem() == 1) finish();
        else mPager.setCurrentItem(1);

    }


    private void backupIfNeeded() {
        // Registers this activity as listener before a backup may start, so its callbacks reach
        // this screen; onPause removes it again.
        BackupService.backupListener = this;
        // A backup runs only when it is enabled and BackupService.timeToBackup() reports that one
        // is due.
        if (BackupService.isEnabled(this) && BackupService.timeToBackup()) {
            BackupService.backup(this);
        }
    }

    @Override
    public void onBackupProgressChanged(int percentProgress) {

    }

    @Override
    public void onBackupFinish() {
    }

    @Override
    public void onRestoreFinish() {

    }
}
