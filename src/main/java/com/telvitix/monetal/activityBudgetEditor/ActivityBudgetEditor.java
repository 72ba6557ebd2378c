/*
 * Lets the user edit the budget script kept in the shared Singleton data, and writes it back
 * through setUserScriptAndUpdateBudgets. onResume loads the stored script into the text field and
 * shows the help view only when the script is empty. The script is saved on pause, on back, on the
 * home button, and on any layout pass that finds the soft keyboard hidden. editText must be
 * assigned by initControls before the layout listener is attached, because the listener reads it.
 */
package com.telvitix.monetal.activityBudgetEditor;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

public class ActivityBudgetEditor extends BaseActivity {

    EditText editText;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_budget_editor);
        setTitle(getString(R.string.budgeteditor));
        initControls();
        // The listener runs on every global layout pass, not only on keyboard changes, so saving
        // also happens on layouts unrelated to the keyboard. Closing the keyboard commits the edit
        // without leaving the screen.
        editText.getViewTreeObserver().addOnGlobalLayoutListener(initOnGlobalLayoutListener());
        Singleton.getInstance(this);
        // Opening the editor marks the budgetsEditor skill as learned, even if nothing is typed.
        Singleton.data.guru.getSkill(SkillName.budgetsEditor).learned = true;
        Analytics.logScreen(Analytics.Screen.budgetEditor);
    }

    private ViewTreeObserver.OnGlobalLayoutListener initOnGlobalLayoutListener() {
        return () -> {
            if(!isKeyboardShown(editText.getRootView())) {
                saveScript();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_budget_editor, menu);
        MyStyle.overlayMenuIconsColorToMatchTheme(this, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Singleton.getInstance(this);

        String userScript = Singleton.data.userScript;
        editText.setHintTextColor(MyStyle.getColor(this, R.attr.colorTextTertiary));
        editText.setText(userScript);
        editText.setHint(R.string.enterScriptHere);

        // The help view is shown only for an empty script. userScript must be non-null here, or
        // isEmpty throws.
        findViewById(R.id.tvHelp).setVisibility(userScript.isEmpty() ? View.VISIBLE : View.GONE);
    }


    private void initControls() {
        editText = findViewById(R.id.editTextBudget);
    }

    private void saveScript() {
        Singleton.getInstance(this);
        Singleton.data.setUserScriptAndUpdateBudgets(editText.getText().toString());
    }

    /**
     * The difference between the root view's bottom and the bottom of the visible display frame is
     * the height taken by the keyboard. The 128 dp threshold is scaled to pixels by the screen
     * density. Example: density 2.0 gives 256 px; a root bottom of 1920 and a frame bottom of 1200
     * give 720 > 256, so the keyboard counts as shown.
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 128;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed in this class also calls saveScript, so the script is written
                // twice on this path.
                saveScript();
                onBackPressed();
                return true;
            case R.id.action_help:
                // Opens the budgets help article in whatever app handles ACTION_VIEW for its URL.
                Analytics.reportSiteVisitEvent(Analytics.Event.visitSiteArticle.name(), SkillName.budgetsEditor);
                Uri webpage = Uri.parse(ServerAPI.budgetsArticle());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Saving on every pause covers leaving the screen by any route, including switching apps.
        saveScript();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        saveScript();
        super.onBackPressed();
    }
}
