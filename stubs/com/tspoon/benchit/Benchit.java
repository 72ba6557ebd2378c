// Stand-in for benchit's Benchit: times named sections of code and logs how long they took.
package com.tspoon.benchit;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Benchit {
    private static final Map<String, Long> starts = new ConcurrentHashMap<>();
    private final String tag;
    private final long elapsedNanos;

    private Benchit(String tag, long elapsedNanos) {
        this.tag = tag;
        this.elapsedNanos = elapsedNanos;
    }

    public static void begin(String tag) {
        starts.put(tag, System.nanoTime());
    }

    public static Benchit end(String tag) {
        Long start = starts.remove(tag);
        return new Benchit(tag, start == null ? 0 : System.nanoTime() - start);
    }

    public void log() {
        Log.d("Benchit", tag + ": " + elapsedNanos / 1_000_000.0 + " ms");
    }
}
