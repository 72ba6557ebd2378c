// Stand-in for androidx.work's OneTimeWorkRequest: names the Worker class to run once.
package androidx.work;

/**
 * Holds only the worker class, without the id androidx's request has.
 */
public class OneTimeWorkRequest {

    final Class<? extends Worker> workerClass;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass) {
        this.workerClass = workerClass;
    }

    public static class Builder {

        private final Class<? extends Worker> workerClass;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
