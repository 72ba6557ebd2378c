/*
 * A keypad grid that stands in for the soft keyboard and builds an arithmetic expression in
 * enteredText from button taps. Digit and divider keys append to the text, limited to two decimals
 * and one divider per number. A tap on the +/− keys appends plus or minus, and a long press
 * appends × or ÷; either replaces a trailing operator or divider. Pressing OK, touching the parent
 * layout or letting the countdown run out evaluates the text with EvalEx into result, in
 * hundredths, writes the formatted amount back and hides the view. Every key handler calls
 * listener.onResultChanged, so listener must be assigned before the keys are used.
 */
package com.telvitix.monetal.activityAddTransaction;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Constants;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.udojava.evalex.Expression;

//This view replaces the standard Android keyboard. Its role is to restrict the user to numbers, arithmetical operations and a few other characters.

public class ViewCalculator extends GridLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The operator glyphs as they appear on the keys and in enteredText. minus is the Unicode
     * minus sign, not a hyphen, and becomes "-" only inside calculateString.
     */
    String plus = "+", minus = "\u2212", mult = "\u00D7", devide = "\u00F7" ;
    /**
     * Read once at construction, and every divider appended to enteredText uses this value.
     * calculateString asks GV again instead.
     */
    String divider = GV.decimalDivider();
    public String enteredText; //What the user has entered without calculating.
    long result; //The last calculated value, multiplied by 100.

    ImageButton ibBackspace;

    RelativeLayout parentLayout;
    public KeyboardCalcListener listener;
    CountDownTimer cdt;

    /**
     * init() must run first, because the buttons looked up below only exist once the layout is
     * inflated into this grid.
     */
    public ViewCalculator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();

        enteredText = "";
        result = 0;

        findViewById(R.id.tv1).setOnClickListener(this);
        findViewById(R.id.tv2).setOnClickListener(this);
        findViewById(R.id.tv3).setOnClickListener(this);
        findViewById(R.id.tv4).setOnClickListener(this);
        findViewById(R.id.tv5).setOnClickListener(this);
        findViewById(R.id.tv6).setOnClickListener(this);
        findViewById(R.id.tv7).setOnClickListener(this);
        findViewById(R.id.tv8).setOnClickListener(this);
        findViewById(R.id.tv9).setOnClickListener(this);
        findViewById(R.id.tv0).setOnClickListener(this);
        findViewById(R.id.tvDot).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvDot)).setText( GV.decimalDivider() );
        findViewById(R.id.tvPlus).setOnClickListener(this);
        findViewById(R.id.tvPlus).setOnLongClickListener(this);
        findViewById( R.id.tvMinus).setOnClickListener(this);
        findViewById( R.id.tvMinus).setOnLongClickListener(this);
        findViewById( R.id.tvOk).setOnClickListener(this);

        TextView tvplus = findViewById(R.id.tvPlus);
        TextView tvminus = findViewById(R.id.tvMinus);
        // The labels show the secondary operator in grey. getText().toString() drops the markup
        // and leaves "+ ×" and "− ÷", which are the strings onClick and onLongClick switch on.
        if (Singleton.getInstance(context).data.settings.isLightMode){
            tvplus.setText(Html.fromHtml("+ <font color='#bbbbbb'>\u00D7</color>"));
            tvminus.setText(Html.fromHtml("\u2212 <font color='#bbbbbb'>\u00F7</color>"));
        }else{
            tvplus.setText(Html.fromHtml("+ <font color='#555555'>\u00D7</color>"));
            tvminus.setText(Html.fromHtml("\u2212 <font color='#555555'>\u00F7</color>"));
        }

        ibBackspace = findViewById(R.id.ibBackspace);
        ibBackspace.setImageDrawable(MyStyle.getColoredImage(context, R.drawable.icon_backspace,R.attr.colorTextSecondary));
        // Deletes a single character and does not re-evaluate, so result keeps its last value
        // until the next operator or OK. The countdown is stopped.
        ibBackspace.setOnClickListener(v -> {
            if (enteredText.length() > 0)
                enteredText = enteredText.substring(0,enteredText.length() - 1);
            cdt.cancel();
            listener.onResultChanged();
        });

        parentLayout= findViewById(R.id.parentLayout);
        // A touch on the parent layout evaluates the text and hides the keypad; returning true
        // consumes the event.
        parentLayout.setOnTouchListener((vv, motionEvent) -> {
            hide();
            return true;
        });

        //Hides the keyboard after a short period without input.
        cdt= new CountDownTimer(Constants.keyboardPauseBeforeHide, 100) {
            @Override public void onTick(long l) {}
            @Override public void onFinish() {
                cdt.cancel();
                hide();
         }};
    } //constructor end

    /**
     * Drops one trailing operator or divider, evaluates, and writes the formatted result back into
     * enteredText. If evaluation throws (e.g. a division by zero), the text and result are cleared.
     * Empty text becomes "0" + divider + "00".
     */
    public void hide(){
        // Only one character is removed. With divider ",", "12,5+" becomes "12,5" and evaluates to
        // 1250.
        if ( hasSignInTheEnd() ){
            enteredText = enteredText.substring(0, enteredText.length() -1 );
        }
        try {
            result = calculateString(enteredText);
            enteredText = GV.intToMoneyDecimals(result);
        }catch (Exception e){ result = 0; enteredText = ""; }

        if (enteredText.length() == 0)
            enteredText = "0" + divider + "00";
        setVisibility(GONE);
        cdt.cancel();
        listener.onResultChanged();
    }

    /**
     * The decimal divider counts as a trailing sign too, so "5." is trimmed to "5" before
     * evaluation.
     */
    boolean hasSignInTheEnd(){
        return enteredText.endsWith(plus) || enteredText.endsWith(minus) || enteredText.endsWith(mult) || enteredText.endsWith(devide) || enteredText.endsWith(divider);
    }

    private void init(){ inflate(getContext(), R.layout.view_calculator, this); }

    @Override
    public void onClick(View view) {
        // When the setting is on, each key press starts the countdown again, so the keypad hides
        // after Constants.keyboardPauseBeforeHide ms without input. The countdown is cancelled
        // further down whenever the text holds an operator.
        if (Singleton.data.settings.hideKeyboard){
            cdt.start();
        }
        String tvText = ((TextView) view).getText().toString();

        switch (tvText) {
            case "0":
                // A digit is ignored once the current number has two decimals. With divider ".",
                // "3.45" ignores it, while "3.4+5" accepts it.
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "0";
                break;
            case "1":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "1";
                break;
            case "2":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "2";
                break;
            case "3":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "3";
                break;
            case "4":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "4";
                break;
            case "5":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "5";
                break;
            case "6":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "6";
                break;
            case "7":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "7";
                break;
            case "8":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "8";
                break;
            case "9":
                if ( !hasTwoDigitsAfterDot(enteredText) ) enteredText += "9";
                break;
            case "\u00B7": //middle dot
            case ".":
            case ",":
                // An empty text, or one ending in an operator, gets a 0 first. With divider ".",
                // "" becomes "0." and "7×" becomes "7×0.". A second divider in the same number is
                // ignored.
                if ( enteredText.length() == 0 )
                    enteredText = "0";
                String last = String.valueOf( enteredText.charAt(enteredText.length() -1 ));
                if (last.equals(plus) || last.equals(minus) || last.equals(mult) || last.equals(devide))
                    enteredText += "0";
                if ( !lastNumberHasDot(enteredText) )
                    enteredText += divider;
                break;

            case "\u2212 \u00F7": //part1 minus and part2 devide
                // A sign cannot be added to an empty text or to one that is only the divider. A
                // trailing operator or divider is stripped first, so the new sign replaces it.
                if ( !enteredText.endsWith(minus) && (!enteredText.isEmpty()) && (!enteredText.equals(divider)) ) {

                    if( enteredText.endsWith(plus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(divider) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(mult) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(devide) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );

                    // Normalises a number with one decimal before the sign. With divider ".",
                    // "3.5" becomes "3.50−" and "3.0" becomes "3−". Because of the stripping
                    // above, "3." also becomes "3−".
                    if ( enteredText.length()>=2 && enteredText.charAt(enteredText.length() - 2) == divider.charAt(0) ) {
                        if ( enteredText.charAt(enteredText.length() - 1) != '0')
                            enteredText += "0";
                        else
                            enteredText = enteredText.substring(0, enteredText.length() - 2 );
                    }
                    enteredText += minus;
                }
                try{
                    // Evaluates everything before the new sign into result, so "3.50−" gives 350.
                    // When the text is empty the substring throws, the exception is swallowed, and
                    // result is unchanged.
                    result = calculateString( enteredText.substring(0, enteredText.length()-1) );
                }catch (Exception ignored){}
                // Stops the countdown so the keypad stays open while an expression is pending.
                cdt.cancel();
                break;
            case "+ \u00D7": //part1 plus and part2 mult
                // Same steps as the minus key, with plus as the new sign. A text already ending in
                // plus is left as it is.
                if ( !enteredText.endsWith(plus) && (!enteredText.isEmpty()) && (!enteredText.equals(divider)) ) {
                    if( enteredText.endsWith(minus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(mult) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(divider) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(devide) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );

                    if ( enteredText.length()>=2 && enteredText.charAt(enteredText.length() - 2) == divider.charAt(0) ) {
                        if ( enteredText.charAt(enteredText.length() - 1) != '0')
                            enteredText += "0";
                        else
                            enteredText = enteredText.substring(0, enteredText.length() - 2 );
                    }
                    enteredText += plus;
                }
                try{
                    result = calculateString( enteredText.substring(0, enteredText.length()-1) );
                }catch (Exception ignored){}
                cdt.cancel();
                break;
        } //Switch ends

        // OK is compared with the string resource outside the switch, because a resource value is
        // not a compile-time constant. It then finishes the same way as hide() without calling it.
        if (tvText.equals(getResources().getString(R.string.ok)) ){
            if (enteredText.endsWith(plus) || enteredText.endsWith(minus) || enteredText.endsWith(mult) || enteredText.endsWith(devide) || enteredText.endsWith(divider))
                enteredText = enteredText.substring(0, enteredText.length() -1 );
            try{
                result = calculateString(enteredText);
                enteredText = GV.intToMoneyDecimals(result);
            }catch (Exception ignored){ result = 0; enteredText = ""; }
            if (enteredText.length() == 0)
                enteredText = "0" + divider + "00";
            setVisibility(GONE);
            cdt.cancel();
        }
        // Any operator in the text stops the countdown, so auto-hide only happens while the text
        // is a plain number.
        if (enteredText.contains(plus) || enteredText.contains(minus) || enteredText.contains(mult) || enteredText.contains(devide) )
            cdt.cancel();
        listener.onResultChanged();
    }

    //Evaluates the entered expression and returns the result multiplied by 100.
    private long calculateString(String fullExpr){
        fullExpr = fullExpr.replace("\u2212","-"); //Replace "−" with "-" so that the math library can calculate it.
        fullExpr = fullExpr.replace(" ","");
        // With divider ".", "1,234.5×2" becomes "(1234.5*2)*100" and gives 246900. With divider
        // ",", "12,5÷2" becomes "(12.5/2)*100" and gives 625.
        fullExpr = "(" + (GV.decimalDivider().equals(".")?
                fullExpr.replace(",", ""): //dd = .    dropping , as a grouping separator.
                fullExpr.replace(".", "").replace(",", ".") //dd = ,    the library only accepts . as decimal divider.
        ).replace(mult,"*").replace(devide,"/") + ")*100";
        Expression expression = new Expression(fullExpr);
        // Precision is 20 significant digits. longValue() then drops any fraction, so "10÷3" gives
        // 333.
        expression.setPrecision(20);
        return expression.eval().longValue();
    }


    /**
     * Looks at the text from the last divider to the end. It returns true when that tail is longer
     * than two characters and holds no operator, meaning the last number already has two decimals;
     * with no divider it returns false.
     */
    private boolean hasTwoDigitsAfterDot(String expr){
        int dotIndexInLastNumber = expr.lastIndexOf(divider);
        if (dotIndexInLastNumber > -1) {
            String lastTextNumber = expr.substring( expr.lastIndexOf(divider));
            return (lastTextNumber.length() > 2 && !lastTextNumber.contains(plus) && !lastTextNumber.contains(minus) && !lastTextNumber.contains(mult) && !lastTextNumber.contains(devide) );
        }else
            return false;
    }

    /**
     * Takes the tail starting one character before the last divider. For "1.5" the tail has no
     * operator and the result is true. For "1.5+2" the tail contains plus and the result is false,
     * so the second number may take its own divider.
     */
    private boolean lastNumberHasDot(String equation){
        int dotIndexInLastNumber = equation.lastIndexOf(divider);
        if (dotIndexInLastNumber > -1) {
            String lastTextNumber = equation.substring(equation.lastIndexOf(divider) - 1);
            if (lastTextNumber.contains(divider) && !lastTextNumber.contains(plus) && !lastTextNumber.contains(minus) && !lastTextNumber.contains(mult) && !lastTextNumber.contains(devide))
                return true;
            else return lastTextNumber.length() == 1;   /*we call this method only if the char befor . is a digit so this is not a case of .. */
        }else
            return false;
    }

    /**
     * Holds the raw expression while typing and the formatted amount after OK or hide().
     */
    public String getResult(){
        return enteredText;
    }
    @Override
    public boolean onLongClick(View view) {
        if (Singleton.data.settings.hideKeyboard){
            cdt.start();
        }

        String tvText = ((TextView) view).getText().toString();

        switch (tvText) {
            case "+ \u00D7": //part1 plus and part2 mult
                // A text already ending in × is left unchanged; any other trailing operator or
                // divider gives way to it.
                if ( !enteredText.endsWith(mult) && (!enteredText.isEmpty()) && (!enteredText.equals(divider)) ) {
                    if( enteredText.endsWith(minus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(plus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(divider) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(devide) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );

                    if ( enteredText.length()>=2 && enteredText.charAt(enteredText.length() - 2) == divider.charAt(0) ) {
                        if ( enteredText.charAt(enteredText.length() - 1) != '0')
                            enteredText += "0";
                        else
                            enteredText = enteredText.substring(0, enteredText.length() - 2 );
                    }
                    enteredText += mult;
                }
                try{
                    result = calculateString( enteredText.substring(0, enteredText.length()-1) );
                }catch (Exception ignored){}
                cdt.cancel();
                break;
            case "\u2212 \u00F7": //part1 minus and part2 devide
                // The same for ÷, which replaces a trailing minus, ×, plus or divider.
                if ( !enteredText.endsWith(devide) && (!enteredText.isEmpty()) && (!enteredText.equals(divider)) ) {
                    if( enteredText.endsWith(minus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(mult) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(plus) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(divider) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );
                    if( enteredText.endsWith(devide) )
                        enteredText = enteredText.substring(0, enteredText.length() -1 );

                    if ( enteredText.length()>=2 && enteredText.charAt(enteredText.length() - 2) == divider.charAt(0) ) {
                        if ( enteredText.charAt(enteredText.length() - 1) != '0')
                            enteredText += "0";
                        else
                            enteredText = enteredText.substring(0, enteredText.length() - 2 );
                    }
                    enteredText += devide;
                }
                try{
                    // Evaluates the part before the new sign, so "4×" gives 400.
                    result = calculateString( enteredText.substring(0, enteredText.length()-1) );
                }catch (Exception ignored){}
                cdt.cancel();
                break;
        }   //switch end
        if (enteredText.contains(plus) || enteredText.contains(minus) || enteredText.contains(mult) || enteredText.contains(devide) )
            cdt.cancel();
        listener.onResultChanged();
        return true;
    }   //method Long click end

    /**
     * The host assigns the public listener field; every key handler and hide() call it.
     */
    public interface KeyboardCalcListener {
        //Called whenever the entered text or the result changes.
        void onResultChanged();
    }

    /**
     * Dims the parent layout to 30% opacity and back in six passes of 220 ms, about 1.3 s in all,
     * ending at full opacity.
     */
    public void blinkSeveralTimes(){
        AlphaAnimation a = new AlphaAnimation(1, 0.3f);
        a.setDuration( (250)-30 );
        a.setRepeatMode(Animation.REVERSE);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(5);
        parentLayout.startAnimation(a);
    }


}
