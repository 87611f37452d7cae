/*
 * Sets up the base service to record the radio logcat buffer with timestamps under the log type
 * radiolog.
 */
package com.renmera.logs;

import android.util.Log;

public class RadioLog extends LogService {

    String tag = "-----com.renmera.log::RadioLog";

    @Override
    public void onCreate() {

        Log.d(tag, "onCreate");

        m_strCommand = "logcat -v time -b radio";
        m_strLogType = "radiolog";

        super.onCreate();
    }
}
