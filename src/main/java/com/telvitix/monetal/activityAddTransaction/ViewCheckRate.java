/*
 * Runs a currency-conversion check for one sum, with a rate field and a converted-sum field that
 * recompute each other as the user types. A toggle shows the rate in either orientation. The
 * constructor loads the pair's saved orientation and draws initial values from CurrencyRates, and
 * the invert label flips the orientation and redraws. Amounts are long hundredths, so "150.00" is
 * 15000. On confirm, onOkClick stores the shown orientation in the shared settings and reports a
 * to-per-from rate through listener.
 */
package com.telvitix.monetal.activityAddTransaction;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Singleton;

import java.util.ArrayList;

public class ViewCheckRate extends RelativeLayout {

    private EditText etRate, etResult;
    private TextView tvCaption,  tvInvert, tvInputSum, tvCurSymbol;
    /**
     * True when the rate is shown in the reciprocal orientation; the text watchers, redraw and the
     * saved settings all branch on it.
     */
    private boolean inverted = false;
    private final String from , to;
    private final long fromSum;

    /**
     * The ratio behind the rate field: redraw sets it from CurrencyRates and each text watcher
     * overwrites it from user input.
     */
    private Double rate = 1.0;

    public ViewCheckRate(Context context, String fromCurrency, long currencyFromSum, String toCurrency) {
        super(context);
        init();

        from = fromCurrency;
        fromSum = currencyFromSum;
        to = toCurrency;
        inverted = pairIsInverted();

        tvInvert.setOnClickListener(view -> {
            inverted = (!inverted);
            redraw();
        });
        redraw();
    }
    /**
     * The typed text as parseDouble reads it. Both regular and non-breaking spaces are removed,
     * since either may appear as a group separator in the formatted sum. With "." as the decimal
     * mark, commas are group separators and are dropped. Otherwise a comma is the decimal mark and
     * becomes ".".
     */
    private static String number(String text){
        text = text.replace(" ","").replace("\u00A0","");
        return GV.decimalDivider().equals(".") ? text.replace(",","") : text.replace(",",".");
    }
    void onOkClick(){
        // Settings are saved before parsing, so the chosen orientation persists even when the sum
        // text is unusable.
        saveCurrencyPairSettings();
        String SumString = number(etResult.getText().toString());

        // Empty or non-numeric text saves nothing: the dialog closes and the screen stays open.
        Double result;
        try{
            result = Double.parseDouble(SumString);
        } catch (NumberFormatException e){ return; }
        // Turns the typed to-sum back into to per from unit, whatever the orientation: fromSum
        // 10000 with "150.00" gives 150 / 10000 * 100 = 1.5.
        result = result/fromSum * 100;
        listener.onResult(result);
    }


    private void init() {
        inflate(getContext(), R.layout.view_check_rate,this);
        findViews();
        etRate.addTextChangedListener(getEditTextRateTextWatcher());
        etResult.addTextChangedListener(getEditTextResultTextWatcher());
    }
    private TextWatcher getEditTextRateTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Parse failures while the text is partial or empty are swallowed and leave
                // etResult unchanged.
                try{
                    // Reacts only to typing in this field. The setText on etResult below fires
                    // etResult's watcher, which finds its field unfocused and does nothing, so the
                    // two fields never update each other in a loop.
                    if(etRate.isFocused()) {
                        rate = Double.valueOf(number(etRate.getText().toString()));
                        Double result;
                        // Inverted divides, normal multiplies: fromSum 10000 at rate 2 gives 5000
                        // hundredths or 20000 hundredths.
                        if(inverted) result = fromSum/rate;
                        else result = fromSum * rate;
                        etResult.setText(GV.intToMoneyDecimals(result.longValue()));
                    }
                } catch (Exception e){}
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
    }
    private TextWatcher getEditTextResultTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try{
                    if(etResult.isFocused()){
                        // For text "150.00", Sum = 15000.
                        long Sum = (long)(100.0 * Double.parseDouble(number(etResult.getText().toString())));
                        // Here rate comes out at a hundredth of the ratio, and the × 10000 below
                        // turns it into the ratio in hundredths. fromSum 10000 with Sum 15000
                        // gives 15000 / 1000000 = 0.015, then 150; inverted gives 10000 / 1500000
                        // ≈ 0.00667, then 66.
                        if (inverted) rate = fromSum / (Sum * 100.0);
                        else rate = Sum / ((double) fromSum * 100.0);
                        etRate.setText(GV.intToMoneyDecimals((long) (rate * 10000.0)));
                    }
                } catch (Exception e){}
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        };
    }
    private void findViews() {
        tvCaption = findViewById(R.id.tvCaption);
        tvInvert = findViewById(R.id.tvInvert);
        etRate = findViewById(R.id.etRate);
        etResult = findViewById(R.id.etResult);
        tvInputSum = findViewById(R.id.inputSum);
        tvCurSymbol = findViewById(R.id.tvCurSymbol);
    }

    private void redraw(){
        if( inverted) redrawInverted();
        else redrawNormal();
    }
    private void redrawInverted(){
        // The reciprocal of the normal ratio: from's CurrencyRates value over to's. It is shown in
        // hundredths, and the to-sum is fromSum divided by it.
        rate = CurrencyRates.getRate(from)/ CurrencyRates.getRate(to);
        etRate.setText(GV.intToMoneyDecimals((long)(rate*100.0)));

        tvCaption.setText(getResources().getString(R.string.checkRate) + " " + to + " / " + from + " :");
        tvInvert.setText( from + " / " + to );

        tvInputSum.setText(GV.intToMoneyDecimals(fromSum) +" "+CurrencyRates.getCurrencySymbol(from) + " / ");
        etResult.setText(GV.intToMoneyDecimals((long)(fromSum/rate)));
        tvCurSymbol.setText(CurrencyRates.getCurrencySymbol(to));
    }
    private void redrawNormal(){
        rate = CurrencyRates.getRate(to)/ CurrencyRates.getRate(from);

        // A ratio below 0.1 is shown as its reciprocal instead: inverted is set and the toggle
        // hidden, so it cannot be flipped back. A ratio of 0.05 becomes 20, passed as 2000.
        if(rate < 0.1){
            inverted = (!inverted);
            tvInvert.setVisibility(INVISIBLE);
            redrawInverted();
            return;
        }

        etRate.setText(GV.intToMoneyDecimals((long)(rate*100.0)));

        tvCaption.setText(getResources().getString(R.string.checkRate) + " " + from + " / " + to + " :");
        tvInvert.setText( to + " / " + from );

        tvInputSum.setText(GV.intToMoneyDecimals(fromSum) +" "+CurrencyRates.getCurrencySymbol(from) + " * ");
        etResult.setText(GV.intToMoneyDecimals((long)(fromSum*(rate))));
        tvCurSymbol.setText(CurrencyRates.getCurrencySymbol(to));
    }

    /**
     * Each stored entry names the orientation the caption showed, "X/Y" for caption X / Y. So the
     * pair counts as inverted when "to/from" is stored, which also holds after the reverse pair
     * was saved in normal view.
     */
    private boolean pairIsInverted(){
        Singleton singleton = Singleton.getInstance(getContext());
        return singleton.data.settings.showThisRatesInverted.contains(to + "/" + from);
    }
    private void saveCurrencyPairSettings(){
        Singleton singleton = Singleton.getInstance(getContext());
        ArrayList<String> pairs = singleton.data.settings.showThisRatesInverted;

        // Both orders are removed first, so the list keeps at most one entry for this pair.
        pairs.remove(to + "/" + from);
        pairs.remove(from + "/" + to);
        if(inverted)pairs.add(to + "/" + from);
        else pairs.add(from + "/" + to);
    }
    
    
    
    /**
     * Receives onOkClick's rate; onResult is called on it without a null check, so it must be set
     * before OK is handled.
     */
    public ViewCheckRateListener listener;
    public interface ViewCheckRateListener {
        void onResult(Double rate);
    }
}
