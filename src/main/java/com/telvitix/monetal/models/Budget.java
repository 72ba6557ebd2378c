/*
 * Parses a budget line of user text into display flags, an expression and an optional upper limit.
 * The two-argument constructor strips "#" tags for font, centering, year/month visibility, color
 * and residual percent out of the expression one at a time. It then splits the remainder on "<"
 * into expression and limit. The single-string constructor handles only the "space" marker, "#%",
 * trailing spaces and the "<" split. getType and getLimit read the limit text through
 * GV.inputToInt, and getColor maps the stored color to an ARGB value or to the theme's secondary
 * text color.
 */
package com.telvitix.monetal.models;

import android.content.Context;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;

public class Budget {
    public static final String monthsCount = "periods";

    public String name = "";
    public String expression = "";
    public boolean showForYear = true;
    public boolean showForMonth = true;
    public String limit = "";
    public FontStyle fontStyle = FontStyle.regular;
    public boolean centered = false;
    public boolean simple = false;
    private Color color = Color.normal;
    public boolean countResidualPercent = false;

    /**
     * True when the expression contains ".daysago" in any letter case.
     */
    public boolean sinceLastTransaction() {return expression.toLowerCase().contains(".daysago");}

    public Budget(String stringFromPreferences) {
        // The exact text "space" sets only the name to "space" and returns before any parsing, so
        // every other field keeps its default.
        if (stringFromPreferences.equals("space")) {name = "space"; return;}
        if (stringFromPreferences.contains("#%")) {countResidualPercent = true; stringFromPreferences = stringFromPreferences.replace("#%", "");}
        // Only text with exactly one "<" and something after it gives two parts. With no "<",
        // several of them, or "a<" (split drops the trailing empty part), name and expression stay
        // empty.
        String[] parts = stringFromPreferences.split("<");
        if (parts.length == 2) { //выражение и лимит
            String expressionTemp = parts[0];
            while (expressionTemp.endsWith(" "))  //убираем пробелы в конце
                expressionTemp = expressionTemp.substring(0, expressionTemp.length() - 1);
            name = expressionTemp;
            expression = expressionTemp;

            limit = parts[1];
            // Setting a limit hides the budget from the year view.
            showForYear = false;
        }
    }

    public Budget(String name, String expression) {
        this.name = name;
        this.expression = expression;

        if (this.expression.contains("#bold")) {
            fontStyle = FontStyle.bold;
            this.expression = this.expression.replace("#bold","");}

        if (this.expression.contains("#center")) {
            centered = true;
            this.expression = this.expression.replace("#center","");}

        // With #year alone the month view is hidden, and with #month alone the year view is
        // hidden. When both tags are present, both views are shown again.
        if (this.expression.contains("#year")) {
            showForMonth = false;
        }
        if (this.expression.contains("#month")) {
            showForYear = false;
        }
        if (this.expression.contains("#month") && this.expression.contains("#year"))
        {
            showForYear = true;
            showForMonth = true;
        }
        // The tags are removed only after all three checks, so the combined case can still be
        // detected.
        this.expression = this.expression.replace("#year", "");
        this.expression = this.expression.replace("#month", "");

        // The color checks run in order, so when several color tags are present the last one wins:
        // "#red#blue" gives blue.
        if (this.expression.contains("#red")) {color = Color.red; this.expression = this.expression.replace("#red","");}
        if (this.expression.contains("#green")) {color = Color.green; this.expression = this.expression.replace("#green","");}
        if (this.expression.contains("#blue")) {color = Color.blue; this.expression = this.expression.replace("#blue","");}

        if (this.expression.contains("#%")) {
            countResidualPercent = true;
            this.expression = this.expression.replace("#%", "");
        }

        // The split comes after all tags are removed, so tags may sit on either side of "<". A
        // limit also hides the year view even if #year was given.
        String[] parts = this.expression.split("<");
        if (parts.length == 2) { //выражение и лимит
            this.expression = parts[0];
            limit = parts[1];
            showForYear = false;
        }
    }

    /**
     * The three explicit colors are opaque, full-intensity primaries. The normal color comes from
     * the current theme's colorTextSecondary.
     */
    public int getColor(Context context) {
        switch (color) {
            case red: {return 0xFFFF0000;}
            case green: {return 0xFF00FF00;}
            case blue: {return 0xFF0000FF;}
        }
        return MyStyle.getColor(context, R.attr.colorTextSecondary);
    }

    /**
     * True when the expression starts with "#" after spaces, the known tags and angle brackets are
     * removed. For example, " #bold #x" becomes "#x", which gives true.
     */
    public boolean startsWithEventCount() {return removeSystemTags(expression).startsWith("#");}
    private String removeSystemTags(String s) {return s.replace(" ", "").replace("#bold", "").replace("#center", "").replace("#year", "").replace("#month", "").replace("<", "").replace(">", "").replace("#red", "").replace("#blue", "").replace("#green", "").replace("#%", "");}

    /**
     * Returns topLimited only when the constructor found a limit after "<" that parses as a
     * number. No limit or a parse failure gives free.
     */
    public Type getType() {
        if (limit.isEmpty()) return Type.free;
        try {
            // The parsed value is thrown away. Only whether inputToInt throws decides the type.
            Long.valueOf(GV.inputToInt(limit));
            return Type.topLimited; //указано конечное значение
        } catch (Exception e){
            return Type.free; //конечное значение не указано
        }
    }

    public Long getLimit() {
        try {
            // Any exception from GV.inputToInt gives 0, so callers can't tell an unparsable limit
            // from a real zero.
            return GV.inputToInt(limit);
        } catch (Exception e){
            return 0L;
        }
    }

    enum Type {
        free,
        topLimited
    }

    public enum FontStyle {
        regular,
        bold;
    }

    enum Color {
        normal,
        red,
        green,
        blue;
    }
}
