/*
 * Evaluates a budget's text expression by replacing each known name with its provider amount
 * divided by 100, then computing the text with EvalEx. The result, scaled back by 100, is stored
 * in the provider under the budget's name, so budgets solved later with the same provider can
 * refer to it. When evaluation throws, two kinds of budget get a fallback text instead of null.
 */
package com.telvitix.monetal.activityMain.expenses;

import android.content.Context;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.models.Budget;
import com.telvitix.monetal.models.Singleton;
import com.udojava.evalex.Expression;

import java.util.Set;

public class BudgetSolver {

   public interface BudgetDataProvider {
        void addBudgetSum(String name, Long value);
        long getSum(String name);
        Set<String> getKeys();
    }

    private BudgetDataProvider dataProvider;
    private int replaceCounter = 0;
    Context c;

    public BudgetSolver(BudgetDataProvider dataProvider, Context c) {
        this.dataProvider = dataProvider;
        this.c = c;
    }

    /**
     * Example: with food = 12345, "food*2" becomes "123*2", evaluates to 246, is stored as 24600
     * and formatted by intToMoney; longValue drops any fraction, so "10/3" gives 300.
     */
    public String solve(Budget budget) {
        replaceCounter = 0;
        String script = budget.expression;

        // Bracketed names are replaced first so that replacing the bare name cannot leave "[123]"
        // behind.
        for (String name : dataProvider.getKeys()) {
            String byTags = checkScriptFor(script,"[" + name + "]");
            script = checkScriptFor(byTags, name);
        }

        script = checkScriptFor(script, "[+]");
        script = checkScriptFor(script, "[-]");

        budget.simple = isSimple();

        try {
            Expression ex = new Expression(script);
            ex.setPrecision(20);
            long value = ex.eval().longValue() * 100;
            dataProvider.addBudgetSum(budget.name, value);
            return GV.intToMoney( value);
        } catch (Exception e) {
            if (budget.startsWithEventCount())
                return "0"; // no transaction

            if (budget.sinceLastTransaction())
                return calculateDaysSinceTransaction(budget);

            return null; // expression could not be evaluated
        }
    }

    /**
     * Uses the text before ".daysago" as a tag name, also tried with spaces removed, and describes
     * the date of the last matching transaction in the list, or returns "ERROR".
     */
    private String calculateDaysSinceTransaction(Budget budget)     {
        try {
            String[] parts = budget.expression.split(".daysago");
            if (parts.length >= 1) {
                String tag =  parts[0];
                String tag2 = tag.replace(" ", "");

                for (int i = Singleton.data.transactions.size() - 1; i >= 0; i--) {
                    Transaction t = Singleton.data.transactions.get(i);
                    if (t.tagName.equals(tag) || t.tagName.equals(tag2))
                        return t.date.getDescription(c, false) + ",  " + t.date.getDayMonthYear(c);
                }
            }
        } catch (Error e){

        }
      return "ERROR";
    }

    /**
     * Simple means at most one distinct key was found; repeats of one key count once.
     */
    private boolean isSimple() {

        return replaceCounter <= 1;
    }

    private String checkScriptFor(String script, String key) {
        if (script.contains(key)) {
            script = script.replace(key, String.valueOf(dataProvider.getSum(key) / 100));
            replaceCounter++;
        }

        return script;
    }

}
