/*
 * Callback that Singleton.getInstance runs once data is available, after which it is dropped.
 */
package com.telvitix.monetal.models;

public interface SingletonListener {
    void onDataLoaded();
}
