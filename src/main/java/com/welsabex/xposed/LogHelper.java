package com.welsabex.xposed;

import android.util.Log;

public class LogHelper {

    /**
     * Logs the message under the tag, with the throwable's stack trace when one is given.
     */
    public static void log(String tag, String msg, Throwable e) {
        // Always info level; a null throwable adds no stack trace.
        Log.i(tag, msg, e);
    }
}
