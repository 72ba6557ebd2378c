/*
 * Builds a scrollable help screen from the shared app data held by `Singleton`. The list has three
 * sections: important visible skills, other visible skills, then a fixed list of project-help
 * entries. Each entry is a `SkillView`. The whole list is rebuilt on every resume, so changed
 * skill state shows when the user returns. On pause, the visible skills are marked as discovered
 * on the shared data. A divider above the list fades in as the user scrolls.
 */
package com.telvitix.monetal.activityHelp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Skill;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

import java.util.ArrayList;

public class ActivityHelp extends BaseActivity {

    LinearLayout contentView;
    View dividerView;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        setTitle(getString(R.string.help));
        findControls();

        dividerView.setAlpha(0);
        // the divider fades in as the content scrolls down
        scrollView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int scrollViewHeight = scrollView.getChildAt(0).getHeight();
            int parentHeight = scrollView.getHeight();
            // Opacity grows linearly with the scroll offset and reaches full opacity at 500
            // pixels: for example, scrollY 250 gives alpha 0.5.
            dividerView.setAlpha((float) scrollY / 500);
        });

        Analytics.logScreen(Analytics.Screen.help);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here rather than only in onCreate picks up skill state that changed while the
        // screen was in the background.
        redraw();
    }

    private void findControls() {
        contentView = findViewById(R.id.contentView);
        dividerView = findViewById(R.id.divider);
        scrollView = findViewById(R.id.scrollView);
    }

    void redraw() {
        // Clearing first keeps repeated redraws from stacking duplicate entries.
        contentView.removeAllViews();
        Data data = Singleton.getInstance(this).data;

        TextView basicTitle = titleView(getString(R.string.basicFeatures));
        contentView.addView(basicTitle);
        // The two loops split the visible skills by isImportant, so each visible skill appears in
        // exactly one section and hidden skills appear in none.
        for (Skill skill : data.guru.skills) {
            if (!skill.isImportant()) continue;
            if (!skill.visible) continue;
            SkillView skillView = new SkillView(this, skill);
            contentView.addView(skillView);
        }

        TextView otherTitle = titleView(getString(R.string.otherFeatures));
        contentView.addView(otherTitle);
        for (Skill skill : data.guru.skills) {
            if (skill.isImportant()) continue;
            if (!skill.visible) continue;
            SkillView skillView = new SkillView(this, skill);
            contentView.addView(skillView);
        }

        TextView projectTitle = titleView(getString(R.string.helpProjectTitle));
        contentView.addView(projectTitle);
        TextView projectSubtitle = subtitleView(getString(R.string.helpProjectSubtitle));
        contentView.addView(projectSubtitle);
        // These entries are new `Skill` instances created on every redraw, not the ones held in
        // data.guru.skills, and they always appear in the fixed order below.
        ArrayList<Skill> helpSkills = getHelpSkills();
        for (Skill skill : helpSkills) {
            SkillView skillView = new SkillView(this, skill);
            contentView.addView(skillView);
        }

    }

    /**
     * Returns the five project-help skills. `SkillView` gives each of these five names its own
     * icon and colour.
     */
    ArrayList<Skill> getHelpSkills() {
        ArrayList<Skill> result = new ArrayList<>();
        result.add(new Skill(SkillName.rateApp));
        result.add(new Skill(SkillName.promote));
        result.add(new Skill(SkillName.translate));
        result.add(new Skill(SkillName.reportBug));
        result.add(new Skill(SkillName.donate));
        return result;
    }

    TextView titleView(String text) {
        TextView textView = new TextView(this);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(text);
        textView.setTextSize(22);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setTextColor(MyStyle.getColor(this, R.attr.colorTextSecondary));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin separates each section heading from the entries above it; subtitleView
        // uses a smaller top margin plus a bottom margin before its entries.
        layoutParams.setMargins(0, GV.toDIP(28), 0, 0);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    TextView subtitleView(String text) {
        TextView textView = new TextView(this);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(text);
        textView.setTextSize(17);
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textView.setTextColor(MyStyle.getColor(this, R.attr.colorTextSecondary));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, GV.toDIP(8), 0, GV.toDIP(12));
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, whenever the screen leaves the foreground, so the next visit
        // shows these skills as already seen.
        Singleton.getInstance(this).data.guru.markVisibleAsDiscovered();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow behaves like the back button.
        if ( item.getItemId() == android.R.id.home ) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
