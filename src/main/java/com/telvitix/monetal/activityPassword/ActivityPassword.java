/*
 * Checks the typed text against the stored password. On a match, or when no password is set, it
 * clears the lock flags and finishes, which uncovers the screen beneath. The public-mode button
 * skips the check and sets GV.publicMode. The back key sends the whole task to the background, so
 * this screen can only be left by unlocking.
 */
package com.telvitix.monetal.activityPassword;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

/**
 * Lock screen started by BaseActivity. It is a plain Activity so that BaseActivity's lock check
 * does not start it again. Public mode opens the app without the password, with the sums hidden.
 */
public class ActivityPassword extends Activity {

    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyStyle.updateTheme(this);
        Singleton.getInstance(this);
        // An empty password means there is no lock, so the screen unlocks at once, before any
        // layout is set.
        if (Singleton.data.settings.password.isEmpty()) {
            unlock(false);
            return;
        }
        setContentView(R.layout.activity_password);
        // The keyboard opens together with the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        etPassword = findViewById(R.id.etPassword);
        // Any editor action, such as the Done key, checks the password just as OK does.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            checkPassword();
            return true;
        });
        findViewById(R.id.butOk).setOnClickListener(v -> checkPassword());
        findViewById(R.id.butPublicMode).setOnClickListener(v -> {
            Analytics.reportEvent(Analytics.Event.publicModeEnabled.name());
            Singleton.data.guru.markSkillLearned(SkillName.publicMode, this);
            unlock(true);
        });
        Analytics.logScreen(Analytics.Screen.password);
    }

    void checkPassword() {
        if (etPassword.getText().toString().equals(Singleton.data.settings.password)) {
            unlock(false);
        } else {
            // A wrong entry clears the field and shows the error on it.
            etPassword.setText("");
            etPassword.setError(getString(R.string.wrongPassword));
        }
    }

    void unlock(boolean publicMode) {
        GV.publicMode = publicMode;
        GV.passwordLock = false;
        // timeInBackground is reset to -1 together with the lock flag, before finish.
        Singleton.data.settings.timeInBackground = -1;
        finish();
    }

    @Override
    public void onBackPressed() {
        // The task moves behind others instead of finishing, so the screens beneath stay covered.
        moveTaskToBack(true);
    }
}
