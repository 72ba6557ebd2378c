/*
 * Keeps this device's sync settings and state, and runs its exchanges with the sync server as
 * AsyncTasks. An empty path means sync is off; enable or acceptInvitation obtain a path, after
 * which a CountDownTimer keeps starting TaskDownloadTransactions while uploads send the local sync
 * data. Uploads and downloads share storageState, the server's version counter, and firstSync,
 * which decides whether downloaded rows are added outright or merged. Background work writes
 * fields such as path, storageState and otherDevices, while the main-thread onPostExecute
 * callbacks apply results to Singleton.data and notify the static listeners. The tasks use the
 * Context in c, which is whatever the last Context-taking method stored.
 */
package com.telvitix.monetal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.telvitix.monetal.activityMain.accounts.FragmentAccountsListener;
import com.telvitix.monetal.activityMain.expenses.IncomesAndPaymentsListener;
import com.telvitix.monetal.activitySettings.SyncListener;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.models.SyncErrorType;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Instances are serialized with their settings; c and timer are transient, so a restored instance
 * has no running timer and no Context until a Context-taking method runs.
 */
public class Sync implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Sync counts as on whenever a non-empty server path is stored; disable clears it, and
     * TaskEnable or TaskAcceptInvitation set it.
     */
    public boolean isEnabled(){
        if(path != null && !path.equals(""))
            return true;
        else
            return false;
    }
    /**
     * True when sync is on but neither this device nor any known other device is visible, e.g.
     * path set, myDevice.visible false and every entry in otherDevices hidden.
     */
    public boolean isEnabledButNoVisibleDevices(){
        if(isEnabled() && !hasVisibleDevices())
            return true;
        else
            return false;
    }
    /**
     * Checks this device first, then otherDevices; a null or empty list leaves the answer to
     * myDevice alone.
     */
    boolean hasVisibleDevices(){
        if(myDevice.visible)
            return true;

        if(otherDevices != null)
            for(Device d: otherDevices)
                if(d.visible)
                    return true;
        return false;
    }
    /**
     * Entries for this device are added as empty strings rather than its name: one when it has no
     * name or sync is off, another when it is visible. So with sync off and this device visible,
     * the list starts with two empty entries. Other devices add their names in otherDevices order
     * when visible.
     */
    public ArrayList<String> getVisibleDevices(){
        ArrayList<String> visibleDevices = new ArrayList<>();
        if(myDevice.name.isEmpty() || path.equals(""))
            visibleDevices.add("");
        if(myDevice.visible)
            visibleDevices.add("");
        for(int i = 0; i < otherDevices.size(); i++)
            if(otherDevices.get(i).visible)
                visibleDevices.add(otherDevices.get(i).name);
        return visibleDevices;
    }

    /**
     * Shared by all instances and may be null, so each callback in the tasks checks before
     * calling; as static fields they are never serialized with an instance.
     */
    public static transient FragmentAccountsListener fragmentAccountsListener;
    public static transient IncomesAndPaymentsListener incomesAndPaymentsListener;
    public static transient SyncListener syncListener;
    /**
     * Read by the tasks for Singleton access, strings and messages. Each Context-taking method
     * overwrites it, while changeDeviceNameTo and acceptInvitation rely on an earlier call having
     * set it.
     */
    public transient Context c;
    /**
     * A new instance is disabled, with an unnamed visible device; uploadHash -1 marks nothing
     * uploaded yet, and firstSync makes the first successful download add rows without merging.
     */
    public Sync(){
        startDate = new DateTime();
        path = "";
        myDevice = new Device("", true);
        firstSync = true;
        uploadHash = -1;
    }
    /**
     * Picks one of 28 fixed names with a fresh Random. Names can repeat, so a caller that needs a
     * unique name must check it against known devices, as TaskAcceptInvitation does.
     */
    private String getRandomName(){
        String[] POSSIBLE_NAMES =
                {   "Andromeda",
                    "Gemini",
                    "Libra",
                    "Aquarius",
                    "Auriga",
                    "Bootes",
                    "Corvus",
                    "Hercules",
                    "Draco",
                    "Grus",
                    "Serpens",
                    "Cetus",
                    "Volans",
                    "Lyra",
                    "Aries",
                    "Aquila",
                    "Orion",
                    "Pegasus",
                    "Perseus",
                    "Lynx",
                    "Corona",
                    "Scorpius",
                    "Mensa",
                    "Taurus",
                    "Phoenix",
                    "Hydrus",
                    "Crux",
                    "Lacerta"};

        return POSSIBLE_NAMES[new Random().nextInt(POSSIBLE_NAMES.length)];
    }

    /**
     * Reset when TaskEnable obtains a path.
     */
    public DateTime startDate = new DateTime();
    /**
     * Updated when an upload advances storageState or a download reports a version or no changes.
     */
    public Date lastSyncTime = new Date();
    /**
     * Server storage version last seen; -1 means none. enable, disable and an accepted invitation
     * reset it, so the next download sends -1.
     */
    public int storageState = -1;
    /**
     * Server sync folder identifier; empty means disabled. The tasks read and write it from
     * background threads.
     */
    public String path;
    public Device myDevice; //the parameters of this device: name and visibility.
    public ArrayList<Device> otherDevices = new ArrayList<>(); //other devices data which is overwritten each time TaskDownloadTransactions is finished
    /**
     * Stays true until a download with changes succeeds; while true, downloaded rows are appended
     * without merging.
     */
    public boolean firstSync;
    /**
     * Any running timer is cancelled first so two timers never tick together. 100000000 ms is
     * about 27.8 hours; after that onFinish does nothing and the periodic download stops. Ticks
     * come every 5 s in debug mode and every 10 s otherwise.
     */
    public void startTimerRefresh(Context c){
        stopSyncTimer();
        this.c = c;
        int refreshTime = 0;
        if(GV.debugMode)
            refreshTime = 5000;
        else
            refreshTime = 10000;
        timer = new CountDownTimer(100000000, refreshTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                // c is read at tick time, so a later call that replaces c changes the Context used
                // by the following downloads; while path is empty the call does nothing.
                downloadTransactions(Sync.this.c);
            }
            @Override
            public void onFinish() {}
        };
        timer.start();
    }
    /**
     * timer is null on a fresh or deserialized instance, hence the check.
     */
    public void stopSyncTimer(){
        if(timer != null)
            timer.cancel();
    }
    /**
     * Gives the device a random name if it has none and makes it visible before TaskEnable runs.
     * The resets after execute still land before TaskEnable's onPostExecute, which runs later on
     * the main thread, so its follow-up upload sees uploadHash -1 and sends the data.
     */
    public void enable(Context c){
        this.c = c;
        if(myDevice.name.isEmpty())
            myDevice.name = getRandomName();
        myDevice.visible = true;
        new TaskEnable().execute();
        storageState = -1;
        firstSync = true;
        uploadHash = -1;
    }
    public void refreshDeviceInfo(){
        new TaskRefreshInfo().execute();
    }
    /**
     * Clearing path first turns uploads and downloads into no-ops. Then the timer stops and synced
     * rows are removed through deleteSyncTransactionsNoEffectToAccounts. firstSync is left as is;
     * enable and acceptInvitation set it again.
     */
    public void disable(){
        path = "";
        stopSyncTimer();
        Singleton.data.deleteSyncTransactionsNoEffectToAccounts();
        Singleton.data.settings.sync.otherDevices.clear();
        storageState = -1;
        uploadHash = -1;
    }
    /**
     * hashCode of the last sync data string uploaded successfully. An upload is skipped when the
     * current data has the same hash, so any other value forces the next upload; two different
     * strings with equal hashes would also be skipped.
     */
    int uploadHash;
    /**
     * Does nothing, and leaves c unchanged, while sync is off.
     */
    public void uploadTransactions(Context c){
        if(!path.equals("")) {
            this.c = c;
            new TaskUploadTransactions().execute();
        }
    }
    /**
     * Runs even when path is empty; the server's reply decides the outcome.
     */
    public void invite(Context c){
        this.c = c;
        new TaskUploadInvitation().execute();
    }
    /**
     * c is stored even when the download is skipped.
     */
    public void downloadTransactions(Context c){
        this.c = c;
        if(!path.equals(""))
            new TaskDownloadTransactions().execute();
    }
    /**
     * Uses the stored c; the name changes locally only after the server confirms.
     */
    public void changeDeviceNameTo(String newName){
        new TaskChangeDeviceName(newName).execute();
    }
    /**
     * No local list changes here; the removed device's rows disappear at the next download whose
     * device list lacks it.
     */
    public void deleteDeviceFromServer(String devicename){
        new TaskDeleteDeviceFromServer(devicename).execute();
    }
    transient CountDownTimer timer;

    /**
     * Returns 1 when the data is unchanged since the last successful upload, 0 after a completed
     * POST, and -1 on any exception. dataToUpload is kept so onPostExecute can record its hash.
     */
    class TaskUploadTransactions extends AsyncTask<Void, Void, Integer>{
        String dataToUpload;
        @Override protected Integer doInBackground(Void... params){
            try {
                Singleton.getInstance(c);
                Logger.info("Sync: TaskUploadTransactions. Started");
                dataToUpload = Singleton.data.getSyncData();
                if(dataToUpload.hashCode() == uploadHash){
                    return 1;
                }
                // Only the data is URL-encoded; path and device name are sent as they are.
                String postData = "path=" + path + "&devicename=" + myDevice.name + "&data=" + URLEncoder.encode(dataToUpload, "UTF-8");
                URL url = new URL(ServerAPI.uploadSync);
                HttpURLConnection httpURLConnection = GV.getConnection(url);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter os = new OutputStreamWriter(httpURLConnection.getOutputStream());
                os.write(postData);
                os.flush();
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    int nextStorageState = Integer.parseInt(line);
                    if(nextStorageState == storageState+1){
                        Logger.info("Sync - TaskUploadTransactions(), StorageState: " + line);
                        storageState++;
                        lastSyncTime = new Date();
                    }
                }
                httpURLConnection.disconnect();
                return 0;
            }catch(Exception e){
                Logger.warning("Sync: TaskUploadTransactions. Fail");
                e.printStackTrace();
                return -1;
            }
        }
        @Override protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // The hash is recorded only on success, so a failed upload is retried with the
                // same data next time.
                if (result == 0) {
                    Logger.info("Sync: TaskUploadTransactions. Uploaded.");
                    uploadHash = dataToUpload.hashCode();
                }
                if (result == 1) {
                    Logger.info("Sync: TaskUploadTransactions. Not needed.");
                }
                if (result == -1) {
                    Logger.info("Sync: TaskUploadTransactions. Fail.");
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Succeeds only when the first reply line is deleted. An empty reply makes readLine return
     * null, the equals call throws, and the task reports failure.
     */
    class TaskDeleteDeviceFromServer extends AsyncTask<Void, Void, Boolean>{
        Boolean success; String deviceName;
        public TaskDeleteDeviceFromServer(String deviceName){this.deviceName = deviceName;}
        @Override protected Boolean doInBackground(Void... params){
            try {
                success = false;
                Logger.info("Sync - TaskDeleteDeviceFromServer() started");
                URL url = new URL(ServerAPI.deleteSyncFile(deviceName, path));
                HttpURLConnection httpURLConnection = GV.getConnection(url);
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String res = br.readLine();
                if(res.equals("deleted"))
                    success = true;
                httpURLConnection.disconnect();
                return success;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                Logger.info("Sync - TaskDeleteDeviceFromServer success");
            }
            else{
                Logger.warning("Sync - TaskDeleteDeviceFromServer fail");
            }
        }
    }

    /**
     * Posts the old and new names together with the full sync data; it succeeds only when the
     * first reply line is success.
     */
    class TaskChangeDeviceName extends AsyncTask<Void, Void, Boolean>{
        Boolean success; String newName;
        public TaskChangeDeviceName(String newName){this.newName = newName;}
        @Override protected Boolean doInBackground(Void... params){
            try {
                success = false;
                Singleton.getInstance(c);
                Logger.info("Sync - TaskChangeDeviceName() started");
                String postData = "path=" + path + "&oldName=" + myDevice.name + "&newName=" + newName + "&data=" + URLEncoder.encode(Singleton.data.getSyncData(), "UTF-8");
                URL url = new URL(ServerAPI.renameSyncDevice);
                HttpURLConnection httpURLConnection = GV.getConnection(url);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter os = new OutputStreamWriter(httpURLConnection.getOutputStream());
                os.write(postData);
                os.flush();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line = br.readLine();
                if(line.equals("success"))
                    success = true;
                httpURLConnection.disconnect();
                return success;
            } catch (Exception e) {
                Logger.warning("Sync - TaskChangeDeviceName() fail");
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                Logger.warning("Sync - TaskChangeDeviceName() success");
                // The name changes on the main thread after confirmation, so uploads and downloads
                // started before this keep using the old name.
                myDevice.name = newName;
                if(syncListener != null)
                    syncListener.onRenamed(true);
            }
            else{
                if(syncListener != null)
                    syncListener.onRenamed(false);
            }
        }
    }
    /**
     * Posts the path and reads back one line: either an invitation code or tooManyDevices.
     * Afterwards only success is handled, by showing the code in a warning built from
     * R.string.syncwith; a failure shows nothing.
     */
    class TaskUploadInvitation extends AsyncTask<Void, Void, Boolean>{
        Boolean tooManyDevices; String code;
        @Override protected Boolean doInBackground(Void... params){
            try {
                tooManyDevices = false;
                Logger.info("Sync - TaskUploadInvitation started");
                String postData = "path=" + path;
                URL url = new URL(ServerAPI.uploadInvitation);
                HttpURLConnection httpURLConnection = GV.getConnection(url);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter os = new OutputStreamWriter(httpURLConnection.getOutputStream());
                os.write(postData);
                os.flush();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line = br.readLine();
                code = line;
                if(line.equals("tooManyDevices")){
                    tooManyDevices = true;
                    return false;
                }
                Logger.info("Sync - TaskUploadInvitation, code: " + line);
                httpURLConnection.disconnect();
                return true;
            } catch (Exception e) {
                Logger.warning("Sync - TaskUploadInvitation fail");
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            if(result){
                String sinchMessage = String.format(c.getString(R.string.syncwith), code);
                GV.showWarningMessage(c, sinchMessage);
                Logger.info("Sync - TaskUploadInvitation success");
            }
        }
    }

    /**
     * An empty otherDevices makes every name new; this device's own name is not considered.
     */
    Boolean isNewDevice(String devicename){
        for(int i = 0; i < otherDevices.size(); i++){
            if(otherDevices.get(i).name.equals(devicename))
                return false;
        }
        return true;
    }
    /**
     * Unknown names yield false, so a device first seen in a refreshed list starts hidden, while
     * known devices keep their visibility.
     */
    Boolean isVisible(String devicename){
        for(int i = 0; i < otherDevices.size(); i++){
            if(otherDevices.get(i).name.equals(devicename) && otherDevices.get(i).visible)
                return true;
        }
        return false;
    }
    /**
     * Fields filled in doInBackground are read in onPostExecute; each run starts them fresh.
     */
    class TaskDownloadTransactions extends AsyncTask<Void, Void, Boolean>{
        ArrayList<String> devices;
        ArrayList<Transaction> transactionsToMerge;
        Boolean success;
        Boolean noChanges = false;
        @Override protected Boolean doInBackground(Void... params){
            try {
                noChanges = false;
                devices = new ArrayList<>();
                transactionsToMerge = new ArrayList<>();
                success = false;
                Logger.info("Sync: TaskDownloadTransactions started");
                // Sends the current storageState, which is -1 after any reset.
                URL getTransactionsUrl = new URL(ServerAPI.getSyncTransactions(path, myDevice.name, storageState));
                HttpURLConnection httpURLConnection = GV.getConnection(getTransactionsUrl);
                httpURLConnection.setRequestMethod("GET");
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                httpURLConnection.disconnect();
                String mainResponse = sb.toString();
                // The body is rebuilt with newlines and split again, so each server line is one
                // record; lines of two characters or fewer are skipped.
                String[] responseLines = mainResponse.split("\n");
                // A D line sets the device for the T lines that follow it; T lines before any D
                // line get unknown.
                String devName = "unknown";
                for (String str : responseLines) {
                    if(str.length() > 2){
                        // T fields in order: date, income, sum, type, currency, tag, description,
                        // forgiven flag, target income, rate. A T line with fewer than 11 fields
                        // throws and the whole download fails, though an earlier v line may
                        // already have changed storageState.
                        String[] splitted = str.split("\t");
                            if(splitted[0].equals("T") ) {
                                Transaction transaction = new Transaction();
                                transaction.date = new DateTime(splitted[1]);
                                transaction.income = splitted[2];
                                transaction.sum = Long.valueOf(splitted[3]);
                                transaction.toIncome = splitted[9];
                                // A decimal comma is accepted: 1,25 becomes 1.25.
                                transaction.rate = Double.valueOf(splitted[10].replace(',', '.'));
                                transaction.forgivenDebt = splitted[8].equals("true");
                                // Any type other than payment counts as income.
                                if (splitted[4].equals("payment"))
                                    transaction.type = TransactionType.payment;
                                else
                                    transaction.type = TransactionType.income;
                                transaction.currency = splitted[5];
                                transaction.tagName = splitted[6];
                                transaction.description = splitted[7];
                                transaction.fromExport = false;
                                transaction.deviceName = devName;
                                transactionsToMerge.add(transaction);
                            }
                            else if(splitted[0].equals("D")){
                                devName = splitted[1];
                                devices.add(devName);
                            }
                            // v carries the server's new storage version. The no changes line has
                            // no tab, so the whole line is splitted[0].
                            if(splitted[0].equals("v")){
                                storageState = Integer.valueOf(splitted[1]);
                                lastSyncTime = new Date();
                            }
                            if(splitted[0].equals("no changes")){
                                noChanges = true;
                                lastSyncTime = new Date();
                            }
                    }
                }
                success = true;
                return true;
            } catch (Exception e) {
                Logger.error("Sync: TaskDownloadTransactions fail");
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Local data changes only when parsing succeeded and the server did not report no
            // changes, so firstSync stays true through such replies.
            if(success && !noChanges){
                //Delete transactions from those devices which were deleted from the web space:
                for (int i = 0; i < otherDevices.size(); i++) {
                    // Removes rows of devices known before but absent now. If the reply lists no
                    // devices, every known device's rows are removed, while otherDevices itself is
                    // kept below.
                    if (!devices.contains(otherDevices.get(i).name)) {
                        Singleton.getInstance(c);
                        Singleton.data.deleteSyncTransactionsNoEffectToAccounts(otherDevices.get(i).name);
                    }
                }
                //Add transactions of new devices (except this one)
                for(int i = 0; i < devices.size(); i++) {
                    // isNewDevice checks against the old otherDevices list, so this step must also
                    // come before the replacement. A first sync adds every device's rows below.
                    if(!firstSync && isNewDevice(devices.get(i)) ) {
                        // Rows of a device not seen before are appended directly.
                        ArrayList<Transaction> toAdd = new ArrayList<>();
                        for (int j = 0; j < transactionsToMerge.size(); j++)
                            if (transactionsToMerge.get(j).deviceName.equals(devices.get(i)))
                                toAdd.add(transactionsToMerge.get(j));
                        Singleton.getInstance(c);
                        Singleton.data.transactions.addAll(toAdd);
                   }
                }

                Singleton.getInstance(c);
                // On the first sync all parsed rows are appended without merging. Later syncs pass
                // the whole parsed set, including rows just added for new devices, to
                // mergeSyncTransactions.
                if(firstSync) {
                    Singleton.data.transactions.addAll(transactionsToMerge);
                    Logger.info("Sync: TaskDownloadTransactions - new transactions: " + transactionsToMerge.size() + ". First sync");
                }
                else {
                    Singleton.data.mergeSyncTransactions(transactionsToMerge);
                    Logger.info("Sync: TaskDownloadTransactions - new transactions " + transactionsToMerge.size());
                }
                // The device list is replaced only when the reply named devices, with visibility
                // carried over by name. Unlike TaskRefreshInfo, this device's own name is not
                // filtered out.
                if(devices.size() > 0) {
                    ArrayList<Device> d = new ArrayList<>();
                    for(int i = 0; i < devices.size(); i++)
                        d.add(new Device(devices.get(i), isVisible(devices.get(i))));
                    otherDevices = d;
                }
                if(fragmentAccountsListener != null)
                    fragmentAccountsListener.onSyncRefreshed();
                if(incomesAndPaymentsListener != null)
                    incomesAndPaymentsListener.deviceVisibilityChanged();
                // Cleared only here, after a successful download with changes.
                firstSync = false;
            }
            else{
                Logger.info("Sync: TaskDownloadTransactions - no changes");
            }
            // Called on every outcome, including failures and no changes.
            if(syncListener != null)
                syncListener.onSyncRefresh();
        }
    }
    /**
     * Fails at once without a connection. Otherwise the whole reply body, with line breaks
     * dropped, becomes the new path.
     */
    class TaskEnable extends AsyncTask<Void, Void, Boolean>{
        Boolean success;
        @Override protected Boolean doInBackground(Void... params){
            try {
                success = false;
                if (!GV.isOnline(c))
                    return success;
                Logger.warning("Sync: Start enabling...");
                URL url = new URL(ServerAPI.enableSync);
                HttpURLConnection conn = GV.getConnection(url);
                conn.setRequestMethod("GET");
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                String output;
                while ((output = br.readLine()) != null)
                    sb.append(output);
                Logger.info("Sync - TaskEnable(), path: " + sb);
                path = sb.toString();
                startDate = new DateTime();
                br.close();
                conn.disconnect();
                return success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // On success the refresh timer starts and the local data is uploaded once; any
                // exception in these steps is swallowed.
                if (result) {
                    startTimerRefresh(c);
                    if(syncListener != null)
                        syncListener.onSyncEnabled(true);
                    Singleton.getInstance(c);
                    Singleton.data.guru.markSkillLearned(SkillName.sync, c);
                    uploadTransactions(c);
                    Logger.info("Sync: Enabled succesfully");
                } else {
                    if(syncListener != null)
                        syncListener.onSyncEnabled(false);
                    Toast.makeText(c, R.string.networkError, Toast.LENGTH_SHORT).show();
                    Logger.warning("Sync: Enable failed");
                }
            }catch(Exception e){}
        }
    }
    /**
     * Reads one tab-separated line of device names for the path and rebuilds otherDevices. It
     * keeps allowed names other than this device's and carries visibility over. The list is
     * replaced on the background thread.
     */
    class TaskRefreshInfo extends AsyncTask<Void, Void, Boolean>{
        Boolean success;
        @Override protected Boolean doInBackground(Void... params){
            try {
                success = false;
                Logger.info("Sync - TaskRefreshInfo() started");
                URL url = new URL(ServerAPI.getSyncDevicesFromPath(path));
                HttpURLConnection httpURLConnection = GV.getConnection(url);
                httpURLConnection.setRequestMethod("GET");
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line = br.readLine();
                String[] spl = line.split("\t");
                httpURLConnection.disconnect();
                ArrayList<Device> devices = new ArrayList<>();
                for(String s: spl){
                    if(Device.isAllowedName(s) && !myDevice.name.equals(s))
                        devices.add(new Device(s, isVisible(s)));
                }
                otherDevices = devices;
                success = true;
                return success;
            } catch (Exception e) {
                Logger.warning("Sync - TaskRefreshInfo() fail");
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            try {
                super.onPostExecute(result);
                if(result && syncListener != null)
                    syncListener.onSyncRefresh();
                Logger.info("Sync - TaskRefreshInfo() success");
            }catch(Exception e){}
        }
    }
    /**
     * Resolves an invitation code to a sync path, resets sync state for that path and picks a
     * device name not yet used there.
     */
    class TaskAcceptInvitation extends AsyncTask<Void, Void, Boolean>{
        SyncErrorType syncError = SyncErrorType.noError;
        String newPath;
        String code;

        TaskAcceptInvitation(String code){
            this.code = code;
        }
        @Override protected Boolean doInBackground(Void... params){
            try {
                Logger.warning("Sync: TaskAcceptInvitation started...");
                URL url = new URL(ServerAPI.getSyncFolderFromCode(code));
                HttpURLConnection conn = GV.getConnection(url);
                conn.setRequestMethod("GET");
                BufferedReader br1 = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                newPath = br1.readLine();
                conn.disconnect();
                // tooManyDevices and notFound are reply values, not paths; they map to errors that
                // onPostExecute shows. A code for the current path fails with noError, so no
                // message appears.
                if(newPath.equals("tooManyDevices")){
                    syncError = SyncErrorType.tooManyDevices;
                    return false;
                }
                if(newPath.equals("notFound")){
                    syncError = SyncErrorType.wrongCode;
                    return false;
                }
                if (path.equals(newPath))
                    return false; //This one is already synced with this device

                //Success, invitation code is correct. Set before any download can see the new
                //path: downloads run after this task on the same serial executor.
                firstSync = true;
                // Makes the next download send -1 for the new path.
                storageState = -1;
                path = newPath;
                URL getDevicesUrl = new URL(ServerAPI.getSyncDevicesFromPath(path));
                HttpURLConnection getDevicesConn = GV.getConnection(getDevicesUrl);
                getDevicesConn.setRequestMethod("GET");
                BufferedReader br2 = new BufferedReader(new InputStreamReader(getDevicesConn.getInputStream()));
                String deviceList = br2.readLine();
                String[] deviceArray = deviceList.split("\t");
                getDevicesConn.disconnect();
                // The loop ends only when a drawn name matches no entry in deviceArray.
                while(true){
                    myDevice.name = getRandomName();
                    boolean userNameOK = true;
                    for(int i = 0; i < deviceArray.length; i++){
                        if(myDevice.name.equals(deviceArray[i])){
                            userNameOK = false;
                        }
                    }
                    if(userNameOK)
                        break;
                }
                Logger.warning("Syncpath: " + newPath);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                if(syncListener != null)
                    syncListener.onInvitationAccepted();
                Singleton.getInstance(c);
                Singleton.data.guru.markSkillLearned(SkillName.sync, c);
                uploadHash = new Random().nextInt(); //Force uploading transactions to new address
                // This upload runs after the current task on the serial executor and posts under
                // the new path and name.
                new TaskUploadTransactions().execute();
                Logger.warning("Sync: invitation accepted");
            }
            else{
                // A code for the current path leaves syncError at noError, so neither message
                // shows.
                if(syncError == SyncErrorType.tooManyDevices){
                    String warning = c.getString(R.string.syncErrorTooManyDevices);
                    GV.showWarningMessage(c, warning);
                }
                if(syncError == SyncErrorType.wrongCode){
                    String warning = c.getString(R.string.syncErrorWrongCode);
                    GV.showWarningMessage(c, warning);
                }
            }
        }
    }
    /**
     * Uses the c stored by an earlier call; onPostExecute needs it for messages and Singleton.
     */
    public void acceptInvitation(String code){new TaskAcceptInvitation(code).execute();}





    /**
     * Checks known other devices first, then this device; names must match exactly.
     */
    boolean hasDeviceWithName(String name) {
        for (int i = 0; i < otherDevices.size(); i++)
            if (otherDevices.get(i).name.equals(name))
                return true;
        if(myDevice.name.equals(name))
            return true;
        return false;
    }
}
