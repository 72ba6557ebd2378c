/*
 * Tracks which app features (skills) the user can see, has been shown as new, and has learned, and
 * derives the progress title and learning prompts from those flags. updateSkillsVersion rebuilds
 * the skill list in a fixed order and copies the learned and discovered flags over from the
 * previous list by name. checkBeforeStart runs that rebuild, then marks skills learned from the
 * user's data in Singleton.data, then recomputes visibility, so that data must be loaded first.
 * markSkillLearned is the entry point for each user action, and both it and updateSkillsVisibility
 * end by hiding the same three skills.
 */
package com.telvitix.monetal;

import android.content.Context;

import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.SampleDataManager;
import com.telvitix.monetal.models.Singleton;

import java.io.Serializable;
import java.util.ArrayList;

public class Guru implements Serializable { // marks which tip of Guru is learned
    /**
     * Kept at 1 so that saved Guru objects stay readable; changes to the skill catalogue are
     * absorbed by updateSkillsVersion rather than by this value.
     */
    static final long serialVersionUID = 1L;
    /**
     * Holds one Skill per name; getSkill returns the first match, so a duplicate name would shadow
     * any later entry.
     */
    public ArrayList<Skill> skills = new ArrayList<>();

    /**
     * A new Guru gets the full catalogue with every skill visible (Skill.visible defaults to
     * true), and then all of them are marked discovered, so a fresh object shows nothing as new.
     */
    public Guru() {
        updateSkillsVersion();
        markVisibleAsDiscovered();
    }

    /**
     * The numerator counts every learned important skill whether visible or not, while the
     * denominator counts only visible important ones; e.g. 3 learned of 8 visible gives the label
     * followed by ": 3/8".
     */
    public String basicFeaturesTitle(Context context) {
        String l = String.valueOf(learnedImportantCount());
        String i = String.valueOf(importantCount());
        return context.getString(R.string.featuresDiscovered) + ": " + l + "/" + i;
    }


    /**
     * Linear, case-sensitive match on name; returns null when no skill has that name.
     */
    public Skill getSkill(String name) {
        for (Skill skill : skills) {
            if (skill.name.equals(name)) return skill;
        }
        return null;
    }

    /**
     * Checks every skill with that name, not only the first, and returns false for an unknown
     * name.
     */
    public boolean isNotLearnedButVisible(String name) {
        for (Skill skill : skills) {
            if (skill.name.equals(name))
                if (skill.visible && !skill.learned)
                    return true;
        }
        return false;
    }

    public void markVisibleAsDiscovered() {
        for (Skill skill : skills) {
            if (skill.visible)
                skill.discovered=true;
        }
    }

    /**
     * Rebuilds the list from the catalogue below, so entries added to or removed from it take
     * effect on loaded objects; a null list is first replaced with an empty one so that getSkill
     * can iterate it during the copy.
     */
    private void updateSkillsVersion() {
        if (skills == null)
            skills = new ArrayList<>();

        ArrayList<Skill> newSkills = new ArrayList<>();
        newSkills.add(new Skill(SkillName.createAccount));
        newSkills.add(new Skill(SkillName.createTransaction));
        newSkills.add(new Skill(SkillName.browseAccountTransactions));
        newSkills.add(new Skill(SkillName.browseTotalTransactions));
        newSkills.add(new Skill(SkillName.editTags));
        newSkills.add(new Skill(SkillName.noteFromTag));
        newSkills.add(new Skill(SkillName.transfer));
        newSkills.add(new Skill(SkillName.changeDate));
        newSkills.add(new Skill(SkillName.checkMonthYearTotal));
        newSkills.add(new Skill(SkillName.checkHelp));
        newSkills.add(new Skill(SkillName.browseExtendedTagInfo));
        newSkills.add(new Skill(SkillName.splitTransaction));
        newSkills.add(new Skill(SkillName.searchTransactions));
        newSkills.add(new Skill(SkillName.filterGroupTags));
        newSkills.add(new Skill(SkillName.holdMoneyForFuture));
        newSkills.add(new Skill(SkillName.accountsHistory));
        newSkills.add(new Skill(SkillName.tapToConvertInDefaultCurrency));
        newSkills.add(new Skill(SkillName.createWallet));
        newSkills.add(new Skill(SkillName.reorderAccounts));
        newSkills.add(new Skill(SkillName.budgetsEditor));
        newSkills.add(new Skill(SkillName.budgets));
        newSkills.add(new Skill(SkillName.addDebt));
        newSkills.add(new Skill(SkillName.addExistingDebt));
        newSkills.add(new Skill(SkillName.recurrentTransaction));
        newSkills.add(new Skill(SkillName.transactionFromSumDifference));
        newSkills.add(new Skill(SkillName.shareTransactions));
        newSkills.add(new Skill(SkillName.publicMode));
        newSkills.add(new Skill(SkillName.travelMode));
        newSkills.add(new Skill(SkillName.sync));
        newSkills.add(new Skill(SkillName.mergeOldTags));
        newSkills.add(new Skill(SkillName.readOnlineDocumentation));
        newSkills.add(new Skill(SkillName.findFutureTrasactions));
        newSkills.add(new Skill(SkillName.operateFutureAccount));
        newSkills.add(new Skill(SkillName.tapHelpProgress));

        // keep learned and discovered actions:
        for (Skill skill : newSkills) {
            // The lookup still searches the old list, because skills is replaced only after this
            // loop; old names missing from the catalogue are dropped, and visible is not copied,
            // so it stays true until updateSkillsVisibility runs.
            Skill oldSkill = getSkill(skill.name);
            if (oldSkill != null) {
                skill.learned = oldSkill.learned;
                skill.discovered = oldSkill.discovered;
            }
        }
        skills = newSkills;
    }

    private int learnedImportantCount() {
        int count = 0;
        for (Skill skill : skills) {
            if (skill.learned && skill.isImportant())
                count++;
        }
        return count;
    }

    private int importantCount() {
        int count = 0;
        for (Skill skill : skills) {
            if (skill.isImportant() && skill.visible) count++;
        }
        return count;
    }

    /**
     * The order is required: the rebuild guarantees that getSkill finds every catalogue name, and
     * learned flags must be set before visibility is computed, because learned skills are exempt
     * from most hiding rules.
     */
    public void checkBeforeStart(Context context) {
        updateSkillsVersion();

        checkDataForLearnedSkills(context);
        updateSkillsVisibility();

        // if nothing is discovered yet, the user has opened the app first time,
        // so all visible skills are marked as discovered
        for (Skill guruTip : skills)
            if (guruTip.discovered)
                return;
        // no discovered skills
        for (Skill guruTip : skills)
            if (guruTip.visible)
                guruTip.discovered = true;
    }

    /**
     * Marks skills learned when the data shows the feature was already used, so existing users are
     * not taught it again; it only ever sets flags to true and never clears them.
     */
    private void checkDataForLearnedSkills(Context context) {
        Data data = Singleton.data;

        if (data.incomes.size() > 0)
            getSkill(SkillName.createAccount).learned = true;

        if (data.transactions.size() > 0)
            getSkill(SkillName.createTransaction).learned = true;

        // Any difference from the size of the default tag set, larger or smaller, counts as having
        // edited tags.
        if (data.tags.size() != SampleDataManager.getDefaultTags(context).size())
            getSkill(SkillName.editTags).learned = true;

        // At least one planned future transaction marks both holding money for the future and
        // changing a date as learned.
        ArrayList<Transaction> futureTransactions = data.getFutureTransactions("", "");
        if (futureTransactions.size() > 0) {
            getSkill(SkillName.holdMoneyForFuture).learned = true;
            getSkill(SkillName.changeDate).learned = true;
        }

        for (Transaction t : data.transactions) {
            if (t.isTransfer()) {
                getSkill(SkillName.transfer).learned = true;
                break;
            }
        }

        int debtTagsCount = 0;
        for (Tag tag : data.tags) {
            if (tag.parent.equals("$Debt"))
                debtTagsCount++;
        }
        // Requires more than one tag under the "$Debt" parent, so a single debt tag does not mark
        // addDebt.
        if (debtTagsCount > 1)
            getSkill(SkillName.addDebt).learned = true;


        // More than one wallet means the user created one.
        if (data.wallets.size() > 1) {
            getSkill(SkillName.createWallet).learned = true;
        }

        for (Transaction t : data.transactions) {
            if (!t.repeatMode.isEmpty()) {
                getSkill(SkillName.recurrentTransaction).learned = true;
                break;
            }
        }

        // A non-empty user script means the budgets editor was used.
        if (!data.userScript.isEmpty()) {
            getSkill(SkillName.budgetsEditor).learned = true;
        }

    }

    /**
     * Makes every skill visible, then hides those whose feature cannot apply yet; each rule skips
     * learned skills, and a hidden skill also loses discovered so it appears as new once it is
     * shown again. Only the last three skills are hidden regardless of learned.
     */
    public void updateSkillsVisibility() {
        for (Skill skill : skills)
            skill.visible = true; // by default all skills are visible

        // Either fewer than two actual accounts or no transactions hides both the totals view and
        // transfers; e.g. one account with ten transactions still hides both.
        if (Singleton.data.getActualAccountsNumber() < 2 || Singleton.data.transactions.size() == 0) {
            Skill skill = getSkill(SkillName.browseTotalTransactions);
            if (skill != null && !skill.learned) {
                skill.visible = false;
                skill.discovered = false;
            }
            skill = getSkill(SkillName.transfer);
            if (skill != null && !skill.learned) {
                skill.visible = false;
                skill.discovered = false;
            }
        }

        if (!Singleton.data.accountsHistory.hasEnoughHistoryToShowWidget()) {
            // history chart:
            Skill skill = getSkill(SkillName.accountsHistory);
            if (!skill.learned) {
                skill.visible = false;
                skill.discovered = false;
            }
        }

        // Until the four starter skills are each learned or hidden, a visible transfer skill is
        // pre-marked discovered so it is not flagged as new yet.
        if (!initialSkillsLearned() && getSkill(SkillName.transfer).visible) {
            getSkill(SkillName.transfer).discovered = true;
        }



        // Wallets are offered only once there are at least four actual accounts.
        if (Singleton.data.getActualAccountsNumber() < 4) {
            Skill skill = getSkill(SkillName.createWallet);
            if (skill != null && !skill.learned) {
                skill.visible = false;
                skill.discovered = false;
            }
        }

        // Public mode is hidden while no password is set.
        if (Singleton.data.settings.password.isEmpty()) {
            Skill skill = getSkill(SkillName.publicMode);
            if (skill != null && !skill.learned) {
                skill.visible = false;
                skill.discovered = false;
            }
        }

        // Hidden on every call; markSkillLearned repeats these three lines because it sets visible
        // to true on the skill it marks.
        getSkill(SkillName.operateFutureAccount).visible = false;
        getSkill(SkillName.findFutureTrasactions).visible = false;
        getSkill(SkillName.tapHelpProgress).visible = false;
    }

    /**
     * Dropping the list discards all learned and discovered flags; checkBeforeStart then rebuilds
     * it and restores the learned flags that the data supports.
     */
    public void resetProgress(Context context) {
        skills = new ArrayList<>();
        checkBeforeStart(context);
    }

    /**
     * Does nothing while sample data is loaded, so demo actions are not counted. The unlearned
     * count is taken before this skill is marked and includes hidden skills, so a count of 1 with
     * this skill important and unlearned means it is the last basic one, e.g. 9 of 10 already
     * learned.
     */
    public void markSkillLearned(String skillName, Context context) {
        if (GV.sampleDataLoaded)
            return;

        int unlearnedImportantCount = 0;
        for (Skill skill : skills) {
            if (skill.isImportant() && !skill.learned) {
                unlearnedImportantCount++;
            }
        }

        Skill skill = getSkill(skillName);
        if (skill != null) {
            if (skill.isImportant() && !skill.learned)
                if (unlearnedImportantCount == 1)
                    if (context != null)
                        Analytics.reportEvent(Analytics.Event.basicSkillsLearned.toString());
            // The skillLearned event is reported only on the first call for a skill; later calls
            // only set the same flags again.
            if (!skill.learned) {
                Analytics.reportSkillEvent(Analytics.Event.skillLearned.name(), skill.name);
            }
            skill.learned = true;
            skill.discovered = true;
            skill.visible = true;
        }
        getSkill(SkillName.operateFutureAccount).visible = false;
        getSkill(SkillName.findFutureTrasactions).visible = false;
        getSkill(SkillName.tapHelpProgress).visible = false;
    }

    /**
     * True when each of the four starter skills is learned or hidden; skillIsLearnedOrInvisible
     * dereferences getSkill's result, so all four must be in the list.
     */
    boolean initialSkillsLearned() {
        return skillIsLearnedOrInvisible(SkillName.createAccount)
                && skillIsLearnedOrInvisible(SkillName.createTransaction)
                && skillIsLearnedOrInvisible(SkillName.browseAccountTransactions)
                && skillIsLearnedOrInvisible(SkillName.browseTotalTransactions);
    }

    /**
     * The first visible, undiscovered skill decides the result: it counts as a new discovery only
     * if the starter skills are done.
     */
    public boolean newSkillsDiscovered() {
        for (Skill skill : skills) {
            if (!skill.discovered && skill.visible)
                return initialSkillsLearned();
        }
        return false;
    }

    boolean skillIsLearnedOrInvisible(String skillName) {
        Skill skill = getSkill(skillName);
        return skill.learned || !skill.visible;
    }

    /**
     * True once the starter skills are done and at least one, but not every, visible important
     * skill is learned, e.g. 4 of 8.
     */
    public boolean needToShowButtonLearnBasics() {
        return initialSkillsLearned() && learnedImportantCount()<importantCount() && learnedImportantCount() >0;
    }

    /**
     * Produces "s" followed by a tab before each learned skill name, in list order; with nothing
     * learned the result is just "s".
     */
    public String getExportString() {
        StringBuilder s = new StringBuilder();
        for (Skill gt: skills){
            if (gt.learned)
            s.append("\t").append(gt.name);
        }
        return "s" + s;
    }
}
