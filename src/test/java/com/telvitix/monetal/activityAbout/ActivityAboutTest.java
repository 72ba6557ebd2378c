/*
 * Checks the About screen as a user reaches it from the main screen's menu. It builds the main
 * activity, taps the menu and its About item, then builds ActivityAbout from the intent the main
 * activity started. It checks the title, version text and logo, and that each link starts the
 * expected intent. The started-activity queue is cleared before each step, so
 * getNextStartedActivity returns only the intent caused by the click just made.
 */
package com.telvitix.monetal.activityAbout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.sharedViews.ServerAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ActivityAboutTest extends AppTestBase {
    @Test
    public void menuAboutShowsTheVersionAndItsLinksOpen() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Empties the queue so the next read returns the About intent and not something started
        // while the main screen was being set up.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.butMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butMenuAbout).performClick();
        idleFor(100);
        // The About screen is built from the very intent the About item started, so any extras the
        // menu adds reach it.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(about).clearNextStartedActivities();
        assertEquals("About", about.getTitle().toString());
        assertEquals("v5.63", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(R.drawable.monetal_caption_white,
                shadowOf(((ImageView) about.findViewById(R.id.monetalLogo)).getDrawable()).getCreatedFromResId());

        TextView email = about.findViewById(R.id.sendFeedback);
        assertEquals(ServerAPI.email, email.getText().toString());
        email.performClick();
        // The mail click starts a wrapper intent: the ACTION_SEND intent is carried inside its
        // EXTRA_INTENT extra, so the checks below read that inner intent.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{ServerAPI.email}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Monetal.Android v5.63 .Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        TextView site = about.findViewById(R.id.tvSite);
        assertEquals(ServerAPI.site, site.getText().toString());
        site.performClick();
        // The site link opens ServerAPI.server, while the label shows ServerAPI.site, so the text
        // and the opened address are checked against different constants.
        assertEquals(ServerAPI.server, shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.tvForum).performClick();
        assertEquals(ServerAPI.forum(), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.tvTwitter).performClick();
        Intent twitter = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(ServerAPI.twitter, twitter.getDataString());
    }
}
