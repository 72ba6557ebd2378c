/*
 * Keeps the app's single Data instance in static fields and manages it on disk. getInstance builds
 * the holder on first use, or whenever data is null. The constructor reads MonetalData.dat and
 * copies it to MonetalData_backup.dat after a good read. If the read fails, it falls back to the
 * backup, and if both fail it creates a new Data; either way it then calls checkBeforeStart. save
 * stops sync, records state, hands writing to DataSavingService or DataSavingWorker, refreshes the
 * account widgets and sets the password lock.
 */
package com.telvitix.monetal.models;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.DataSavingService;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.activityConfigureWidget.WidgetAccount;
import com.telvitix.monetal.activityMain.accounts.FragmentAccounts;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class Singleton {

    /**
     * Overwritten on every getInstance call. save uses this field, not its own parameter, for
     * WorkManager and widgets.
     */
    public static transient Context context;
    private static Singleton mInstance = null; // экземпляр класса (чтобы был единственный в программе)
    public static Data data; //собственно данные
    /**
     * One-shot callback run on the next getInstance and then cleared. If it throws, the clearing
     * is skipped and it runs again on the following call.
     */
    public static SingletonListener singletonListener;

    //***** функция, которую мы будем использовать вместо конструктора (он private)
    public static Singleton getInstance(Context myContext) {
        context = myContext;

        // Reloads when data has been nulled, even if the holder already exists.
        if(mInstance == null || data == null){
            mInstance = new Singleton(myContext);
        }
        if (singletonListener != null) try {
            singletonListener.onDataLoaded();
            singletonListener = null;
        } catch (Exception ignored) {}
        return mInstance;
    }

    //*** флаг показывает, загружен ли уже объект
    public static boolean isLoaded() {
        // Checks only the holder, not whether data is non-null.
        return mInstance != null;
    }

    // важно! конструктор private!
    private Singleton(Context mycontext) {
        Logger.info("---------------<<< LAUNCHING >>>-----------------");
        context = mycontext;
        loadData();

        // Reached when both the main file and the backup fail to load, for example on first
        // launch.
        if (data == null) {
            Logger.warning("Singleton - creating new Data()");
            data = new Data(context);
        }

        data.checkBeforeStart(mycontext);
    }

    //********************** функция загрузки сохранёных данных *********************
    //при неудаче пытаемся проверить резервную копию
    void loadData() {
        Logger.info("Singleton - trying to load data");
        try {
            readDataFromFile();
            // The backup is refreshed only after a successful read, so a corrupt main file never
            // overwrites it.
            makeBackup();
        } catch (Exception e) {
            Analytics.reportError("loadData", e);
            tryToRestoreFromBackup();
        }
    }

    void readDataFromFile() throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput("MonetalData.dat");
        ObjectInputStream ois = new ObjectInputStream(fis);
        data = (Data) ois.readObject();
        ois.close();
        fis.close();
    }

    void makeBackup() {
        try {
            // A data set with 5 or fewer transactions does not replace the backup. For example, a
            // file with 3 transactions leaves an older backup untouched.
            if (data.transactions.size() > 5) {
                FileInputStream file = context.openFileInput("MonetalData.dat");
                FileOutputStream fos = context.openFileOutput("MonetalData_backup.dat", Context.MODE_PRIVATE);

                byte[] buff = new byte[1024];
                int read = 0;

                // Copies the raw file bytes rather than reserializing data. The loop ends when
                // read returns -1 at end of file.
                while ((read = file.read(buff)) > 0) {
                    fos.write(buff, 0, read);
                }

                file.close();
                fos.close();
            }
        } catch (Exception e) {
            Analytics.reportError("saveDataCopy", e);
        }
    }

    void tryToRestoreFromBackup() {
        try {
            Logger.warning("Singleton - can't load an original file. Trying to load from backup file...");
            FileInputStream fis = context.openFileInput("MonetalData_backup.dat");
            ObjectInputStream ois = new ObjectInputStream(fis);
            data = (Data) ois.readObject();
            ois.close();
            fis.close();
            // Set only when the restore from backup succeeded.
            GV.dataLoadingError = true;
        } catch (Exception ee) {
            Logger.warning("Singleton - can't load from a backup file");
        }
    }

    // используем сервис для записи данных в фоновом режиме
    public void save(Context context) {
        // The sync timer is stopped even when nothing will be saved.
        if (data != null) data.settings.sync.stopSyncTimer();
        // Sample data and missing data are never written.
        if (GV.sampleDataLoaded || data == null) return;
        // The currency table is copied into data so that it is serialized along with it.
        data.currencyRates.currenciesToSave = CurrencyRates.currencies;

        Singleton.data.settings.timeInBackground = System.currentTimeMillis();
        if (FragmentAccounts.selectedWallet != null)
            Singleton.data.settings.currentWallet = FragmentAccounts.selectedWallet.name; //запоминаем текущий выбранный кошелёк

        try {
            // If starting the service throws, the same save is queued as a one-time
            // DataSavingWorker job.
            Intent intent = new Intent(context, DataSavingService.class); //создаём явное намерение
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent); //стартуем сервис
            }
        } catch (Exception e) {
            OneTimeWorkRequest saveRequest = new OneTimeWorkRequest.Builder(DataSavingWorker.class).build();
            WorkManager.getInstance(Singleton.context).enqueue(saveRequest);
        }

        //обновляем виджеты на рабочем столе
        ComponentName thisWidget = new ComponentName(Singleton.context, WidgetAccount.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(Singleton.context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            WidgetAccount.updateAppWidget(Singleton.context, appWidgetManager, appWidgetId);
        }

        if (!Singleton.data.settings.password.isEmpty())
            GV.passwordLock = true; // если есть защита паролем то блокируем приложение сразу же
    }

}
