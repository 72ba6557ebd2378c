/*
 * Robolectric tests for the tag editor. Each test opens an add-transaction screen with the
 * base-class and AddScreen helpers, opens ActivityEditTags from that screen's Edit tags menu item,
 * and drives it through tag taps, each tag's action menu and the dialogs that follow. openEditor,
 * act and confirm are the shared steps. Results are checked against Singleton.data and, after the
 * editor closes, against the add screen. Every dialog step reads the latest AlertDialog, so each
 * dialog must be answered before the next click opens another.
 */
package com.telvitix.monetal.activityEditTags;

import static com.telvitix.monetal.activityAddTransaction.AddScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class EditTagsTest extends AppTestBase {

    /**
     * Clicks the add screen's Edit tags item and checks that the started intent carries the
     * expected type in its "type" extra. It then pauses screen and builds the editor from that
     * same intent, so the editor receives exactly what the add screen sent.
     */
    static ActivityEditTags openEditor(ActivityAddTransaction add, String type) {
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.action_editTags));
        Intent intent = shadowOf(add).getNextStartedActivity();
        assertEquals(type, intent.getStringExtra("type"));
        screen.pause();
        return Robolectric.buildActivity(ActivityEditTags.class, intent).setup().get();
    }

    /** Taps the tag and picks the action of that name from its menu; returns the menu's entries. */
    static String[] act(ActivityEditTags editor, String tag, String action) {
        tag(editor, tag).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The items are copied to strings so an action can be found by its label. Passing a null
        // action only reads the menu, which tagRules uses to check which actions a tag offers.
        String[] items = Arrays.stream(shadowOf(menu).getItems()).map(CharSequence::toString).toArray(String[]::new);
        if (action != null) shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(action));
        // Lets posted work from the tap and the chosen action run before the caller reads any
        // state.
        idle();
        return items;
    }

    /**
     * Accepts the latest dialog through its positive button; the tests use it after Delete.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editorChangesTheTagsOfTheAddScreen() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        ActivityEditTags editor = openEditor(add, "payment");
        // The editor opened for payments must not list Salary.
        assertNull(tag(editor, "Salary"));
        editor.findViewById(R.id.butAddTag).performClick();
        answer("Books");
        act(editor, "Books", "Rename");
        answer("Novels");
        act(editor, "Novels", "Change colour");
        // The colour dialog's first GridLayout holds the swatches, and tapping child 0 must give
        // the tag palette[0].
        ViewGroup swatches = (ViewGroup) first(content(ShadowAlertDialog.getLatestAlertDialog()), GridLayout.class);
        swatches.getChildAt(0).performClick();
        Tag novels = Singleton.data.getTag("Novels");
        assertEquals(ActivityEditTags.palette[0], novels.color);
        act(editor, "Novels", "Move into group");
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // The group choice is a plain item list, and picking Food sets the tag's parent to "Food".
        shadowOf(groups).clickOnItem(Arrays.asList(shadowOf(groups).getItems()).indexOf("Food"));
        assertEquals("Food", novels.parent);
        act(editor, "Sport", "Delete");
        confirm();
        assertNull(tag(editor, "Sport"));

        // Once the editor finishes and screen resumes, the add screen must reflect the edits:
        // Sport is gone, and Novels is absent at the top level but appears after tapping its new
        // group Food.
        editor.finish();
        screen.resume();
        assertNull(tag(add, "Sport"));
        assertNull(tag(add, "Novels"));
        tag(add, "Food").performClick();
        assertNotNull(tag(add, "Novels"));
    }

    // Names are unique among tags and accounts; a rename follows into transactions and children; deleting a
    // group frees its children; a group can't join another; debt people are only renamed or deleted.
    @Test
    public void tagRules() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        // Saves a transaction through this add screen tagged Restaurants under Food. The later
        // last() checks rely on it being the newest transaction.
        keys(add, R.id.tv1, R.id.tvOk);
        tag(add, "Food").performClick();
        tag(add, "Restaurants").performClick();
        ActivityEditTags editor = openEditor(open("Cash", R.id.butMinus), "payment");
        // Taken before the refused add and the refused rename, so the equal count below shows that
        // neither one created a tag.
        int count = Singleton.data.tags.size();
        editor.findViewById(R.id.butAddTag).performClick();
        answer("Cash");
        assertEquals("A tag or account with this name already exists.", ShadowToast.getTextOfLatestToast());
        // Renaming Taxi to the existing name Food must be refused in the same way as adding Cash.
        act(editor, "Taxi", "Rename");
        answer("Food");
        assertEquals(count, Singleton.data.tags.size());

        // Food is a group, so its menu has no Move into group entry.
        assertArrayEquals(new String[]{"Rename", "Change colour", "Delete"}, act(editor, "Food", null));
        act(editor, "Food", "Rename");
        answer("Meals");
        // Renaming group Food to Meals must update its child's parent, while the transaction keeps
        // Restaurants until the child itself is renamed.
        assertEquals("Meals", Singleton.data.getTag("Restaurants").parent);
        assertEquals("Restaurants", last().tagName);
        act(editor, "Restaurants", "Rename");
        answer("Cafes");
        assertEquals("Cafes", last().tagName);
        // Deleting group Meals must leave its child Cafes with an empty parent rather than
        // deleting it.
        act(editor, "Meals", "Delete");
        confirm();
        assertEquals("", Singleton.data.getTag("Cafes").parent);

        ActivityAddTransaction debts = open("Cash", R.id.butMinus);
        tag(debts, "Debts").performClick();
        // Tapping Debts before opening the editor makes it open with type "$Debt", which lists
        // debt people: Sport is absent and people get only Rename and Delete.
        ActivityEditTags people = openEditor(debts, "$Debt");
        assertNull(tag(people, "Sport"));
        assertArrayEquals(new String[]{"Rename", "Delete"}, act(people, "My best friend", null));
        people.findViewById(R.id.butAddTag).performClick();
        answer("Bob");
        Tag bob = Singleton.data.getTag("Bob");
        // A person added in this editor gets parent "$Debt" and type both.
        assertEquals("$Debt", bob.parent);
        assertEquals(TransactionType.both, bob.type);
    }
}
