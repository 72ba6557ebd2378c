// Stand-in for androidx.appcompat's AppCompatActivity: a platform Activity with the action bar wrapped and the default night mode applied.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        AppCompatDelegate.context = newBase.getApplicationContext();
        int mode = AppCompatDelegate.nightMode;
        // Only the NO and YES modes override the configuration here; AppCompat also resolves its
        // other modes, such as following battery saver.
        if (mode != AppCompatDelegate.MODE_NIGHT_NO && mode != AppCompatDelegate.MODE_NIGHT_YES) return;
        Configuration config = new Configuration();
        config.uiMode = (newBase.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (mode == AppCompatDelegate.MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        applyOverrideConfiguration(config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCompatDelegate.open.add(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.open.remove(this);
        super.onDestroy();
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
