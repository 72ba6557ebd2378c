/*
 * Inflates the set-password layout into this view and exposes its OK button and password field for
 * the caller to wire up.
 */
package com.telvitix.monetal.activitySettings;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvitix.monetal.R;

/**
 * Content of the set-password dialog. The settings screen handles the button.
 */
public class DialogSetPassword extends LinearLayout {

    public Button butOk;
    public EditText etPassword;

    public DialogSetPassword(Context context) {
        super(context);
        inflate(context, R.layout.dialog_set_password, this);
        butOk = findViewById(R.id.butOk);
        etPassword = findViewById(R.id.etPassword);
        // Focus goes to the field at once, so typing can start as soon as the dialog opens.
        etPassword.requestFocus();
    }
}
