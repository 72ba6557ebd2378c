// Stand-in for androidx.appcompat's AppCompatDelegate: the app-wide night mode (applied by AppCompatActivity) and the platform's per-app locales.
package androidx.appcompat.app;

import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    static int nightMode = -1;
    static Context context;

    public static void setDefaultNightMode(int mode) {
        nightMode = mode;
    }

    public static LocaleListCompat getApplicationLocales() {
        if (context != null && Build.VERSION.SDK_INT >= 33) {
            return LocaleListCompat.wrap(context.getSystemService(LocaleManager.class).getApplicationLocales());
        }
        return LocaleListCompat.wrap(LocaleList.getEmptyLocaleList());
    }
}
