package com.dralatec.traceback.reflect;

import android.util.Log;

public final class ErrorLogger {

    private ErrorLogger() {
    }

    /**
     * Writes the error to the Android log under the given tag.
     */
    public static void log(String tag, String message, Throwable error, boolean fatal) {
        Log.e(tag, message, error);
    }
}
