/*
 * Holds one feature tip: its name and its visible, learned and discovered flags, with title and
 * help text looked up from SkillName by name. isImportant decides whether the skill belongs to the
 * basic set that Guru counts for its progress title and prompts.
 */
package com.telvitix.monetal;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class Skill implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Key used by Guru.getSkill, by Guru's copying of flags and by the export string.
     */
    public String name;
    public boolean visible = true;
    public boolean learned = false;
    public boolean discovered = false; // to show new tips first time

    public Skill(String name) {
        this.name = name;
    }

    public String getTitle(Context context){
        return SkillName.getTitle(context,name);
    }

    public String getHelp(Context context) {
        return SkillName.getHelp(context,name);
    }

    /**
     * Builds the ten basic names on every call; a skill is important only when its name exactly
     * equals one of them.
     */
    public boolean isImportant() {
        ArrayList<String> basicSkills = new ArrayList<>();
        basicSkills.add(SkillName.createAccount);
        basicSkills.add(SkillName.createTransaction);
        basicSkills.add(SkillName.browseAccountTransactions);
        basicSkills.add(SkillName.browseTotalTransactions);
        basicSkills.add(SkillName.editTags);
        basicSkills.add(SkillName.noteFromTag);
        basicSkills.add(SkillName.transfer);
        basicSkills.add(SkillName.changeDate);
        basicSkills.add(SkillName.checkMonthYearTotal);
        basicSkills.add(SkillName.checkHelp);

        return basicSkills.contains(name);
    }
}
