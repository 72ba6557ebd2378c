package com.telvitix.monetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.activitySettings.ActivitySetting;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import example.tracker.TrackerServer;

/** Two app runs with their own data act as two devices, A and B: the test swaps the app's static data between them. */
public class SyncTest extends ServerTestBase {
    Data a, b;
    ActivityController<ActivityMain> mainA, mainB;

    static String cash(long sum) {
        return "t\tFood\t255.0.0\tpayment\nt\tTaxi\t0.0.255\tpayment\nA\tCash\t" + sum + "\tUSD\ttrue\t0\ttrue\n";
    }

    static String t(long sum, String tag, String description) {
        return "T\t" + new DateTime().toStringWP() + "\tCash\t" + sum + "\tpayment\tUSD\t" + tag + "\t" + description + "\tfalse\t\t1.0\t\n";
    }

    File folder(Data d) {
        return new File(dir, "sync/" + d.settings.sync.path);
    }

    int devices(Data d) {
        String[] files = folder(d).list((f, n) -> n.endsWith(".txt"));
        return files == null ? 0 : files.length;
    }

    static int from(Data d, Data device) {
        return (int) d.transactions.stream().filter(t -> t.deviceName.equals(device.settings.sync.myDevice.name)).count();
    }

    static ViewTagButton button(ActivityController<?> screen, Data device) {
        return find(screen.get().getWindow().getDecorView(), ViewTagButton.class, v -> v.tag.name.equals(device.settings.sync.myDevice.name));
    }

    static void answer(String text, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
        dialog.getButton(which).performClick();
        idleFor(10);
    }

    /** The device in hand turns sync on in settings and adds a device: returns the invitation code, back on its main screen. */
    String enableAndInvite(ActivityController<ActivityMain> main) throws Exception {
        Data d = Singleton.data;
        ActivityController<ActivitySetting> settings = openSettings(main);
        settings.get().findViewById(R.id.switchSync).performClick();
        await(() -> devices(d) == 1);
        settings.get().findViewById(R.id.butAddDevice).performClick();
        await(() -> dialogShows("other device: ") != null);
        String text = dialogShows("other device: ");
        back(settings, main);
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** The device in hand goes to the background; its replies on the way land first. */
    static void leave(ActivityController<ActivityMain> main) throws Exception {
        main.pause().stop();
        for (int i = 0; i < 10; i++) { Thread.sleep(30); idleFor(0); }
    }

    /** The other device comes back to its main screen. */
    static void swap(ActivityController<ActivityMain> from, Data to, ActivityController<ActivityMain> toMain) throws Exception {
        leave(from);
        Singleton.data = to;
        toMain.restart().resume();
    }

    /** A (a lunch) turns sync on and invites; B (a taxi ride) types syncwith CODE in its command line, then shows its main screen. */
    void twoDevices() throws Exception {
        seed(cash(10000) + t(2500, "Food", "lunch"));
        a = Singleton.data;
        mainA = startApp();
        String code = enableAndInvite(mainA);
        leave(mainA);
        Singleton.data = null;
        seed(cash(5000) + t(1000, "Taxi", "ride"));
        b = Singleton.data;
        mainB = startApp();
        ActivityController<ActivitySetting> settings = openSettings(mainB);
        back(type(settings, "syncwith " + code), settings);
        await(() -> devices(a) == 2);
        assertEquals(a.settings.sync.path, b.settings.sync.path);
        back(settings, mainB);
        idleFor(10000); // the main screen downloads every 10 s
        await(() -> from(b, a) == 1);
    }

    @Test
    public void twoDevicesSeeEachOthersTransactions() throws Exception {
        twoDevices();
        assertEquals(Files.readString(new File(folder(b), "version").toPath()), String.valueOf(b.settings.sync.storageState));
        mainB.get().findViewById(R.id.textViewTabExpenses).performClick();
        assertNotNull(shown(mainB, "−10"));
        button(mainB, a).performClick(); // A's transactions shown
        assertNotNull(shown(mainB, "−35"));
        assertEquals(5000, b.getAccount("Cash").sum); // the first sync leaves the sums as they were

        // at the folder's version B has, the server answers "no changes": nothing is merged anew
        Transaction lunch = b.transactions.stream().filter(t -> !t.deviceName.isEmpty()).findFirst().get();
        Date before = b.settings.sync.lastSyncTime;
        idleFor(10000);
        await(() -> b.settings.sync.lastSyncTime != before);
        assertTrue(b.transactions.contains(lunch));

        // A's new payment makes a new version: B merges A's transactions, the new one into the sums
        a.addTransactionSafe(new Transaction(t(3000, "Food", "dinner").trim().split("\t")));
        swap(mainB, a, mainA);
        await(() -> from(a, b) == 1);
        swap(mainA, b, mainB);
        idleFor(10000);
        await(() -> from(b, a) == 2);
        assertFalse(b.transactions.contains(lunch));
        assertEquals(2000, b.getAccount("Cash").sum);
        assertNotNull(shown(mainB, "−65"));
    }

    /** Another device's payment older than all of this one's is added without moving the sums: changed or gone, it still doesn't move them. */
    @Test
    public void anOlderPaymentOfAnotherDeviceNeverMovesTheSums() {
        seed(cash(10000) + t(1000, "Taxi", "ride"));
        Data d = Singleton.data;
        long sum = d.getAccount("Cash").sum;
        for (long lunch : new long[]{2500, 4000}) {
            Transaction t = new Transaction(t(lunch, "Food", "lunch").trim().split("\t"));
            t.date.incrementByDays(-10);
            t.deviceName = "Lyra";
            d.mergeSyncTransactions(new ArrayList<>(List.of(t)));
            assertEquals(sum, d.getAccount("Cash").sum);
        }
        d.mergeSyncTransactions(new ArrayList<>());
        assertEquals(sum, d.getAccount("Cash").sum);
        assertEquals(1, d.transactions.size());
    }

    static long from(String device) {
        return Singleton.data.transactions.stream().filter(t -> t.deviceName.equals(device)).count();
    }

    /** A device that has joined (as accepting a code leaves it) gets another's transactions once; a wrong code later, or joining another space at the same version, keeps that so. */
    @Test
    public void joiningBringsEachTransactionOnce() throws Exception {
        seed(cash(5000));
        ActivityMain c = startApp().get();
        Sync sync = Singleton.data.settings.sync;
        sync.path = call("monetal/enableSync.php", null);
        sync.myDevice.name = "Grus";
        String lunch = URLEncoder.encode(t(2500, "Food", "lunch"), "UTF-8");
        call("monetal/uploadSync.php", "path=" + sync.path + "&devicename=Lyra&data=" + lunch);
        sync.downloadTransactions(c);
        await(() -> from("Lyra") == 1 && !sync.firstSync);

        sync.acceptInvitation("NOSUCH");
        call("monetal/uploadSync.php", "path=" + sync.path + "&devicename=Lyra&data=" + lunch + lunch);
        sync.downloadTransactions(c);
        await(() -> from("Lyra") == 2);

        String other = call("monetal/enableSync.php", null);
        for (int i = 0; i < 2; i++) // at the version the old space has
            call("monetal/uploadSync.php", "path=" + other + "&devicename=Orion&data=" + lunch);
        sync.acceptInvitation(call("monetal/uploadInvitation.php", "path=" + other));
        sync.downloadTransactions(c);
        await(() -> from("Orion") == 1);
    }

    @Test
    public void devicesAreRenamedRemovedAndSyncTurnedOff() throws Exception {
        twoDevices();
        swap(mainB, a, mainA);
        await(() -> from(a, b) == 1);
        ActivityController<ActivitySetting> settings = openSettings(mainA);
        await(() -> button(settings, b) != null);
        View myDevice = settings.get().findViewById(R.id.etDeviceName);
        myDevice.performClick();
        answer(b.settings.sync.myDevice.name, DialogInterface.BUTTON_POSITIVE); // taken: the server refuses
        await(() -> "Please choose another device name.".equals(ShadowToast.getTextOfLatestToast()));
        myDevice.performClick();
        answer("my phone", DialogInterface.BUTTON_POSITIVE); // letters and digits only: not sent
        myDevice.performClick();
        answer("Phone1", DialogInterface.BUTTON_POSITIVE);
        await(() -> a.settings.sync.myDevice.name.equals("Phone1"));
        assertTrue(Files.readString(new File(folder(a), "Phone1.txt").toPath()).contains("lunch"));
        assertNotNull(shown(settings, "Phone1"));
        assertEquals(1, ShadowToast.shownToastCount());

        button(settings, b).performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        await(() -> devices(a) == 1);
        idleFor(5000); // the settings' refresh of the device list
        await(() -> button(settings, b) == null);
        back(settings, mainA);
        await(() -> from(a, b) == 0); // the next download drops the removed device's transactions

        ActivityController<ActivitySetting> settings2 = openSettings(mainA);
        settings2.get().findViewById(R.id.switchSync).performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.settings.sync.isEnabled());
        assertEquals(View.GONE, settings2.get().findViewById(R.id.syncContainer).getVisibility());
    }

    @Test
    public void refusalsAndFailuresAreReported() throws Exception {
        seed(cash(10000));
        mainA = startApp();
        ActivityController<ActivitySetting> settings = openSettings(mainA);
        ActivityController<?> commands = type(settings, "syncwith NOSUCH");
        await(() -> dialogShows("Wrong code.") != null);
        back(commands, settings);
        back(settings, mainA);
        String code = enableAndInvite(mainA);
        call("monetal/uploadSync.php", "path=" + Singleton.data.settings.sync.path + "&devicename=Lyra&data="); // another device joined meanwhile
        leave(mainA);

        Singleton.data = null;
        seed(cash(5000));
        b = Singleton.data;
        settings = openSettings(startApp());
        commands = type(settings, "syncwith " + code);
        await(() -> dialogShows("Too many devices") != null);
        back(commands, settings);

        stopWhenIdle(); // unreachable: joining fails silently, turning sync on says so
        back(type(settings, "syncwith " + code), settings);
        settings.get().findViewById(R.id.switchSync).performClick();
        await(() -> "Network error. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", b.settings.sync.path);
        assertFalse(b.guru.getSkill(SkillName.sync).learned);
        assertNull(dialogShows("To sync"));
        server = TrackerServer.start(dir, TrackerServer.port());
    }
}
