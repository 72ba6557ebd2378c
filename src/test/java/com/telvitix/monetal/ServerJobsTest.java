/*
 * Drives the app end to end against the local test server, whose folder `dir` holds the files it
 * serves and receives. The tests cover exchange rates read from `rates.txt`, an export code taken
 * from one app run and imported into a fresh one, a month report sent after a sync, an import with
 * malformed lines and a wrong code, and the forum link for two locales. Each test seeds data in
 * the export format, starts the app and walks the screens with the base helpers. It waits with
 * `await` until background replies have landed on the main looper.
 */
package com.telvitix.monetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvitix.monetal.activityAbout.ActivityAbout;
import com.telvitix.monetal.activityCommandLine.ActivityCommands;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ServerAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;

public class ServerJobsTest extends ServerTestBase {
    /**
     * One Cash account in USD with sum 12345; the import test checks that this sum reaches the
     * second device unchanged.
     */
    static final String CASH = "A\tCash\t12345\tUSD\ttrue\t0\ttrue\n";

    void rates(double eur) throws Exception {
        // USD is the base at 1.0, so the EUR value is euros per dollar.
        Files.writeString(new File(dir, "rates.txt").toPath(), "{\"rates\":{\"USD\":1.0,\"EUR\":" + eur + ",\"XAU\":0.001}}");
    }

    @Test
    public void ratesComeOnTheDaysFirstResumeAndByCommand() throws Exception {
        rates(0.5);
        seed(CASH + "A\tEuro\t10000\tEUR\ttrue\t0\ttrue\n");
        ActivityController<ActivityMain> main = startApp();
        await(() -> CurrencyRates.getRate("EUR") == 0.5);
        // XAUg is expected to be XAU scaled by 31.1035, so 0.001 gives 0.0311035.
        assertEquals(0.001 * 31.1035, CurrencyRates.getRate("XAUg"), 1e-12);
        reopen(main);
        // EUR at 0.5 per dollar shows as 1 / 0.5 = 2.00 per euro.
        assertNotNull(shown(main, "1 € = 2.00"));

        rates(0.25); // read only once a day on resume
        reopen(main);
        // Gives any background read time to land before the looper runs, so the unchanged 0.5
        // shows that no second read happened.
        Thread.sleep(300);
        idleFor(10);
        assertEquals(0.5, CurrencyRates.getRate("EUR"), 0);

        ActivityController<ActivitySetting> settings = openSettings(main);
        ActivityController<ActivityCommands> commands = type(settings, "updaterates");
        // The `updaterates` command reads the file again the same day.
        await(() -> CurrencyRates.getRate("EUR") == 0.25);
        back(commands, settings);
        back(settings, main);
        // 1 / 0.25 = 4.00.
        assertNotNull(shown(main, "1 € = 4.00"));
    }

    @Test
    public void exportedDataImportsOnASecondDevice() throws Exception {
        seed(CASH + "T\t" + new DateTime().toStringWP() + "\tCash\t2500\tpayment\tUSD\tFood\tlunch\tfalse\t\t1.0\t\n");
        ActivityController<ActivityMain> main = startApp();
        openSettings(main).get().findViewById(R.id.butMigrate).performClick();
        await(() -> dialogShows("Your code:") != null);
        String text = dialogShows("Your code:");
        // The code is the last word of the dialog text.
        String code = text.substring(text.lastIndexOf(' ') + 1);

        // With the static data dropped, the next `startApp` begins as a device with no data.
        Singleton.data = null; // the second device
        ActivityController<ActivityMain> main2 = startApp();
        ActivityController<ActivitySetting> settings2 = openSettings(main2);
        ActivityController<ActivityCommands> commands = type(settings2, "import " + code);
        await(() -> commands.get().isFinishing());
        back(commands, settings2);
        idleFor(200);
        // After an import the settings screen finishes too; the short idle lets that happen first.
        assertTrue(settings2.get().isFinishing());
        back(settings2, main2);
        assertEquals(12345, Singleton.data.getAccount("Cash").sum);
        assertEquals("lunch", Singleton.data.transactions.get(0).description);
        assertNotNull(shown(main2, "Cash"));
    }

    @Test
    public void monthReportReachesTheServer() throws Exception {
        DateTime last = new DateTime().decrementMonth();
        // `month` counts from 0 here, so 1 is added for the file's day.month.year form, e.g. the
        // first of March for month 2.
        String month = "1." + (last.month + 1) + "." + last.year;
        // The device Lyra joins a new sync folder and uploads a 700 payment dated last month.
        String path = call("monetal/enableSync.php", null); // another device syncs a payment of last month
        call("monetal/uploadSync.php", "path=" + path + "&devicename=Lyra&data="
                + URLEncoder.encode("T\t" + month + "\tCash\t700\tpayment\tUSD\tFood\t\tfalse\t\t1.0\t\n", "UTF-8"));
        String code = call("monetal/uploadInvitation.php", "path=" + path);
        // Two tags and last month's lunch of 2500 and salary of 90000 are seeded, both with tags
        // that exist.
        seed(CASH + "t\tFood\t255.0.0\tpayment\nt\tSalary\t0.255.0\tincome\n"
                + "T\t" + month + "\tCash\t2500\tpayment\tUSD\tFood\tlunch\tfalse\t\t1.0\t\n"
                + "T\t" + month + "\tCash\t90000\tincome\tUSD\tSalary\t\tfalse\t\t1.0\t\n");
        ActivityController<ActivityMain> main = startApp();
        ActivityController<ActivitySetting> settings = openSettings(main);
        back(type(settings, "syncwith " + code), settings);
        await(() -> settings.get().findViewById(R.id.syncContainer).isShown());
        back(settings, main);
        // Three transactions means the two seeded ones plus Lyra's, merged by the sync.
        await(() -> Singleton.data.transactions.size() == 3);

        type(openSettings(main), "er");
        await(() -> "Monetal send report.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one report file means the `er` command sent once.
        File[] reports = new File(dir, "reports").listFiles();
        assertEquals(1, reports.length);
        String report = Files.readString(reports[0].toPath());
        assertTrue(report.contains("\n\nMonthly report " + last.getMonth() + " " + last.year + "\n"));
        // Sums are in hundredths: 90000 gives +900 and 2500 gives −25. Lyra's 700 would have made
        // Food −32.
        assertTrue(report.contains("Salary\t+900\n") && report.contains("Food\t-25\n")); // without the other device's
    }

    @Test
    public void importReadsTheExportFormatAndAWrongCodeIsReported() throws Exception {
        Files.createDirectories(new File(dir, "exports").toPath());
        // The account line ends after five fields, one date can't be read, one rate uses a decimal
        // comma, and Food appears twice with different types.
        Files.writeString(new File(dir, "exports/ABCDE.txt").toPath(), "A\tCash\t5000\tEUR\ttrue\n"
                + "T\tnot a date\tCash\t1\tpayment\tEUR\tFood\t\tfalse\t\t1.0\t\n"
                + "T\t2.3.2024\tCash\t700\tpayment\tEUR\tBread\tbun\tfalse\t\t1,5\t\n"
                + "t\tFood\t255.0.0\tpayment\nt\tFood\t0.0.255\tincome\nt\tBread\t1.2.3\tpayment\tFood\nc\tEUR\n");
        ActivityController<ActivityMain> main = startApp();
        ActivityController<ActivitySetting> settings = openSettings(main);
        ActivityController<ActivityCommands> commands = type(settings, "import ABCDE");
        await(() -> commands.get().isFinishing());
        Data d = Singleton.data;
        assertEquals(1, d.transactions.size()); // the unreadable line is skipped
        // The file's "1,5" is read as 1.5.
        assertEquals(1.5, d.transactions.get(0).rate, 0);
        // The file's 2.3.2024 becomes `DateTime(2, 2, 2024)`: the file counts months from 1 and
        // the constructor from 0.
        assertEquals(new DateTime(2, 2, 2024), d.transactions.get(0).date);
        assertEquals(TransactionType.payment, d.getTag("Food").type); // the first of two same-named tags
        assertEquals("Food", d.getTag("Bread").parent);
        assertEquals("EUR", d.settings.currency);

        back(commands, settings);
        ActivityController<ActivityCommands> wrong = type(settings, "import ZZZZZ");
        await(() -> "Something went wrong. Please check the code.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the command screen open so the user can retype it.
        assertFalse(wrong.get().isFinishing());
    }

    @Test
    public void ukrainianAndBelarusianOpenTheRussianForum() {
        // The default locale is restored in `finally`, so later tests run in the host's language.
        Locale before = Locale.getDefault();
        try {
            for (String language : new String[]{"uk", "be"}) {
                Locale.setDefault(new Locale(language));
                ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
                about.findViewById(R.id.tvForum).performClick();
                // The forum link leaves the app as an intent whose data is the forum address.
                assertEquals(ServerAPI.forumRussian, shadowOf(about).getNextStartedActivity().getData().toString());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
