/*
 * Static global state shared across the app, such as the selected month, transaction type and
 * flags, plus helpers. Money is held as a long count of hundredths: intToMoney divides by 100 to
 * format, and inputToInt parses user text back by multiplying by 100. Decimal handling follows the
 * default locale's currency separator, taken from decimalDivider. The other helpers cover dialogs,
 * connectivity, locale and repeat labels.
 */
package com.telvitix.monetal;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.telvitix.monetal.models.AccountSortingType;
import com.telvitix.monetal.models.Singleton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public final class GV {
    
    public static String myCodeToImport = "";
    public static String language;
    public static String incomeName, subTag, selectedTagName;
    public static TransactionType type;
    public static DateTime monthToShow;
    public static DateTime selectedDate;
    public static boolean showingYear, isShowingGroup, dataChanged, dataLoadingError, showingTotalForEveryYear;
    public static Transaction transactionToEdit;
    public static boolean transactionToSplit;
    public static DateTime latestLaunchDate;
    public static int widgetId = -1;
    
    //FLAGS
    public static boolean passwordLock = true, screenshotMode, sampleDataLoaded, debugMode, sentAnalyticsInDebugMode, publicMode;
    
    // Returns a new string that concatenates a capital letter of the old string(newString) with the remainder of old string
    public static String capitalizeString(String s) {
        // Any failure, such as an empty or null string, is swallowed, and the input comes back
        // unchanged.
        try {
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        } catch(Exception ignored) {
        }
        return s;
    }
    
    /**
     * A month outside 0..11 is replaced by today(); the overload below also forces isShowingGroup
     * to false.
     */
    public static void setAttributes(String _incomeName, String tag, boolean _isShowingGroup, DateTime _month, TransactionType _type) {
        incomeName = _incomeName;
        selectedTagName = tag;
        isShowingGroup = _isShowingGroup;
        type = _type;
        monthToShow = _month;
        if(_month.month < 0 || _month.month > 11) {
            monthToShow = DateTime.today();
        }
    }
    
    public static void setAttributes(String _incomeName, String tag, DateTime _month, TransactionType _type) {
        incomeName = _incomeName;
        selectedTagName = tag;
        isShowingGroup = false;
        type = _type;
        monthToShow = _month;
        if(_month.month < 0 || _month.month > 11) {
            monthToShow = DateTime.today();
        }
    }
    
    
    
    public static double scaleFactor = 1;
    
    /**
     * Adding 0.5 before truncating rounds non-negative results to nearest: a scale of 1.5 and a
     * size of 3 give 5.
     */
    public static int toDIP(int size) {
        return (int) ((scaleFactor * size) + 0.5);
    }
    
    public static String intToMoney(long value, String selectedCurrency) {
        return intToMoney(value, selectedCurrency, false);
    }
    
    public static String intToMoney(long value) {
        return intToMoney(value, Singleton.data.settings.currency, false);
    }
    
    public static String intToMoneyDecimals(long value) {
        return intToMoney(value, Singleton.data.settings.currency, true);
    }
    
    /**
     * The currency symbol stays blank for the app's own currency. Fraction digits are fixed at 2
     * or 0, so 12345 prints as 123.45 or, rounded, 123.
     */
    public static String intToMoney(long value, String selectedCurrency, boolean alwaysShowDecimals) {
        
        NumberFormat format = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) format;
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        String symbol = "";
        if(selectedCurrency.equals(Singleton.data.settings.currency)) {
            symbol = "";
        } else {
            symbol = CurrencyRates.getCurrencySymbol(selectedCurrency);
        }
        symbols.setCurrencySymbol(symbol);
        df.setDecimalFormatSymbols(symbols);
        format.setMaximumFractionDigits((Singleton.data.settings.showDecimals || alwaysShowDecimals) ? 2 : 0);
        format.setMinimumFractionDigits((Singleton.data.settings.showDecimals || alwaysShowDecimals) ? 2 : 0);
        String output = format.format(((double) value / 100)).trim(); //  &nsbp
        // An empty symbol can leave a trailing non-breaking space, which trim() does not remove,
        // so it is cut here.
        int indexOfNSBP = output.lastIndexOf("\u00A0");
        if(indexOfNSBP == output.length() - 1) {
            output = output.substring(0, indexOfNSBP);
        }
        return output;
    }
    
    /**
     * Strips whitespace and the grouping mark opposite to the locale divider, then normalizes the
     * divider to a dot. It adds ±0.5 before truncation, rounding half away from zero. With a comma
     * divider, "12,345" becomes 12.345, then 1234.5 + 0.5, giving 1235. Empty input gives 0.
     */
    public static long inputToInt(String x) {
        x = x.replaceAll("\\s+", "");
        boolean dotDecimal = false;
        if(decimalDivider().equals(".")) {
            dotDecimal = true;
        }
        x = (dotDecimal) ? x.replace(",", "") : x.replace(".", "");
        x = x.replace(decimalDivider(), ".");
        if(x.equals("")) {
            return 0;
        }
        double multiplier;
        if(x.startsWith("-")) {
            multiplier = -0.5;
        } else {
            multiplier = 0.5;
        }
        double val = Double.parseDouble(x) * 100 + multiplier;
        return Double.valueOf(val).longValue();
    }
    
    /**
     * Normalizes typing. A trailing dot or comma becomes the locale divider, and a doubled divider
     * collapses. A lone divider becomes "0" plus the divider. Fraction digits past two are cut, so
     * "3.456" becomes "3.45". Split drops a trailing empty part, so "3." stays as typed.
     */
    public static String filterInput(String input) {
        if(input.length() == 0) {
            return input;
        }
        
        String lastChar = input.substring(input.length() - 1);
        String x = input;
        
        if(lastChar.equals(".") || lastChar.equals(",")) {
            x = input.substring(0, input.length() - 1);
            x += decimalDivider();
        }
        
        x = x.replace((decimalDivider()) + (decimalDivider()), decimalDivider());
        
        if(x.length() == 0) {
            return x;
        }
        
        lastChar = x.substring(x.length() - 1);
        
        
        if(lastChar.equals(decimalDivider()) && x.length() == 1) {
            return "0" + decimalDivider();
        }
        
        String[] parts = x.split(Pattern.quote(decimalDivider()));
        
        if(parts.length == 2) {
            String part2 = parts[1];
            if(parts[1].length() > 2) {
                part2 = parts[1].substring(0, 2);
            }
            x = parts[0] + decimalDivider() + part2;
        }
        
        return x;
    }
    
    /**
     * Read from the default locale on each call, so it follows applyLocale.
     */
    public static String decimalDivider() {
        return String.valueOf(((DecimalFormat) NumberFormat.getCurrencyInstance()).getDecimalFormatSymbols().getDecimalSeparator());
    }
    
    public static String inputToMoney(String input) {
        return intToMoneyDecimals(inputToInt(input));
    }
    
    public static HttpURLConnection getConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
    
    public static void showWarningMessage(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable: only the OK button closes it, and the caption row is hidden.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_popuphelp);
        
        TextView tvText = dialog.findViewById(R.id.tvText);
        tvText.setText(message);
        tvText.invalidate();
        tvText.refreshDrawableState();
        
        TextView tvCaption = dialog.findViewById(R.id.tvCaption);
        tvCaption.setVisibility(View.GONE);
        
        TextView dialogButton = dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }
    
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
    /**
     * Uses the first app-level locale, or the system default when none is set. It also sets the
     * JVM default so NumberFormat and SimpleDateFormat follow.
     */
    public static Context applyLocale(Context context) {
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        Locale currentLocale = appLocales.get(0);
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }
        Locale.setDefault(currentLocale);
        Configuration configuration = new Configuration();
        configuration.setLocale(currentLocale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }
    
    /**
     * Reads the same repeat codes as DateTime.getNextRepeatDate. For any code other than weekly or
     * yearly, the code text itself fills the day-of-month template.
     */
    public static String getRepeatNote(Context context, String repeat, DateTime date) {
        if (repeat.equals("")) {
            return "";
        }
        if(repeat.charAt(0) == 'w') {
            return context.getString(R.string.repeatEveryWEEKDAY, date.dayOFWeek());
        } else if(repeat.charAt(0) == 'y') {
            return context.getString(R.string.repeat) + " " + date.dayAndMonth();
        } else {
            return context.getString(R.string.repeatEveryDAYofMonth, repeat);
        }
    }
    
    public static Drawable applyColorFilter(Drawable drawable, int color){
        // Mutating first keeps the filter off other drawables sharing the same constant state.
        Drawable drawableNew = drawable.mutate();
        drawableNew.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawableNew;
    }
    
    static void checkDebugMode() {
        if (GV.debugMode) {
            // screen shot mode is unavailable in debug mode
            GV.screenshotMode = false;
            GV.sentAnalyticsInDebugMode = false;
        }
    }

    public static String getVersion(Context context) {
        try {
            // Any lookup failure gives an empty string.
            return String.format("v%s", context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName);
        } catch (Exception ignored) {
            return "";
        }
    }
    
    /**
     * Action labels for the sort menu; sortingTitle gives the matching state labels. Any value not
     * listed throws IncompatibleClassChangeError.
     */
    public static String sortingActionTitle(Context context, AccountSortingType accountSortingType) {
        switch (accountSortingType) {
            case alphabet:
                return context.getString(R.string.sortByAlphabet);
            case lastUsed:
                return context.getString(R.string.sortByLastUsed);
            case maxAmount:
                return context.getString(R.string.sortByMaxAmount);
            case custom:
                return context.getString(R.string.setCustomOrder);
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    public static String sortingTitle(Context context, AccountSortingType accountSortingType) {
        switch (accountSortingType) {
            case alphabet:
                return context.getString(R.string.sortedByAlphabet);
            case lastUsed:
                return context.getString(R.string.sortedByLastUsed);
            case maxAmount:
                return context.getString(R.string.sortedByMaxAmount);
            case custom:
                return context.getString(R.string.sortedInCustomOrder);
            default:
                throw new IncompatibleClassChangeError();
        }
    }
}
