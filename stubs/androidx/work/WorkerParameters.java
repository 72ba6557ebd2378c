// Stand-in for androidx.work's WorkerParameters: carries nothing the project reads.
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {
    }
}
