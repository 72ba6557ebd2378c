/*
 * Shared helpers for the add-transaction tests. start builds the main activity and adds accounts;
 * open presses an account's button and builds the add screen from the intent that press started.
 * Both keep their result in static fields that later helpers and tests read, so start must run
 * before open, and each open replaces screen. find, first and up locate views by text, by type, or
 * by climbing to an enclosing widget. last and sum read the shared Singleton data directly.
 */
package com.telvitix.monetal.activityAddTransaction;

import static com.telvitix.monetal.AppTestBase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activityMain.accounts.AccountView;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the add screen as a user: from an account's −/+ on the main screen, keypad, tags, notes. */
public final class AddScreen {
    /**
     * Set by start and read by open; being static, it lasts across all calls within a test.
     */
    public static ActivityMain main;
    /**
     * The controller from the latest open. Tests use it to reach the intents that screen started,
     * such as a follow-up debt form.
     */
    public static ActivityController<ActivityAddTransaction> screen;

    /** The main screen after a fresh start, with these accounts created: name, sum, currency ("" the main one), ... */
    public static void start(Object... accounts) {
        // The main activity is set up first so Singleton.data exists before the accounts are added
        // to it.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Accounts come as triples of name, Long sum and currency. For example, start("Cash",
        // 10000L, "", "Euro", 5000L, "EUR") adds two incomes. An incomplete last triple throws an
        // index error.
        for (int i = 0; i < accounts.length; i += 3)
            Singleton.data.incomes.add(new Income((String) accounts[i], (Long) accounts[i + 1], (String) accounts[i + 2]));
        // Pausing and resuming makes the main screen redraw with the accounts just added; idle
        // then runs the posted work.
        controller.pause().resume();
        idle();
        main = controller.get();
    }

    /** Taps the account's − (R.id.butMinus) or + (R.id.butPlus) and opens the screen it starts. */
    public static ActivityAddTransaction open(String account, int button) {
        // Finds the TextView showing the account name, climbs to its AccountView and clicks the
        // given button inside that row. If the name is not shown, find returns null, up returns
        // null, and findViewById throws.
        up(find(main.getWindow().getDecorView(), account), AccountView.class).findViewById(button).performClick();
        screen = Robolectric.buildActivity(ActivityAddTransaction.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    public static void keys(Activity activity, int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    public static ViewTagButton tag(Activity activity, String name) {
        return (ViewTagButton) up(find(activity.getWindow().getDecorView(), name), ViewTagButton.class);
    }

    /** Types the text into the latest dialog's field and presses its OK. */
    public static void answer(String text) {
        // Always the most recent alert dialog; the first EditText in its window gets the text
        // before OK is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    public static Transaction last() {
        return Singleton.data.transactions.get(Singleton.data.transactions.size() - 1);
    }

    public static long sum(String account) {
        return Singleton.data.getAccount(account).sum;
    }

    /**
     * Depth-first, in pre-order. It returns the first TextView, or any subclass such as a Button,
     * whose text equals the given string exactly, and null if there is none.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The same depth-first search as find, but matching by class. Subclasses count, so asking for
     * TextView can return an EditText.
     */
    public static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Walks up the parent chain from the view itself and returns the first ancestor of the type,
     * or null when the view is null.
     */
    static View up(View view, Class<?> type) {
        while (view != null && !type.isInstance(view)) view = (View) view.getParent();
        return view;
    }
}
