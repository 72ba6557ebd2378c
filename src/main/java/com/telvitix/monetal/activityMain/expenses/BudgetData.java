/*
 * Stores named amounts that BudgetSolver substitutes into budget expressions, dividing each by
 * 100; a name missing from the map reads as 0.
 */
package com.telvitix.monetal.activityMain.expenses;

import java.util.Set;
import java.util.TreeMap;

public class BudgetData implements BudgetSolver.BudgetDataProvider {

    /**
     * Longer keys sort first, so a key contained in a longer one, like "rent" in "rent2", is
     * replaced only after the longer one.
     */
    public TreeMap<String, Long> map = new TreeMap<>(
            (o1, o2) -> {
                if (o1.length() > o2.length()) return -1;
                if (o1.length() < o2.length()) return 1;
                return o1.compareTo(o2);
            }
        );

    public void addBudgetSum(String name, Long value) {
        map.put(name, value);
    }

    public long getSum(String name) {
        if (map.containsKey(name))
            return map.get(name);
        return 0;
    }

    public Set<String> getKeys() {
        return map.keySet();
    }
}
