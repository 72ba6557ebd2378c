/*
 * Keeps a shared table of currencies with rates against a base that has rate 1 (USD in the
 * defaults), fills it from built-in defaults and refreshes it from the server on a background
 * AsyncTask. The constructor calls updateToDefault, which either keeps a stored list and refreshes
 * only its symbols or replaces it with the defaults and starts a download. updateRatesIfNeeds and
 * updateNow start further downloads. TaskUpdateRates fetches the response, readAnswer writes the
 * new rates into the static currencies list and stores the update date in settings, and
 * onPostExecute then notifies the registered listeners on the main thread. The static convert and
 * getRate methods read the same list.
 */
package com.telvitix.monetal;

import android.os.AsyncTask;

import com.telvitix.monetal.activityMain.accounts.FragmentAccountsListener;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CurrencyRates implements Serializable {
    /**
     * Static, so every instance shares one listener list and it is never part of serialization;
     * onPostExecute walks it after each successful download.
     */
    private static transient List<FragmentAccountsListener> listeners = new ArrayList<>();
    private static final long serialVersionUID = 1L;
    /**
     * Holds the most recently started download task; each start replaces the previous reference.
     */
    private static TaskUpdateRates taskUpdateRates;
    /**
     * Set while a download runs so that a second task started meanwhile skips its request; being
     * transient, it is false again after deserialization.
     */
    private transient boolean updateInProgress = false;
    /**
     * Instance field that serialization writes; updateToDefault points it at the same list object
     * as currencies, so rate changes made later through currencies show here too.
     */
    public ArrayList<Currency> currenciesToSave;
    /**
     * Shared by every static lookup below; it is null until updateToDefault assigns it, and as a
     * static field it is not serialized.
     */
    public static ArrayList<Currency> currencies;

    public CurrencyRates() {
        updateToDefault();
    }

    /**
     * Update rates if they are out of date
     */
    public void updateRatesIfNeeds() {
        // Starts a download only when the stored date differs from today, so repeated calls on the
        // same day only log.
        if (isUpdateNeeded()) {
            taskUpdateRates = new TaskUpdateRates();
            taskUpdateRates.execute();
        } else
            Logger.info("CurrencyRates - currencies are up to date");
    }

    /**
     * Checks if rates update is needed
     *
     * @return true if it's time to update data
     */
    private boolean isUpdateNeeded() {
        // Compares the string forms of the stored date and today's date, so any mismatch counts as
        // out of date.
        return !Singleton.data.settings.currencyUpdateDate.toString().equals(DateTime.today().toString());
    }

    /**
     * Force to update rates
     */
    public void updateNow() {
        // With screenshotMode set, no download starts and the current rates stay as they are.
        if(GV.screenshotMode) return;
        taskUpdateRates = new TaskUpdateRates();
        taskUpdateRates.execute();
    }

    /**
     * Connect a listener to this class.
     * As soon as rates are updated, the listeners will get updated data
     *
     * @param newListener class listens to rates updating
     */
    public void addListener(FragmentAccountsListener newListener) {
        // Recreates the list if it is null before adding; a listener added twice is notified
        // twice.
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(newListener);
    }

    public void removeListener(FragmentAccountsListener listener) {
        // ArrayList.remove drops only the first matching entry.
        listeners.remove(listener);
    }

    /**
     * Parce JSON answer from the server
     *
     * @param strJSON JSON to parce
     */
    private void readAnswer(String strJSON) {

        try {
            // Expects an object with a "rates" object that maps codes to numbers, such as
            // {"rates":{"EUR":0.94}}; a missing "rates" key throws before the loop, so every rate
            // stays unchanged.
            JSONObject all = new JSONObject(strJSON);
            JSONObject ratesJSON = all.getJSONObject("rates");

            // Only currencies already in the list are updated; extra codes in the response are
            // ignored, and codes absent from it keep their previous rate.
            for (Currency currency : currencies) {
                // Checks if a currency exist
                double testVal = ratesJSON.optDouble(currency.code);
                // optDouble yields NaN for a missing or non-numeric value, so those entries are
                // skipped instead of throwing as getDouble would.
                if (!Double.isNaN(testVal))
                    currency.rate = ratesJSON.getDouble(currency.code);
            }

            // Special currency - grams
            getCurrency("XAGg").rate = getCurrency("XAG").rate * 31.1035;
            // The gram rates are derived from the metal rates parsed just above, e.g. XAU 0.000912
            // × 31.1035 ≈ 0.02837 for XAUg. A missing base or gram entry makes getCurrency
            // return null, which throws into the catch below.
            getCurrency("XAUg").rate = getCurrency("XAU").rate * 31.1035;
            getCurrency("XPDg").rate = getCurrency("XPD").rate * 31.1035;
            getCurrency("XPTg").rate = getCurrency("XPT").rate * 31.1035;

            // Save the date when the rates are updated
            Singleton.data.settings.currencyUpdateDate = new DateTime();
            Logger.info("CurrencyRates - response parsed successfully");
        } catch (Exception e) {
            // A failure after the loop leaves the copied base rates in place but the update date
            // unchanged, so isUpdateNeeded stays true and the next updateRatesIfNeeds tries again.
            e.printStackTrace();
            Logger.error("CurrencyRates - can't parse a response from server");
        }
    }

    /**
     * Finds the currency object by a code
     *
     * @param code currency code (USD, RUB, EUR...)
     * @return Currency object
     */
    Currency getCurrency(String code) {
        // Linear search by exact, case-sensitive code; returns null when no entry matches, and
        // code itself must not be null.
        for (Currency cur : currencies)
            if (code.equals(cur.code))
                return cur;
        return null;
    }

    /**
     * Set default currencies and rates
     *
     * @return ArrayList with default currencies
     */
    ArrayList<Currency> defaultCurrencies() {
        // Built-in rates with USD at 1, used on first start and whenever the stored list differs
        // in size. The entries XAGg, XAUg, XPDg and XPTg and their base metals must stay in the
        // list, because readAnswer looks them up by code.
        ArrayList<Currency> list = new ArrayList<>();
        list.add(new Currency("AED", "Dh", 3.672976));
        list.add(new Currency("AFN", "Afs", 74.791316));
        list.add(new Currency("ALL", "L", 122.838899));
        list.add(new Currency("AMD", "֏", 485.318768));
        list.add(new Currency("ANG", "ANG", 1.803775));
        list.add(new Currency("AOA", "Kz", 831.266333));
        list.add(new Currency("ARS", "$", 9.330853));
        list.add(new Currency("AUD", "AU$", 1.441865));
        list.add(new Currency("AWG", "Afl.", 1.800000));
        list.add(new Currency("AZN", "₼", 1.951700));
        list.add(new Currency("BAM", "КМ", 1.820077));
        list.add(new Currency("BBD", "$", 2.000000));
        list.add(new Currency("BDT", "৳", 77.688899));
        list.add(new Currency("BGN", "лв.", 1.754510));
        list.add(new Currency("BHD", "BD", 0.376995));
        list.add(new Currency("BIF", "₣", 2856.265612));
        list.add(new Currency("BMD", "BD$", 1.000000));
        list.add(new Currency("BND", "$", 1.346839));
        list.add(new Currency("BOB", "Bs", 6.916255));
        list.add(new Currency("BRL", "R$", 3.842740));
        list.add(new Currency("BSD", "$", 1.000000));
        list.add(new Currency("BTC", "BTC", 0.0041685477));
        list.add(new Currency("BTN", "Nu.", 83.125714));
        list.add(new Currency("BWP", "P", 13.710473));
        list.add(new Currency("BYN", "Br.", 1.964000));
        list.add(new Currency("BYR", "Br.", 19773.000000));
        list.add(new Currency("BZD", "$", 2.017439));
        list.add(new Currency("CAD", "CA$", 1.326514));
        list.add(new Currency("CDF", "FC", 2759.844583));
        list.add(new Currency("CHF", "SFr.", 0.971958));
        list.add(new Currency("CLF", "UF", 0.034583));
        list.add(new Currency("CLP", "$", 671.816602));
        list.add(new Currency("CNH", "¥", 7.202110));
        list.add(new Currency("CNY", "元", 6.357870));
        list.add(new Currency("COP", "COL$", 3934.285372));
        list.add(new Currency("CRC", "₡", 517.313598));
        list.add(new Currency("CUC", "CUC$", 1.000000));
        list.add(new Currency("CUP", "$", 25.750000));
        list.add(new Currency("CVE", "Esc", 102.613142));
        list.add(new Currency("CZK", "Kč", 24.243910));
        list.add(new Currency("DJF", "Fdj", 178.199895));
        list.add(new Currency("DKK", "kr", 6.937008));
        list.add(new Currency("DOP", "RD$", 45.028260));
        list.add(new Currency("DZD", "DA", 105.979920));
        list.add(new Currency("EGP", "£", 7.831849));
        list.add(new Currency("ERN", "Nfk", 15.000000));
        list.add(new Currency("ETB", "Br", 56.251693));
        list.add(new Currency("EUR", "€", 0.943150));
        list.add(new Currency("FJD", "$", 2.249750));
        list.add(new Currency("FKP", "£", 0.796490));
        list.add(new Currency("GBP", "£", 0.658204));
        list.add(new Currency("GEL", "ლ", 2.372750));
        list.add(new Currency("GGP", "£", 0.796490));
        list.add(new Currency("GHS", "GH₵", 11.673969));
        list.add(new Currency("GNF", "₣", 8603.310985));
        list.add(new Currency("GIP", "£", 0.796490));
        list.add(new Currency("GMD", "D", 67.400000));
        list.add(new Currency("GTQ", "Q", 7.819872));
        list.add(new Currency("GYD", "$", 209.395406));
        list.add(new Currency("HKD", "HK$", 7.822713));
        list.add(new Currency("HNL", "L", 24.693140));
        list.add(new Currency("HRK", "kn", 6.710460));
        list.add(new Currency("HTG", "G", 131.715338));
        list.add(new Currency("HUF", "Ft.", 281.518801));
        list.add(new Currency("IDR", "Rp", 14199.966667));
        list.add(new Currency("ILS", "₪", 3.953060));
        list.add(new Currency("IMP", "£", 0.796490));
        list.add(new Currency("INR", "₹", 66.645610));
        list.add(new Currency("IQD", "IQD", 1311.126921));
        list.add(new Currency("IRR", "IR", 29970.500000));
        list.add(new Currency("ISK", "kr.", 137.740000));
        list.add(new Currency("JEP", "£", 0.796490));
        list.add(new Currency("JMD", "$", 156.181951));
        list.add(new Currency("JOD", "JD", 0.709808));
        list.add(new Currency("JPY", "¥", 119.376100));
        list.add(new Currency("KES", "Ksh", 160.500000));
        list.add(new Currency("KGS", "c", 65.881701));
        list.add(new Currency("KHR", "R.", 4087.155434));
        list.add(new Currency("KMF", "CF", 456.500326));
        list.add(new Currency("KPW", "KPW", 900.000000));
        list.add(new Currency("KRW", "₩", 1122.590000));
        list.add(new Currency("KWD", "KD", 0.307876));
        list.add(new Currency("KYD", "$", 0.834101));
        list.add(new Currency("KZT", "₸", 389.109991));
        list.add(new Currency("LAK", "₭", 20825.073343));
        list.add(new Currency("LBP", "\u0644.\u0644.\u200e", 1273.000000));
        list.add(new Currency("LKR", "Rs", 137.867999));
        list.add(new Currency("LRD", "$", 190.099998));
        list.add(new Currency("LSL", "L", 18.964796));
        list.add(new Currency("LYD", "LD", 1.417662));
        list.add(new Currency("MAD", "MAD", 10.070075));
        list.add(new Currency("MDL", "L", 19.367320));
        list.add(new Currency("MGA", "Ar", 4534.798026));
        list.add(new Currency("MKD", "den", 57.306415));
        list.add(new Currency("MMK", "K", 2101.850527));
        list.add(new Currency("MNT", "₮", 3450.000000));
        list.add(new Currency("MOP", "MOP$", 8.063970));
        list.add(new Currency("MRU", "UM", 39.650000));
        list.add(new Currency("MUR", "Rs", 45.400228));
        list.add(new Currency("MVR", "Rf", 15.400000));
        list.add(new Currency("MWK", "MK", 1684.843655));
        list.add(new Currency("MXN", "$", 16.912050));
        list.add(new Currency("MYR", "RM", 4.306202));
        list.add(new Currency("MZN", "MTn", 63.874990));
        list.add(new Currency("NAD", "$", 18.964796));
        list.add(new Currency("NGN", "₦", 905.000000));
        list.add(new Currency("NIO", "C$", 36.683756));
        list.add(new Currency("NOK", "kr", 8.305211));
        list.add(new Currency("NPR", "Rs", 105.950700));
        list.add(new Currency("NZD", "NZ$", 1.593340));
        list.add(new Currency("OMR", "RO", 0.385018));
        list.add(new Currency("PAB", "B/.", 1.000000));
        list.add(new Currency("PEN", "S/.", 3.210360));
        list.add(new Currency("PGK", "K", 3.752850));
        list.add(new Currency("PHP", "₱", 46.924480));
        list.add(new Currency("PKR", "Rs", 104.198760));
        list.add(new Currency("PLN", "zł", 3.789020));
        list.add(new Currency("PYG", "G", 5675.752124));
        list.add(new Currency("QAR", "QR", 3.649750));
        list.add(new Currency("RON", "L", 3.972050));
        list.add(new Currency("RSD", "din.", 107.844520));
        list.add(new Currency("RUB", "₽", 64.998319));
        list.add(new Currency("RWF", "RF", 1272.030695));
        list.add(new Currency("SAR", "SR", 3.750344));
        list.add(new Currency("SBD", "$", 8.425945));
        list.add(new Currency("SCR", "SR", 13.286215));
        list.add(new Currency("SDG", "SDG", 600.500000));
        list.add(new Currency("SEK", "kr", 8.439931));
        list.add(new Currency("SGD", "S$", 1.424405));
        list.add(new Currency("SHP", "£", 0.796490));
        list.add(new Currency("SLL", "Le", 20969.500000));
        list.add(new Currency("SOS", "S", 571.944309));
        list.add(new Currency("SRD", "$", 36.525500));
        list.add(new Currency("SSP", "£", 130.260000));
        list.add(new Currency("STN", "Db", 22.798120));
        list.add(new Currency("SVC", "₡", 8.757922));
        list.add(new Currency("SYP", "LS", 2512.530000));
        list.add(new Currency("SZL", "E", 18.959035));
        list.add(new Currency("THB", "B", 35.976200));
        list.add(new Currency("TJS", "SM", 10.321714));
        list.add(new Currency("TMT", "m", 3.500000));
        list.add(new Currency("TND", "TD", 2.198940));
        list.add(new Currency("TOP", "T$", 2.375150));
        list.add(new Currency("TRY", "₺", 3.032261));
        list.add(new Currency("TTD", "$", 6.794346));
        list.add(new Currency("TWD", "NT$", 32.715430));
        list.add(new Currency("TZS", "TSh", 2500.000000));
        list.add(new Currency("UAH", "₴", 36.879104));
        list.add(new Currency("UGX", "USh", 3826.622676));
        list.add(new Currency("USD", "$", 1.000000));
        list.add(new Currency("UYU", "$U", 30.762800));
        list.add(new Currency("UZS", "soʻm", 8281.619200));
        list.add(new Currency("VES", "Bs.\u200e", 33.298450));
        list.add(new Currency("VND", "dd", 22470.000000));
        list.add(new Currency("VUV", "VT", 118.722000));
        list.add(new Currency("WST", "WS$", 2.800000));
        list.add(new Currency("XAF", "FCFA", 610.081892));
        list.add(new Currency("XCD", "$", 2.702550));
        list.add(new Currency("XOF", "₣", 591.813000));
        list.add(new Currency("YER", "YR", 250.349961));
        list.add(new Currency("XPF", "FCFP", 110.986139));
        list.add(new Currency("ZAR", "R", 13.100899));
        list.add(new Currency("ZMW", "K", 27.148282));
        list.add(new Currency("ZWL", "Z$", 322.000000));
        list.add(new Currency("XAG", "oz", 2.123216));
        list.add(new Currency("XAGg", "g.", 2.123216));
        list.add(new Currency("XAU", " oz", 0.000912));
        list.add(new Currency("XAUg", "g.", 0.02836637084));
        list.add(new Currency("XPD", " oz", 0.001621));
        list.add(new Currency("XPDg", "g.", 0.05041873589));
        list.add(new Currency("XPT", "oz", 0.001018));
        list.add(new Currency("XPTg", "g.", 0.03166333938));
        return list;
    }

    /**
     * Check if the array with currencies is filled by a default method and starts fetching from the server
     */
    public void updateToDefault() {

        ArrayList<Currency> defCurrencies = defaultCurrencies();

        // Keeps an existing list only if it has as many entries as the defaults and a non-null
        // first code. Its rates then stay, and only the symbols are copied from the defaults by
        // matching code.
        if (currencies != null && currencies.size() == defCurrencies.size() && currencies.get(0).code != null) {

            for (Currency cur : currencies)
                for (Currency defCur : defCurrencies)
                    if (cur.code.equals(defCur.code))
                        cur.symbol = defCur.symbol;

        } else {
            // Otherwise, for example on first start when currencies is null, or after the defaults
            // gained or lost an entry, the defaults replace the list and a download starts at once
            // without checking the date.
            currencies = defCurrencies;
            Logger.info("CurrencyRates - currency rates are reset to default.");
            taskUpdateRates = new TaskUpdateRates();
            taskUpdateRates.execute();
        }
        // Assigns the same list object, so the serialized field and the static list remain one
        // list.
        currenciesToSave = currencies;
    }


    /**
     * Method returns all names of currencies (USD, EUR, RUB)
     *
     * @return String array of currency names
     */
    public String[] getCurrencyList() {
        // Entries follow list order, so index i here matches the index getPosition returns for
        // that currency's code.
        String[] list = new String[currencies.size()];
        for (int i = 0; i < currencies.size(); i++) {
            list[i] = currencies.get(i).name();
        }
        return list;
    }

    /**
     * Find index of a code in array
     *
     * @param code currency code (USD, EUR, RUB etc.)
     * @return array index
     */
    public int getPosition(String code) {

        for (int i = 0; i < currencies.size(); i++)
            if (currencies.get(i).code.equals(code))
                return i;
        // An unknown code yields 0, which is the first entry (AED in the defaults), not a distinct
        // error value.
        return 0;
    }

    /**
     * Method returns currency symbol (e.g. ₽, $) by ISO currency code
     *
     * @param code currency code (RUB, USD, JPY)
     * @return currency symbol
     */
    public static String getCurrencySymbol(String code) {

        for (int i = 0; i < currencies.size(); i++)
            if (currencies.get(i).code.equals(code))
                return currencies.get(i).symbol;
        // Returns an empty string rather than null when the code is not in the list.
        return "";
    }

    /**
     * Converts sum from a currency to the default currency of the settings
     *
     * @param sum      original sum
     * @param codeFrom - convert from this code
     * @return converted sum
     */
    public static long convert(long sum, String codeFrom) {
        // The target is the currency chosen in settings; an equal source code returns sum
        // unchanged, with no rounding.
        if (codeFrom.equals(Singleton.data.settings.currency))
            return sum;
        else
            return (long) (sum * getRate(Singleton.data.settings.currency) / getRate(codeFrom));
    }

    /**
     * Converts sum from one currency to another
     *
     * @param sum      original sum
     * @param codeFrom - convert from this code
     * @param codeTo   - convert to this code
     * @return converted sum
     */
    public static long convert(long sum, String codeFrom, String codeTo) {
        // Rates are amounts per one unit of the base, so the sum is multiplied by the target rate
        // and divided by the source rate, then cut toward zero by the cast. With the defaults,
        // convert(100, "USD", "EUR") gives 100 × 0.943150 / 1 = 94.315, returned as 94.
        if (codeFrom.equals(codeTo))
            return sum;
        else
            return (long) (sum * getRate(codeTo) / getRate(codeFrom));
    }

    /**
     * Method returns currency rate by ISO currency code
     *
     * @param code currency code (RUB, USD, JPY)
     */
    public static double getRate(String code) {
        // Lookup by exact code; a code not in the list returns -1 instead of a rate.
        for (Currency cur : currencies)
            if (cur.code.equals(code))
                return cur.rate;

        return -1;
    }

    /**
     * The class fetch new currency rates from the server
     */
    class TaskUpdateRates extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after the whole response was read and passed to readAnswer, and onPostExecute
         * notifies listeners only when it is true. Because readAnswer catches its own errors, it
         * is also true when the body could not be parsed.
         */
        boolean success = false;

        /**
         * Main method
         * Connect to server and inquires new rates
         *
         * @param unused nothing, just unused
         * @return nothing, just unused
         */
        @Override
        protected Void doInBackground(Void... unused) {
            // A task that finds the flag set returns at once with success still false, and its
            // onPostExecute then clears the flag.
            if (updateInProgress) // check if it runs now
                return null;
            else // mark that the update is running now
                updateInProgress = true;

            try {
                Logger.info("CurrencyRates - TaskUpdateRates() started");
                HttpsURLConnection con;
                // Opens a GET request to the address in ServerAPI.rates; the cast requires that
                // address to be https, and any exception lands in the catch below.
                con = (HttpsURLConnection)
                        new URL(ServerAPI.rates).openConnection();
                con.setRequestMethod("GET");

                StringBuilder sb = new StringBuilder();
                // getInputStream throws an IOException on a failed connection or an error status,
                // which leaves success false.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String str;
                // Reads the body line by line and appends a newline after each line; JSON parsing
                // ignores those newlines.
                while ((str = in.readLine()) != null)
                    sb.append(str).append("\n");

                // Parsing runs on this background thread and writes directly into the shared
                // currencies list.
                readAnswer(sb.toString());

                in.close();
                con.disconnect();

                success = true;
            } catch (Exception e) {
                Logger.warning("CurrencyRates - TaskUpdateRates() fail");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground whether or not the request succeeded,
            // so the flag is cleared after every task.
            updateInProgress = false;
            super.onPostExecute(result);
            try {
                if (success && listeners != null) {
                    // Null entries are skipped. An exception thrown by a listener ends the loop
                    // silently, so the listeners after it are not notified.
                    for (FragmentAccountsListener listener : listeners)
                        if (listener != null)
                            listener.onRatesUpdated();
                    Logger.info("CurrencyRates - TaskUpdateRates() success");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
