/*
 * Tests the account home-screen widget through Robolectric's app-widget shadow. addWidget acts as
 * a launcher: it creates a widget, sets its width and opens the set-up activity named in the
 * provider XML. bind picks a spinner position and presses OK. Each test starts with Cash in USD
 * and Euro in EUR; position 0 is not an account, so Cash is 1 and Euro is 2. text and tap read or
 * click views in the widget's rendered layout, and openAndLeaveTheApp triggers the save that
 * redraws the widgets.
 */
package com.telvitix.monetal.activityConfigureWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Singleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetAccountTest extends AppTestBase {
    /**
     * JUnit makes a new instance for each test, so each test gets these fields anew.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(manager);

    @Before
    public void accounts() {
        // Singleton must exist before accounts are added to its data.
        Singleton.getInstance(app);
        Singleton.data.incomes.add(new Income("Cash", 150000L, "USD"));
        Singleton.data.incomes.add(new Income("Euro", 20000L, "EUR"));
    }

    /** What a launcher does: puts the widget at the given width and opens the provider's set-up screen. */
    ActivityConfigureWidget addWidget(int minWidth) throws Exception {
        // Follows the manifest: the receiver's meta-data gives the provider XML resource, and that
        // XML's configure attribute names the set-up activity to start.
        int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, WidgetAccount.class),
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(xml);
        while (parser.getEventType() != XmlResourceParser.START_TAG) parser.next();
        String configure = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        int id = widgets.createWidget(WidgetAccount.class, R.layout.view_accountwidget);
        // The width is set before the set-up screen opens, so the first drawing picks the layout
        // for this width.
        resize(id, minWidth);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(ActivityConfigureWidget.class, intent).setup().get();
    }

    void resize(int id, int minWidth) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        manager.updateAppWidgetOptions(id, options);
    }

    /** Picks the account on the set-up screen and taps OK; returns the widget id. */
    int bind(ActivityConfigureWidget setup, int position) {
        ((Spinner) setup.findViewById(R.id.widgetAccountSpinner)).setSelection(position);
        setup.findViewById(R.id.okButton).performClick();
        // The widget id comes from the result intent; -1 means it carried none.
        return shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    String text(int id, int view) {
        View v = widgets.getViewFor(id).findViewById(view);
        // Returns null for a view that is not visible, so a hidden field is checked with
        // assertNull.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    Intent tap(int id, int view) {
        // Clears earlier starts so the returned intent is the one this click fired; idle lets the
        // click's intent run first.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(view).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user opens the app (its lock screen passes on without a password) and leaves it: the app saves. */
    void openAndLeaveTheApp() {
        shadowOf(app).clearNextStartedActivities();
        startApp().pause().stop();
    }

    @Test
    public void addingTheWidgetSetsItUpAndOkDrawsTheAccount() throws Exception {
        ActivityConfigureWidget setup = addWidget(250);
        Spinner spinner = setup.findViewById(R.id.widgetAccountSpinner);
        // Three entries: the non-account first item plus the two accounts.
        assertEquals(3, spinner.getCount());
        assertEquals("Euro", spinner.getItemAtPosition(2));
        assertFalse(((CompoundButton) setup.findViewById(R.id.switchSum)).isChecked());
        setup.findViewById(R.id.okButton).performClick();
        // OK with the first item selected shows a toast and keeps the set-up screen open.
        assertEquals("Please select an account", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        int id = bind(setup, 2);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, Singleton.data.getAccount("Euro").widget);
        assertEquals("Euro", text(id, R.id.textViewName));
        // Euro's 20000 hundredths are drawn as €200; a "~" line follows with an approximate value.
        assertEquals("€200", text(id, R.id.textViewSum));
        assertTrue(text(id, R.id.textViewEqual).startsWith("~"));
    }

    @Test
    public void theUpdateServiceKeepsTheWidgetWhole() throws Exception {
        int id = bind(addWidget(250), 1);
        // Binding started UpdateWidgetService; running its intent redraws the widget whole, with
        // name, sum and a working click area.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(UpdateWidgetService.class, started).create().handleIntent();
        assertEquals("Cash", text(id, R.id.textViewName));
        // Cash's 150000 is drawn as "1,500", without a currency sign.
        assertEquals("1,500", text(id, R.id.textViewSum));
        assertNotNull(tap(id, R.id.clickable));
    }

    @Test
    public void itsButtonsOpenAddTransactionAndTheListOfItsAccount() throws Exception {
        int id = bind(addWidget(250), 2);
        Intent minus = tap(id, R.id.butMinus);
        ActivityAddTransaction expense = Robolectric.buildActivity(ActivityAddTransaction.class, minus).setup().get();
        assertEquals("Add expense", expense.getTitle().toString());
        assertEquals("€", ((TextView) expense.findViewById(R.id.tvCurrencySymbol)).getText().toString());
        Intent plus = tap(id, R.id.butPlus);
        // The + button's intent marks the type as income. Both buttons open the add screen with
        // Euro's € symbol, and the body opens the Euro transaction list.
        assertEquals("income", plus.getStringExtra("type"));
        ActivityAddTransaction income = Robolectric.buildActivity(ActivityAddTransaction.class, plus).setup().get();
        assertEquals("€", ((TextView) income.findViewById(R.id.tvCurrencySymbol)).getText().toString());
        Intent body = tap(id, R.id.clickable);
        ActivityTransactionList list = Robolectric.buildActivity(ActivityTransactionList.class, body).setup().get();
        assertEquals("Euro", ((TextView) list.findViewById(R.id.accountTextView)).getText().toString());
    }

    @Test
    public void savingTheDataRedrawsEveryWidget() throws Exception {
        int cash = bind(addWidget(250), 1);
        int euro = bind(addWidget(180), 2);
        // The sums are changed directly, and only the save on leaving the app redraws them: 90000
        // becomes "900" and 5000 becomes "€50".
        Singleton.data.getAccount("Cash").sum = 90000;
        Singleton.data.getAccount("Euro").sum = 5000;
        openAndLeaveTheApp();
        assertEquals("900", text(cash, R.id.textViewSum));
        assertEquals("€50", text(euro, R.id.textViewSum));
    }

    @Test
    public void aDeletedAccountShowsTheDeletedLayout() throws Exception {
        int id = bind(addWidget(250), 2);
        // Deleting the account and saving switches the widget to the deleted layout.
        Singleton.data.deleteAccount(Singleton.data.getAccount("Euro"));
        openAndLeaveTheApp();
        assertEquals("Account deleted", text(id, R.id.textViewName));
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.textViewDeleted));
    }

    @Test
    public void removingTheWidgetUnbindsItsAccount() throws Exception {
        int id = bind(addWidget(250), 2);
        // The removal broadcast is sent to the provider class, which resets the account's widget
        // field to -1.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetAccount.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertEquals(-1, Singleton.data.getAccount("Euro").widget);
    }

    @Test
    public void theWidthChoosesTheLayoutAndLongNamesAreCutAtThreeCells() throws Exception {
        // A third account with a long name, at spinner position 3.
        Singleton.data.incomes.add(new Income("Savings account EUR", 100L, ""));
        int id = bind(addWidget(110), 3);
        // At a width of 110 the layout has no + button and shows the full name.
        assertNull(widgets.getViewFor(id).findViewById(R.id.butPlus));
        assertEquals("Savings account EUR", text(id, R.id.textViewName));
        resize(id, 180);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) widgets.getViewFor(id)).getOrientation());
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.butPlus));
        resize(id, 250);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(id)).getOrientation());
        // At 250 the horizontal layout cuts the name to "Savings account " (with its trailing
        // space); at 320 the full name returns.
        assertEquals("Savings account ", text(id, R.id.textViewName));
        resize(id, 320);
        assertEquals("Savings account EUR", text(id, R.id.textViewName));
        // a deleted account: the compact layout up to two cells
        Singleton.data.incomes.clear();
        resize(id, 180);
        assertNull(widgets.getViewFor(id).findViewById(R.id.butMinus));
        resize(id, 250);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.butMinus));
    }

    @Test
    public void theSumIsHiddenAsSetAndConvertedOnlyForForeignAccounts() throws Exception {
        // A zero-sum EUR account at position 3.
        Singleton.data.incomes.add(new Income("Empty", 0L, "EUR"));
        int cash = bind(addWidget(250), 1);
        // Cash shows no converted line, and the empty EUR account shows €0 with none either. With
        // switchSum on, the Euro widget hides both the sum and the converted line but keeps the
        // name.
        assertNull(text(cash, R.id.textViewEqual));
        int empty = bind(addWidget(250), 3);
        assertEquals("€0", text(empty, R.id.textViewSum));
        assertNull(text(empty, R.id.textViewEqual));
        ActivityConfigureWidget setup = addWidget(250);
        setup.findViewById(R.id.switchSum).performClick();
        int euro = bind(setup, 2);
        assertEquals("Euro", text(euro, R.id.textViewName));
        assertNull(text(euro, R.id.textViewSum));
        assertNull(text(euro, R.id.textViewEqual));
    }
}
