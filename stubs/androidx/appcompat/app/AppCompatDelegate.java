// Stand-in for androidx.appcompat's AppCompatDelegate: the app-wide night mode (applied by AppCompatActivity; a change restarts the app's open screens) and the platform's per-app locales.
package androidx.appcompat.app;

import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    static int nightMode = -1;
    static Context context;
    // the activities shown since their start and not yet destroyed
    static final Set<AppCompatActivity> open = Collections.newSetFromMap(new WeakHashMap<>());

    public static void setDefaultNightMode(int mode) {
        if (mode == nightMode) return;
        nightMode = mode;
        // As AppCompat does: the app's open screens restart in the new mode.
        for (AppCompatActivity activity : new ArrayList<>(open)) {
            if (activity.getApplicationContext() == context && !activity.isFinishing()) activity.recreate();
        }
    }

    public static LocaleListCompat getApplicationLocales() {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return LocaleListCompat.wrap(context.getSystemService(LocaleManager.class).getApplicationLocales());
        }
        return LocaleListCompat.wrap(LocaleList.getEmptyLocaleList());
    }
}
