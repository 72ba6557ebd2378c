/*
 * Home-screen widget provider that shows one account's name and balance, with minus, plus and
 * history tap targets. Each widget is bound to an account through the account's widget field.
 * updateAppWidget picks a layout from the widget's minimum width in cells, then fills in the name,
 * the amounts and the click actions; it draws a deleted-account layout when no account matches the
 * id. Taps come back as broadcasts whose action is a prefix, ":" and the widget id. onReceive
 * stores that id and a density scale in GV, then opens the add-transaction or transaction-list
 * screen. The hide-sum flag is read from default shared preferences under the key the
 * configuration screen writes.
 */
package com.telvitix.monetal.activityConfigureWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class WidgetAccount extends AppWidgetProvider {

    /**
     * Each prefix is followed by ":" and the widget id when it is used as a tap action.
     */
    public static String action_minus = "com.telvitix.monetal.but_minus";
    public static String action_plus = "com.telvitix.monetal.but_plus";
    public static String action_transactions = "com.telvitix.monetal.but_transactions";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts still reach onUpdate, onDeleted and the
        // other callbacks. Their actions contain no ":", so they return at the length check below.
        super.onReceive(context, intent);
        String action = intent.getAction();

        // extract widget id from action string
        String[] args = action.split(":");
        if (args.length == 1) {
            return;
        }

        // The id after ":" is parsed and kept in GV for the screen being opened.
        GV.widgetId = Integer.parseInt(args[1]);
        // 100 dp converted to pixels and divided by 100 gives pixels per dp. For example, a
        // density of 2.75 gives 275 / 100 = 2.75.
        GV.scaleFactor = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                100,
                context.getResources().getDisplayMetrics()
        ) / 100.0;

        // handle pressing on buttons
        if (action.startsWith(action_minus) || action.startsWith(action_plus)) {
            startAddTransaction(context, action);
        }
        if (action.startsWith(action_transactions)) {
            startTransactionsHistory(context);
        }
    }

    private static void startTransactionsHistory(Context context) {
        // The history screen is opened on today's month.
        GV.monthToShow = DateTime.today();
            Intent myIntent = new Intent(context, ActivityTransactionList.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("widgetAccess", true);
            context.startActivity(myIntent);
    }

    private static void startAddTransaction(Context context, String action) {
        Intent myIntent = new Intent(context, ActivityAddTransaction.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("widgetAccess", true);
        // The minus prefix opens a "payment", and any other matching action opens an "income".
        myIntent.putExtra("type", action.startsWith(action_minus) ? "payment" : "income");
            context.startActivity(myIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Singleton.getInstance(context);
        Data d = Singleton.data;
        // remove binding with deleted widget for any income accounts
        for (int i = 0; i < d.incomes.size(); i++) {
            // Only the first id in the array is compared. Each account bound to it gets widget -1.
            if (d.incomes.get(i).widget == appWidgetIds[0]) {
                d.incomes.get(i).widget = -1;
            }
        }
    }

    /**
     * Names are cut to 16 characters only at exactly 3 columns. For example, a 20-character name
     * shows its first 16 characters there; other widths show the full name.
     */
    static String trimToFit(String text, int cols) {
        int maxTextLength = 16;
        if(cols == 3) {
            if(text.length() > maxTextLength) {
                text = text.substring(0, maxTextLength);
            }
        }
        return text;
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        // get columns count for current widget
        final int columns = getCellsForSize(appWidgetManager.getAppWidgetOptions(widgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));

        Singleton.getInstance(context);
        Data d = Singleton.data;
        // An account is found for this id only while one is bound to it. Otherwise, as after an
        // account is removed, the deleted layout is drawn.
        Income account = d.getAccountbyWidgetId(widgetId);

        if (account != null) {
            configureNormalState(context, appWidgetManager, widgetId, columns, account);
        } else {
            configureAccountRemovedState(context, appWidgetManager, widgetId, columns);
        }
    }

    private static void configureNormalState(Context context, AppWidgetManager appWidgetManager, int widgetId, int cols, Income account) {
        RemoteViews views;
        // One column uses the width1 layout and the small theme path. Two columns use width2.
        // Three or more use the full layout.
        switch (cols) {
            case 1:
                views = new RemoteViews(context.getPackageName(), R.layout.view_accountwidget_width1);
                applyTheme(context, views, true);
                break;
            case 2:
                views = new RemoteViews(context.getPackageName(), R.layout.view_accountwidget_width2);
                applyTheme(context, views, false);
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.view_accountwidget);
                applyTheme(context, views, false);
        }
        views.setTextViewText(R.id.textViewName, trimToFit(account.name, cols));
        configureAmounts(context, widgetId, account, views);
        configureTapActions(context, account, views);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    private static void configureAmounts(Context context, int widgetId, Income account, RemoteViews views) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The sum is shown unless the flag was stored as true; a widget with no stored flag shows
        // it.
        if (prefs.getBoolean("widget" + widgetId + "hidesum", false)) {
            views.setViewVisibility(R.id.textViewSum, View.GONE);
            views.setViewVisibility(R.id.textViewEqual, View.GONE);
        } else {
            views.setViewVisibility(R.id.textViewSum, View.VISIBLE);
            views.setTextViewText(R.id.textViewSum, GV.intToMoney(account.sum, account.currency));
            // The "~" line appears only when the account's currency differs from the settings
            // currency and the sum is nonzero. It shows getAmount formatted without a currency
            // argument.
            if(!account.currency.equals(Singleton.data.settings.currency) && account.sum != 0) {
                views.setViewVisibility(R.id.textViewEqual, View.VISIBLE);
                views.setTextViewText(R.id.textViewEqual, "~" + GV.intToMoney(account.getAmount()));
            } else {
                views.setViewVisibility(R.id.textViewEqual, View.GONE);
            }
        }
    }

    private static void applyTheme(Context context, RemoteViews views, boolean smallWidget) {
        // The theme is refreshed before any colors are read, so the widget follows the current
        // theme.
        MyStyle.updateTheme(context);
        views.setInt(R.id.butMinus, "setColorFilter", MyStyle.getColor(context, R.attr.colorExpense));
        // The plus button tint is set only for layouts other than the one-column one.
        if(!smallWidget) {
            views.setInt(R.id.butPlus, "setColorFilter", MyStyle.getColor(context, R.attr.colorIncome));
        }
        views.setInt(R.id.widgetFrame, "setBackgroundColor", MyStyle.getColor(context, R.attr.colorBackground));
        views.setTextColor(R.id.textViewSum, MyStyle.getColor(context, R.attr.colorTextPrimary));
        views.setTextColor(R.id.textViewName, MyStyle.getColor(context, R.attr.colorTextSecondary));
        views.setTextColor(R.id.textViewEqual, MyStyle.getColor(context, R.attr.colorTextSecondary));
    }

    private static void configureTapActions(Context context, Income account, RemoteViews views) {
        Intent configIntent = new Intent(context, WidgetAccount.class);
        configIntent.setAction(action_minus + ":" + account.widget);
        PendingIntent configPendingIntent;
        // All three PendingIntents use request code 0, but their actions differ, so they do not
        // replace one another. The id suffix comes from account.widget.
        configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.butMinus, configPendingIntent);

        configIntent = new Intent(context, WidgetAccount.class);
        configIntent.setAction(action_plus + ":" + account.widget);
        configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.butPlus, configPendingIntent);

        configIntent = new Intent(context, WidgetAccount.class);
        configIntent.setAction(action_transactions + ":" + account.widget);
        configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.clickable, configPendingIntent);
    }

    private static void configureAccountRemovedState(Context context, AppWidgetManager appWidgetManager, int widgetId, int columns) {
        // Widths over two columns get the full deleted layout; narrower ones get the width1
        // variant.
        final int layoutRes = columns > 2 ? R.layout.view_accountwidget_deleted : R.layout.view_accountwidget_deleted_width1;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        views.setTextViewText(R.id.textViewName, context.getString(R.string.accountDeleted));
        // Every tap target here sends the history action, so any tap opens the transaction list.
        Intent configIntent = new Intent(context, WidgetAccount.class);
        configIntent.setAction(action_transactions + ":" + widgetId);
        PendingIntent configPendingIntent;
        configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.textViewDeleted, configPendingIntent);
        views.setOnClickPendingIntent(R.id.butMinus, configPendingIntent);
        views.setOnClickPendingIntent(R.id.butPlus, configPendingIntent);
        views.setOnClickPendingIntent(R.id.myImage, configPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Counts cells with 70 per cell minus a 30 margin: n grows while 70n − 30 < size, and n − 1 is
     * returned. Size 110 gives 1, since 110 < 110 fails at n = 2. Size 180 gives 2, and size 250
     * gives 3. Any size up to 110, including 0, gives 1.
     */
    private static int getCellsForSize(int size) {
        int cellSize = 70;
        int n = 2;
        // count the cells that fit into the given minimal width
        while (cellSize * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }
}
