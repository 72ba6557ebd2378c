package com.telvitix.monetal.activityAddTransaction;

import static com.telvitix.monetal.activityAddTransaction.AddScreen.*;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;

import org.junit.Test;

public class ViewCalculatorTest extends AppTestBase {
    static final int LONG = 1 << 30; // marks a long press on the key that follows it

    static String entry(ActivityAddTransaction add, int... keys) {
        add.findViewById(R.id.etSum).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        boolean longPress = false;
        for (int key : keys) {
            if (key == LONG) { longPress = true; continue; }
            if (longPress) add.findViewById(key).performLongClick(); else add.findViewById(key).performClick();
            longPress = false;
        }
        return text(add, R.id.etSum);
    }

    @Test
    public void keypadExpressions() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        // An operator replaces a trailing one; a long press gives × or ÷.
        assertEquals("5−", entry(add, R.id.tv5, R.id.tvPlus, R.id.tvMinus));
        assertEquals("5×4", entry(add, R.id.tv5, R.id.tvPlus, LONG, R.id.tvPlus, R.id.tv4));
        assertEquals("20.00", entry(add, R.id.tv5, LONG, R.id.tvPlus, R.id.tv4, R.id.tvOk));
        assertEquals("3.33", entry(add, R.id.tv1, R.id.tv0, LONG, R.id.tvMinus, R.id.tv3, R.id.tvOk));
        assertEquals("7.50", entry(add, R.id.tv9, R.id.tvMinus, R.id.tv1, R.id.tvDot, R.id.tv5, R.id.tvOk));
        // A divider gets a leading 0, comes once per number, and takes two digits at most.
        assertEquals("0.5", entry(add, R.id.tvDot, R.id.tv5, R.id.tvDot));
        assertEquals("0.50+0.", entry(add, R.id.tvDot, R.id.tv5, R.id.tvPlus, R.id.tvDot));
        assertEquals("1.23", entry(add, R.id.tv1, R.id.tvDot, R.id.tv2, R.id.tv3, R.id.tv4));
        assertEquals("1", entry(add, R.id.tv1, R.id.tv2, R.id.ibBackspace));
        // OK drops a trailing operator; empty gives 0; an operator on empty text is ignored.
        assertEquals("7.00", entry(add, R.id.tv7, R.id.tvPlus, R.id.tvOk));
        assertEquals("0.00", entry(add, R.id.tvOk));
        assertEquals("", entry(add, R.id.tvPlus, R.id.tvMinus));
    }
}
