// Stand-in for androidx.work's Worker: the work that WorkManager runs on its background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {

    public Worker(Context context, WorkerParameters workerParams) {
    }

    public abstract Result doWork();

    public static final class Result {

        private Result() {
        }

        public static Result success() {
            return new Result();
        }
    }
}
