// Stand-in for androidx.work's WorkManager: runs each enqueued request in-process on a background thread.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final Executor executor = Executors.newSingleThreadExecutor();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) instance = new WorkManager(context.getApplicationContext());
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        // Queued work lives only in memory and dies with the process; the library persists it
        // across restarts.
        executor.execute(() -> {
            try {
                request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters()).doWork();
            } catch (Exception e) {
                Log.e("WorkManager", "Work " + request.workerClass.getName() + " failed", e);
            }
        });
    }
}
