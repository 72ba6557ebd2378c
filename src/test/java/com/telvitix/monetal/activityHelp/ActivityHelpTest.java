/*
 * Robolectric tests for the help screen that lists skills. guruWithAccounts fills Singleton.data
 * with accounts and one payment and returns its guru. rows, row and icon read the screen's content
 * view as section titles and SkillView rows, so tests can find a skill by name and read its status
 * icon. The tests cover how help is reached from the main screen, how rows show a skill's state
 * and change it when tapped, and that pausing the screen marks the shown skills as discovered.
 */
package com.telvitix.monetal.activityHelp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Guru;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelpTest extends AppTestBase {

    /**
     * getInstance runs first so Singleton.data exists. Each name becomes an income holding 100000,
     * and names[0] also gets one Food payment of 500 dated today, so at least one name must be
     * given or names[0] throws.
     */
    static Guru guruWithAccounts(String... names) {
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        for (String name : names) Singleton.data.incomes.add(new Income(name, 100000L, ""));
        Singleton.data.transactions.add(new Transaction(names[0], "", "Food", 500, TransactionType.payment, DateTime.today(), ""));
        return Singleton.data.guru;
    }

    /** The screen's rows: section titles as text, skill rows by skill name. */
    static List<Object> rows(ActivityHelp help) {
        ViewGroup content = help.findViewById(R.id.contentView);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Each child must be a SkillView or a TextView; any other kind of child makes the cast
            // throw.
            out.add(v instanceof SkillView ? ((SkillView) v).skill.name : ((TextView) v).getText().toString());
        }
        return out;
    }

    static SkillView row(ActivityHelp help, String skill) {
        // rows adds one entry per child in order, so a list index is also a child index. A section
        // title equal to a skill name would be matched first.
        int i = rows(help).indexOf(skill);
        return i < 0 ? null : (SkillView) ((ViewGroup) help.findViewById(R.id.contentView)).getChildAt(i);
    }

    static int icon(ActivityHelp help, String skill) {
        // Returns the resource id that the status drawable was created from. The row must exist,
        // or the lookup throws.
        return shadowOf(((ImageView) row(help, skill).findViewById(R.id.imageStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuHelpShowsTheSkillsTheirHelpAndLeavingMarksThemDiscovered() {
        Guru guru = guruWithAccounts("Cash", "Card");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Clears activities started during setup so the next read returns the intent opened by the
        // menu.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.butMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butMenuHelp).performClick();
        // Lets the delayed work of the menu click run before the skill flag and the started intent
        // are read.
        idleFor(100);
        assertTrue(guru.getSkill(SkillName.checkHelp).learned);
        // The help screen is built from the intent the main screen started, as a user would reach
        // it.
        ActivityController<ActivityHelp> controller = Robolectric.buildActivity(ActivityHelp.class, shadowOf(main).getNextStartedActivity()).setup();
        ActivityHelp help = controller.get();
        shadowOf(help).clearNextStartedActivities();

        List<Object> rows = rows(help);
        assertEquals("Basic features", rows.get(0));
        // browseTotalTransactions falls under the first section and sync under "Other features".
        assertTrue(rows.indexOf(SkillName.browseTotalTransactions) < rows.indexOf("Other features"));
        assertTrue(rows.indexOf(SkillName.sync) > rows.indexOf("Other features"));
        // The list must end with this fixed section: a title, a line of text and five skills.
        assertEquals(List.of("Help the project", "Monetal is made by a small team. Here is how you can help.", SkillName.rateApp,
                SkillName.promote, SkillName.translate, SkillName.reportBug, SkillName.donate), rows.subList(rows.size() - 7, rows.size()));
        assertEquals(R.drawable.icon_guru_new, icon(help, SkillName.browseTotalTransactions));
        assertEquals(R.drawable.icon_guru_learned, icon(help, SkillName.checkHelp));

        SkillView sync = row(help, SkillName.sync);
        assertEquals("Sync devices", sync.tvTitle.getText().toString());
        // Tapping the title expands the row. For sync this shows the description and example
        // image, but not the send-email link, and Read more opens ServerAPI.syncArticle().
        sync.tvTitle.performClick();
        assertEquals(help.getString(R.string.skill_sync_help), sync.tvDescription.getText().toString());
        assertTrue(sync.tvDescription.isShown());
        assertTrue(sync.exampleImage.isShown());
        assertEquals(R.drawable.skill_sync, shadowOf(sync.exampleImage.getDrawable()).getCreatedFromResId());
        assertFalse(sync.tvSendEmail.isShown());
        sync.tvReadMore.performClick();
        assertEquals(ServerAPI.syncArticle(), shadowOf(help).getNextStartedActivity().getDataString());

        SkillView bug = row(help, SkillName.reportBug);
        // The chevron also expands a row. reportBug shows the send-email link but not Read more.
        bug.findViewById(R.id.imageViewChevronDown).performClick();
        assertFalse(bug.tvReadMore.isShown());
        bug.tvSendEmail.performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the wrapped
        // intent must address ServerAPI.email.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{ServerAPI.email}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The skill is not yet discovered while the screen is open; the flag is set by the time
        // the screen pauses.
        assertFalse(guru.getSkill(SkillName.browseTotalTransactions).discovered);
        help.onBackPressed();
        controller.pause();
        assertTrue(guru.getSkill(SkillName.browseTotalTransactions).discovered);
    }

    @Test
    public void theGuruButtonOpensHelp() {
        Guru guru = guruWithAccounts("Cash");
        guru.markSkillLearned(SkillName.createAccount, null);
        guru.markSkillLearned(SkillName.createTransaction, null);
        guru.markSkillLearned(SkillName.browseAccountTransactions, null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Three learned skills make the progress text read "Features discovered: 3/…". The loop
        // taps every touchable TextView starting with that text, which must open help and learn
        // tapHelpProgress.
        shadowOf(main).clearNextStartedActivities();
        for (View v : main.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Features discovered: 3/")) v.performClick();
        assertEquals(ActivityHelp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guru.getSkill(SkillName.tapHelpProgress).learned);
    }

    @Test
    public void rowsShowTheSkillStateAndSomeSkillsAreLearnedByReading() {
        Guru guru = guruWithAccounts("Cash");
        // The flags are set directly to get each icon state: learned, visible, new for an
        // undiscovered skill, and donate's own icon.
        guru.getSkill(SkillName.editTags).learned = true;
        guru.getSkill(SkillName.mergeOldTags).discovered = false;
        guru.getSkill(SkillName.accountsHistory).visible = true;
        ActivityController<ActivityHelp> controller = Robolectric.buildActivity(ActivityHelp.class).setup();
        ActivityHelp help = controller.get();
        shadowOf(help).clearNextStartedActivities();
        assertEquals(R.drawable.icon_guru_learned, icon(help, SkillName.editTags));
        assertEquals(R.drawable.icon_guru_visible, icon(help, SkillName.noteFromTag));
        assertEquals(R.drawable.icon_guru_new, icon(help, SkillName.mergeOldTags));
        assertEquals(R.drawable.icon_donate, icon(help, SkillName.donate));
        assertNull(row(help, SkillName.transfer)); // hidden with one account
        assertNull(row(help, SkillName.tapHelpProgress)); // always hidden

        SkillView history = row(help, SkillName.accountsHistory);
        // The first tap on accountsHistory learns the skill and refreshes its icon; the second tap
        // collapses the row again.
        history.tvTitle.performClick();
        assertTrue(guru.getSkill(SkillName.accountsHistory).learned);
        assertEquals(R.drawable.icon_guru_learned, icon(help, SkillName.accountsHistory));
        history.tvTitle.performClick();
        assertEquals(View.GONE, history.tvDescription.getVisibility());
        assertEquals(View.GONE, history.exampleImage.getVisibility());
        SkillView docs = row(help, SkillName.readOnlineDocumentation);
        // readOnlineDocumentation is learned by tapping its title, which opens ServerAPI.help()
        // and leaves the row collapsed.
        docs.tvTitle.performClick();
        assertTrue(guru.getSkill(SkillName.readOnlineDocumentation).learned);
        assertEquals(View.GONE, docs.tvDescription.getVisibility());
        assertEquals(ServerAPI.help(), shadowOf(help).getNextStartedActivity().getDataString());

        // Pausing marks the skills shown as discovered (mergeOldTags) but not the hidden ones
        // (transfer).
        controller.pause();
        assertTrue(guru.getSkill(SkillName.mergeOldTags).discovered);
        assertFalse(guru.getSkill(SkillName.transfer).discovered);
    }
}
