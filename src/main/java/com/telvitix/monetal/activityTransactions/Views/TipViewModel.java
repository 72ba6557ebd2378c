/*
 * Holds the text of one tip row, which the constructor sets.
 */
package com.telvitix.monetal.activityTransactions.Views;

public class TipViewModel {

    public String text;

    public TipViewModel(String text) {
        this.text = text;
    }
}
