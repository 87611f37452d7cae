/*
 * Sets up the base service to record the main logcat buffer with timestamps under the log type
 * mainlog.
 */
package com.renmera.logs;

import android.util.Log;

public class MainLog extends LogService {

    String tag = "-----com.renmera.log::MainLog";

    @Override
    public void onCreate() {

        Log.d(tag, "onCreate");

        m_strCommand = "logcat -v time";
        m_strLogType = "mainlog";

        super.onCreate();
    }
}
