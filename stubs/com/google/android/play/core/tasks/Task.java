// Stand-in for Play Core's Task: an already finished task that failed, as no Play services are here.
package com.google.android.play.core.tasks;

public class Task<T> {
    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        throw new IllegalStateException("Play services are not available");
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
