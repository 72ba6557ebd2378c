/*
 * Data for a spacer row: main text, left-side text and an integer size. The one constructor sets
 * all three, but the fields stay public and can be changed later.
 */
package com.telvitix.monetal.activityTransactions.Views;

public class SpaceViewModel {

    public String text;
    public String leftText;
    public int size;

    public SpaceViewModel(String text, String leftText, int size) {
        this.text = text;
        this.leftText = leftText;
        this.size = size;
    }
}
