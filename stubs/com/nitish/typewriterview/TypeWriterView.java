// Stand-in for typewriterview's TypeWriterView: a TextView that types its text out character by character.
package com.nitish.typewriterview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypeWriterView extends TextView {
    private static final long CHARACTER_DELAY = 50;
    private CharSequence typedText = "";
    private int index;
    private boolean avoidTextOverflowAtEdge;
    private final Runnable typer = new Runnable() {
        @Override
        public void run() {
            index++;
            if (avoidTextOverflowAtEdge) {
                SpannableStringBuilder text = new SpannableStringBuilder(typedText);
                text.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), index, typedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(text);
            } else {
                setText(typedText.subSequence(0, index));
            }
            if (index < typedText.length()) postDelayed(this, CHARACTER_DELAY);
        }
    };

    public TypeWriterView(Context context) {
        super(context);
    }

    public TypeWriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        removeCallbacks(typer);
        typedText = text;
        index = 0;
        setText("");
        if (text.length() > 0) postDelayed(typer, CHARACTER_DELAY);
    }

    public void avoidTextOverflowAtEdge(boolean avoid) {
        avoidTextOverflowAtEdge = avoid;
    }
}
