package com.telvitix.monetal.activityTransactions;

import static com.telvitix.monetal.AppTestBase.idle;
import static com.telvitix.monetal.AppTestBase.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityMain.accounts.AccountView;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the transaction list as a user: data made through Data as the add screens do, the main screen, rows, long press. */
final class ListScreen {
    static ActivityMain main;
    private static final Map<Activity, ActivityController<ActivityTransactionList>> lists = new HashMap<>();

    /** Data of a fresh install with these accounts (name, sum, currency; "" the main one), before the main screen starts. */
    static void install(Object... accounts) {
        GV.selectedDate = null; // a process start: no list was open before
        GV.subTag = null;
        GV.showingTotalForEveryYear = false;
        lists.clear();
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < accounts.length; i += 3)
            Singleton.data.incomes.add(0, new Income((String) accounts[i], (Long) accounts[i + 1], (String) accounts[i + 2]));
    }

    /** A transaction saved as the add screen saves one: applied to the accounts unless it is a repeat. */
    static Transaction add(String account, String tag, long sum, TransactionType type, DateTime date, String note, String repeat) {
        return save(new Transaction(account, "", tag, sum, type, date, note), repeat);
    }

    /** A transfer today, as the add screen saves one: the target account in place of a tag. */
    static Transaction transfer(String from, String to, long sum, String note) {
        return save(new Transaction(from, to, to, sum, TransactionType.payment, DateTime.today(), note), "");
    }

    private static Transaction save(Transaction t, String repeat) {
        t.repeatMode = repeat;
        Income a = Singleton.data.getAccount(t.income);
        if (a != null) { // in the account's currency, at today's rate to the main one
            t.currency = a.currency;
            t.rate = CurrencyRates.getRate(Singleton.data.settings.currency) / CurrencyRates.getRate(a.currency);
        }
        if (repeat.isEmpty()) Singleton.data.addTransactionSafe(t);
        else Singleton.data.addTransaction(t);
        Singleton.data.sortTransactions();
        return t;
    }

    static Transaction pay(String account, String tag, long sum, int daysAgo, String note) {
        return add(account, tag, sum, TransactionType.payment, DateTime.getDayBeforeToday(daysAgo), note, "");
    }

    static ActivityMain start() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /** Taps the account's row on the main screen and opens the list it starts. */
    static ActivityTransactionList openAccount(String name) {
        List<AccountView> rows = all(main.getWindow().getDecorView(), AccountView.class);
        for (AccountView row : rows)
            if (row.account.name.equals(name)) {
                row.performClick();
                Intent started = shadowOf(main).peekNextStartedActivity();
                if (started == null || !started.getComponent().getClassName().equals(ActivityTransactionList.class.getName()))
                    row.performClick(); // the first tap showed today's balance of an account with planned ones
            }
        return follow(main);
    }

    static ActivityTransactionList follow(Activity from) {
        ActivityController<ActivityTransactionList> controller = Robolectric.buildActivity(ActivityTransactionList.class, next(from, ActivityTransactionList.class)).setup();
        lists.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Opens the screen that the list started (the list goes to the background), as built by setup. */
    static <T extends Activity> T open(ActivityTransactionList list, Class<T> type) {
        lists.get(list).pause().stop();
        T screen = Robolectric.buildActivity(type, next(list, type)).setup().get();
        idle();
        return screen;
    }

    /** Closes the list for good. */
    static void close(ActivityTransactionList list) {
        lists.get(list).pause().stop().destroy();
    }

    /** Back on the list from the screen it started. */
    static void back(ActivityTransactionList list) {
        lists.get(list).restart().resume();
        idle();
    }

    /** Types into the menu's search and submits (null closes the search). */
    static void search(ActivityTransactionList list, String text) {
        MenuItem item = shadowOf(list).getOptionsMenu().findItem(R.id.action_search);
        if (text == null) item.collapseActionView();
        else {
            item.expandActionView();
            ((android.widget.SearchView) item.getActionView()).setQuery(text, true);
        }
        idle();
    }

    /** The transaction rows (those with a sign) as they draw. */
    static List<String> transactionRows(ActivityTransactionList list) {
        List<String> out = new ArrayList<>();
        for (String row : rows(list)) if (row.matches(".* [−+] \\S+$")) out.add(row);
        return out;
    }

    /** The screen's latest start of that activity (the lock screen that a start may open first passes on by itself). */
    static Intent next(Activity from, Class<?> type) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity())
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The list's rows as they draw, each as its shown texts joined by spaces. */
    static List<String> rows(ActivityTransactionList list) {
        idle();
        ListView view = list.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            out.add(String.join(" ", texts(view.getAdapter().getView(i, null, view))).trim());
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
            out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Scrolls the list to the row of the transaction with this note and returns its view. */
    static View row(ActivityTransactionList list, String note) {
        ListView view = list.findViewById(R.id.listView);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Transaction && ((Transaction) item).description.equals(note)) {
                view.setSelection(i);
                idle();
                return view.getChildAt(i - view.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + note);
    }

    /** Holds a finger on the row and returns the titles of the context menu that opens (none: empty). */
    static List<String> longPress(ActivityTransactionList list, String note) {
        View row = row(list, note);
        ListView view = list.findViewById(R.id.listView);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        List<String> titles = new ArrayList<>();
        ListView menu = menu();
        if (menu != null)
            for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private static ListView menu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        return all(popup.getContentView(), ListView.class).get(0);
    }

    static void tapMenu(String title) {
        ListView menu = menu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title))
                menu.performItemClick(menu.getChildAt(i), i, i);
        idle();
    }

    static ViewTagButton tag(View root, String name) {
        for (ViewTagButton b : all(root, ViewTagButton.class)) if (b.tag != null && b.tag.name.equals(name)) return b;
        throw new AssertionError("no tag " + name);
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
