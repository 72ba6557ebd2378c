/*
 * Lists the tags of one transaction type, or the debt people, as buttons, and routes every edit
 * through an AlertDialog. onCreate sets debtMode and type once from the intent extra, and every
 * later step reads those two fields to choose which tags to list, which actions to offer and how a
 * new tag is built. Edits change Singleton.data or the Tag object in place and then call redraw.
 * redraw clears llTags and rebuilds the head tags, each followed by its indented children.
 */
package com.telvitix.monetal.activityEditTags;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Tag editor for the type given in the "type" extra (payment or income), or for the debt people
 * when it is "$Debt". Child tags are listed under their parent. A tap on a tag offers rename,
 * colour, group and delete; debt people can only be renamed or deleted.
 */
public class ActivityEditTags extends BaseActivity {

    /**
     * Eighteen colours, six per row in askColor's grid (three rows); addTag also draws one of them
     * at random for a new tag that is not a debt person.
     */
    static final int[] palette = {
            Color.rgb(90, 150, 40), Color.rgb(51, 197, 159), Color.rgb(35, 125, 125), Color.rgb(70, 145, 155), Color.rgb(42, 156, 210), Color.rgb(20, 90, 130),
            Color.rgb(80, 134, 225), Color.rgb(107, 159, 243), Color.rgb(87, 102, 175), Color.rgb(167, 122, 208), Color.rgb(130, 94, 124), Color.rgb(178, 53, 107),
            Color.rgb(214, 102, 120), Color.rgb(175, 76, 60), Color.rgb(200, 70, 30), Color.rgb(224, 144, 73), Color.rgb(199, 149, 91), Color.rgb(104, 104, 104)};

    LinearLayout llTags;
    /**
     * True only when the extra is exactly "$Debt"; type is then both, and the list is looked up
     * with "$Debt" instead of an empty string.
     */
    boolean debtMode;
    TransactionType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);
        setTitle(getString(R.string.skill_editTags));
        llTags = findViewById(R.id.llTags);

        // A missing extra gives null, so both equals checks fail and the screen falls back to
        // payment tags.
        String typeExtra = getIntent().getStringExtra("type");
        debtMode = "$Debt".equals(typeExtra);
        if (debtMode)
            type = TransactionType.both;
        else
            type = "income".equals(typeExtra) ? TransactionType.income : TransactionType.payment;

        findViewById(R.id.butAddTag).setOnClickListener(v -> askName(R.string.createTag, "", this::addTag));

        // This runs before anything below reads Singleton.data.
        Singleton.getInstance(this);
        Singleton.data.guru.markSkillLearned(SkillName.editTags, this);
        Analytics.logScreen(Analytics.Screen.tagEditor);
        redraw();
    }

    /**
     * The whole list is rebuilt on every call, so each edit path ends here instead of patching
     * single buttons. Children are fetched only for parents and follow their head at once, sorted
     * the same way.
     */
    void redraw() {
        llTags.removeAllViews();
        // The second argument is "$Debt" in debt mode, the same group string addTag gives new debt
        // people, and empty otherwise.
        ArrayList<Tag> headTags = Singleton.data.getHeadTagsForExpenseMode(type, debtMode ? "$Debt" : "");
        Collections.sort(headTags);
        for (Tag tag : headTags) {
            addTagButton(tag, 0);
            if (tag.isParent()) {
                ArrayList<Tag> childTags = Singleton.data.getChildTags(tag);
                Collections.sort(childTags);
                for (Tag child : childTags)
                    addTagButton(child, 32);
            }
        }
    }

    void addTagButton(Tag tag, int indent) {
        ViewTagButton button = new ViewTagButton(this, tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is 8 dip plus the indent, so a child (indent 32) starts at 40 dip and a
        // head tag at 8.
        params.setMargins(GV.toDIP(8 + indent), GV.toDIP(4), GV.toDIP(8), GV.toDIP(4));
        button.setLayoutParams(params);
        button.setOnClickListener(v -> showTagMenu(tag));
        llTags.addView(button);
    }

    /**
     * labels and actions are parallel lists: the index the dialog reports picks the Runnable at
     * the same index, so adding a label without its action would shift every later choice. In debt
     * mode only rename and delete are offered.
     */
    void showTagMenu(Tag tag) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add(getString(R.string.tagRename));
        // renameTag is called with the old name; askName calls redraw after this callback.
        actions.add(() -> askName(R.string.tagRename, tag.name, name -> Singleton.data.renameTag(tag.name, name)));
        if (!debtMode) {
            labels.add(getString(R.string.tagRecolour));
            actions.add(() -> askColor(tag));
            // Groups have one level, so a parent can't become a child.
            if (!tag.isParent()) {
                labels.add(getString(R.string.tagMoveToGroup));
                actions.add(() -> askGroup(tag));
            }
        }
        labels.add(getString(R.string.delete));
        actions.add(() -> askDelete(tag));
        new AlertDialog.Builder(this)
                .setTitle(tag.name)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }

    // Tabs and line breaks would break the export format, so they become spaces.
    void askName(int title, String current, Consumer<String> onName) {
        EditText etName = new EditText(this);
        etName.setSingleLine(true);
        etName.setText(current);
        etName.setHint(R.string.tagName);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), (d, id) -> {
                    // The name is trimmed, so text of only spaces counts as empty. An empty or
                    // unchanged name closes the dialog with no change.
                    String name = etName.getText().toString().replaceAll("[\t\n]", " ").trim();
                    if (name.isEmpty() || name.equals(current))
                        return;
                    // A name already used by any tag or any account is refused, so names stay
                    // unique across both.
                    if (Singleton.data.tagExist(name) || Singleton.data.accountExist(name)) {
                        Toast.makeText(this, R.string.tagAlreadyExists, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // onName runs only after these checks pass, and redraw then shows the new or
                    // renamed button.
                    onName.accept(name);
                    redraw();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // The field gets 20 dip of space on each side inside the dialog.
        dialog.setView(etName, GV.toDIP(20), 0, GV.toDIP(20), 0);
        dialog.show();
    }

    /**
     * Debt people are black, use TransactionType.both and get the "$Debt" group. Other tags use
     * the three-argument constructor with the screen's type. The tag is appended straight to
     * Singleton.data.tags, and askName redraws afterwards.
     */
    void addTag(String name) {
        Tag tag;
        if (debtMode)
            tag = new Tag(name, Color.BLACK, TransactionType.both, "$Debt");
        else
            tag = new Tag(name, palette[new Random().nextInt(palette.length)], type);
        Singleton.data.tags.add(tag);
        Analytics.reportEvent(Analytics.Event.addTag.name());
    }

    void askColor(Tag tag) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(6);
        grid.setPadding(GV.toDIP(14), GV.toDIP(14), GV.toDIP(14), GV.toDIP(14));
        // The dialog is created before the loop so that each swatch's listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(tag.name).setView(grid).create();
        for (int color : palette) {
            View swatch = new View(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            swatch.setBackground(circle);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = GV.toDIP(36);
            params.height = GV.toDIP(36);
            params.setMargins(GV.toDIP(6), GV.toDIP(6), GV.toDIP(6), GV.toDIP(6));
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(v -> {
                // Each lambda captures its own loop colour, so a tap on the fourth swatch stores
                // palette[3].
                tag.color = color;
                dialog.dismiss();
                redraw();
            });
            grid.addView(swatch);
        }
        dialog.show();
    }

    /**
     * The first choice is "no group", followed by every head tag of this type except the tag
     * itself. Choice 0 sets parent to empty; choice i sets it to names[i], which is parents.get(i
     * - 1).name.
     */
    void askGroup(Tag tag) {
        // This method is reached only outside debt mode, so the group string here is always empty.
        ArrayList<Tag> parents = Singleton.data.getHeadTagsForExpenseMode(type, "");
        // A tag without a group is itself a head tag, and it must not be offered as its own
        // parent.
        parents.remove(tag);
        Collections.sort(parents);
        String[] names = new String[parents.size() + 1];
        names[0] = getString(R.string.tagNoGroup);
        for (int i = 0; i < parents.size(); i++)
            names[i + 1] = parents.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle(tag.name)
                .setItems(names, (dialog, which) -> {
                    // For example, with parents [Food, Home], names is [no group, Food, Home], and
                    // choosing index 2 sets parent to "Home".
                    tag.parent = which == 0 ? "" : names[which];
                    redraw();
                })
                .show();
    }

    void askDelete(Tag tag) {
        new AlertDialog.Builder(this)
                .setTitle(tag.name)
                .setMessage(R.string.wantDeleteTag)
                .setPositiveButton(getString(R.string.delete), (dialog, id) -> {
                    // The tag is deleted by name and only after the confirm button.
                    Singleton.data.deleteTag(tag.name);
                    redraw();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
