/*
 * A WorkManager job that serializes the shared Singleton.data into the private file
 * MonetalData.dat, the same file Singleton reads at startup. When a Dropbox credential is set, it
 * also writes that credential to a separate file, dbxFile. Singleton.save queues this job when
 * starting the saving service throws.
 */
package com.telvitix.monetal.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dropbox.core.oauth.DbxCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class DataSavingWorker extends Worker {

    Context context;

    public DataSavingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Any failure while saving is swallowed and the job still reports success, so WorkManager
        // never retries it.
        try {
            saveDataToFile();
        } catch (Exception ignored) {
        }
        return Result.success();
    }

    private void saveDataToFile() throws IOException {
        Logger.debug("Singleton - Saving...");

        FileOutputStream fos;
        ObjectOutputStream oos;
        // Nothing is written when no data is loaded. The file is opened only after this check, so
        // an existing file isn't truncated.
        if (Singleton.data == null) return;

        fos = context.openFileOutput("MonetalData.dat", Context.MODE_PRIVATE);
        oos = new ObjectOutputStream(fos);
        oos.writeObject(Singleton.data);
        oos.flush();
        oos.close();
        fos.close();

        if (Singleton.data.settings.dbxCredential != null) {
            File destinationFileCredential = new File(context.getFilesDir(), "dbxFile");
            DbxCredential.Writer.writeToFile(Singleton.data.settings.dbxCredential, destinationFileCredential);
        }

        Logger.debug("Singleton - Saving end.");
    }

}
