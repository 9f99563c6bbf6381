/*
 * The earlier handler is read when this object is created, so it must be created before it is
 * installed as the default. When there was no earlier handler, the exception is only logged.
 */
package com.quanotec.driver;

import android.util.Log;

/**
 * Logs an exception that no code caught, with the thread it ended, then hands it on to the handler
 * that was installed before, so the process ends as it would without this one.
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("QuanoTec", "Uncaught exception in thread " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
