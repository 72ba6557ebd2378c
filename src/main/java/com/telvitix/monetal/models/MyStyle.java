/*
 * Theme and color helpers. updateTheme applies the saved light/dark base style and then the chosen
 * color theme to a context. The other methods resolve theme attributes to colors and use them to
 * tint drawables and menu icons. Every lookup reads the context's current theme, so results follow
 * whatever updateTheme last applied.
 */
package com.telvitix.monetal.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Settings;

public class MyStyle {
    public static void updateTheme(Context mContext) {
        // Makes sure Singleton.data is loaded before its settings are read.
        Singleton.getInstance(mContext);
        Settings settings = Singleton.data.settings;

        mContext.setTheme(settings.isLightMode ? R.style.Light : R.style.Dark);
        // Applied after the light/dark style. Theme values without a case in getThemeID pass 0
        // here.
        mContext.setTheme(settings.theme.getThemeID());
    }

    //************** функция определения – тёмный ли текущий режим ******************
    public static boolean currentThemeIsDark(Context context) {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme.resolveAttribute(R.attr.isDark, outValue, true)) {
            // Only a data value of -1 counts as dark. An attribute that does not resolve also
            // gives false.
            return outValue.data == -1;
        }
        return false;
    }

    public static ColorDrawable getColorDrawable(Context context, int resAttr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resAttr, typedValue, true);
        return new ColorDrawable(typedValue.data);
    }

    public static int getColor(Context context, int resAttr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resAttr, typedValue, true);
        return typedValue.data;
    }

    public static Drawable getColoredImage(Context context, int drawableId, int colorAttr) {
        Drawable image = context.getResources().getDrawable(drawableId);
        int color = MyStyle.getColor(context, colorAttr);
        return GV.applyColorFilter(image, color);
    }

    //****************** перекрашиваем текущие цвета иконок меню ********************
    public static void overlayMenuIconsColorToMatchTheme(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate keeps the tint from spreading to other users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(getColor(context, R.attr.colorTextSecondary), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static int getDebtColor() {
        return Color.rgb(60, 60, 60);
    }

    public static int lighterColor(int defaultColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(defaultColor, hsv);
        // Moves the brightness halfway toward full: a value of 0.4 becomes 0.7.
        hsv[2] = hsv[2] + (1 - hsv[2]) / 2;
        defaultColor = Color.HSVToColor(hsv);
        return defaultColor;
    }
}
