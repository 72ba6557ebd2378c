/*
 * Shows a dialog that cannot be cancelled by tapping outside it, in which the user types a credit
 * limit and sets a switch. It then reports the outcome to the hosting activity through
 * DialogCreditListener, which that activity must implement because the constructor casts to it.
 * Closing with a nonzero amount calls onCreditConfirmed. Every other exit leaves limit at zero, so
 * onStop calls onCreditCanceled.
 */
package com.telvitix.monetal.activityAddAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;

public class DialogCredit extends Dialog {
    Context c;
    EditText editTextLimit;
    SwitchCompat switchCredit;
    Long limit = 0L;
    DialogCreditListener listener;

    /**
     * The cast throws ClassCastException if the activity does not implement DialogCreditListener.
     * show() runs onCreate before the window attributes are copied; the copy is then set to full
     * screen width, with the height fitted to the content.
     */
    public DialogCredit(Activity c) {
        super(c);
        this.c = c;
        this.listener = (DialogCreditListener)c;
        show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams .copyFrom(getWindow().getAttributes());
        layoutParams .width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams .height = WindowManager.LayoutParams.WRAP_CONTENT;
        show();
        getWindow().setAttributes(layoutParams );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_credit);
        setCancelable(false);

        editTextLimit = findViewById(R.id.etlimit);
        editTextLimit.addTextChangedListener(new TextWatcher() {
            boolean isEditing;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            public void afterTextChanged(Editable editable) {
                // setText fires this watcher again, and the flag stops that nested call. The
                // cursor is then moved to the end of the filtered text.
                if (isEditing) return;
                isEditing = true;
                editTextLimit.setText( GV.filterInput(editable.toString()) );
                editTextLimit.setSelection(editTextLimit.getText().length());
                isEditing = false;
            }
        });
        findViewById(R.id.butClose).setOnClickListener(view -> onCloseCreditDialogClick());

        switchCredit = findViewById(R.id.switchCredit);
    }
    /**
     * A zero amount, or input that makes the conversion throw, leaves limit at 0, so the later
     * onStop reports a cancel. Only a nonzero amount reaches onCreditConfirmed, with the switch
     * state inverted.
     */
    private void onCloseCreditDialogClick() {
        try {
            limit = Long.valueOf(GV.inputToInt( editTextLimit.getText().toString() ));
            if (limit != 0) {
                // creditOwner is the inverse of the switch state.
                listener.onCreditConfirmed(limit, !this.switchCredit.isChecked());
            }else{
                limit = 0L;
            }
            dismiss();
        }catch (Exception e){
            limit = 0L;
            dismiss();
        }
    }

    /**
     * Runs after any dismissal. limit is still 0 after a back press or a zero amount, so a
     * confirmed dialog does not also report a cancel.
     */
    @Override
    protected void onStop() {   //If we come here without clicking ok, it means the input was 0.
        if (limit == 0 )
            listener.onCreditCanceled();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * limit is the nonzero amount that was entered; creditOwner is true when the switch was off.
     */
    public interface DialogCreditListener {
        void onCreditConfirmed(Long limit, boolean creditOwner);
        void onCreditCanceled();
    }
}
