/*
 * Runs one logcat capture per started service and writes rotating text files named from an
 * optional prefix, the log type, the creation minute and a counter. A subclass sets the command
 * and log type in onCreate. onStartCommand then parses the ExtraData extra, builds the command,
 * broadcasts the storage directory and hands the command off. On 5.0 and above the command goes
 * out by broadcast and a kill broadcast ends it; below 5.0 it runs as a child process that
 * onDestroy destroys.
 */
package com.renmera.logs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogService extends Service {

    /**
     * Static, so MainLog and RadioLog share one counter that keeps rising across starts in the
     * process; each start uses the current value in its file name, then increments it.
     */
    private static int fileno = 0;
    int ANDROID_5_0 = Build.VERSION_CODES.LOLLIPOP;
    String tag = "-----com.renmera.log::LogService";
    String sierraCmdTag = "android.intent.action.EXE_SHELL_SIERRA_COMMAND";
    String sierraPsKillTag = "android.intent.action.EXE_SHELL_SIERRA_PS_KILL";
    String storagePathTag = "android.intent.action.SIERRA_STORAGE_FILE_PATH";
    Context m_context = this;

    Process m_process = null;
    String m_strDate = "";
    String m_strLogType = "";
    String m_strCommand = "";
    public int filefragment = 0;

    //---------------------------------------------------------------------------------------------
    // initial
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {

        Log.d(tag, "onCreate");

        // time format
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        Date curDate = new Date(); // get current time
        // Stamped once per service instance, so repeated starts of the same instance reuse this
        // minute and only the counter tells their files apart.
        m_strDate = formatter.format(curDate);
    }

    //---------------------------------------------------------------------------------------------
    // launch log process
    //---------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(tag, "onStartCommand with flags :" + flags + " startId:" + startId);

        String strExtra = "";
        String strFileSizeSend = "";
        String strFilePrefix = "";
        // a sticky restart by the system gives no intent
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            strExtra = extras.getString("ExtraData");
        }
        Log.d(tag, "m_strLogType :" + m_strLogType + " m_strExtra :" + strExtra);
        // keep trailing empty parts so an empty file size still yields all fields
        String[] strExtraData = strExtra.split("::", -1);
        String strPath;
        // Fields are prefix, an optional SDCard marker, then size: "abc::SDCard::5" gives prefix
        // "abc-", path /sdcard and size "5", while "::3" gives no prefix, the app files directory
        // and size "3". A prefix containing "::" would shift the fields.
        if(strExtraData[0].length()!=0) {
            strFilePrefix = strExtraData[0] + "-";
        }
        if (strExtra.contains("::")) {
            // write path choice
            if (strExtraData[1].equals("SDCard")) {
                strPath = "/sdcard";
                strFileSizeSend = strExtraData[2];
            } else {
                strPath = m_context.getFilesDir().getAbsolutePath();
                strFileSizeSend = strExtraData[1];
            }
        } else {
            // internal path
            strPath = m_context.getFilesDir().getAbsolutePath();
        }
        Log.d(tag, "m_strPath : " + strPath + " m_strFilePrefix :" + strFilePrefix);

        // An empty or non-numeric size parses as 0, and anything outside 1..10 becomes 10, so ""
        // and "15" both end as 10.
        try {
            filefragment = Integer.parseInt(strFileSizeSend);
        } catch (NumberFormatException e) {
            filefragment = 0;
        }
        if (filefragment <= 0 || filefragment > 10 )
            filefragment = 10;


        // logcat's -r takes kilobytes, so a size of 5 becomes -r 5120 and files rotate at about 5
        // MB.
        filefragment = filefragment * 1024;

        String strCommand;
        // On 5.0 and above the file always goes to /data/backup/ whatever the SDCard choice, and
        // it is single-quoted for the shell that receives it; below 5.0 the chosen path is used as
        // is.
        if (Build.VERSION.SDK_INT >= ANDROID_5_0) {
            // Android 5.0 or above
            strCommand = m_strCommand + (" -r " + filefragment + " -f " + shellQuote("/data/backup/" + strFilePrefix + m_strLogType + "-" + m_strDate + "_log-File_"+Integer.toString(fileno)+".txt"));
        } else {
            // below Android 5.0
            strCommand = m_strCommand + (" -r " + filefragment + " -f " + strPath + "/" + strFilePrefix + m_strLogType + "-" + m_strDate + "_log-File_"+Integer.toString(fileno)+".txt");
        }
        fileno++;



        String storagePath;
        if (Build.VERSION.SDK_INT >= ANDROID_5_0) {
            // Android 5.0 or above
            storagePath = "/data/backup/";
        } else {
            // below Android 5.0
            storagePath = strPath;
        }

        // send broadcast to storage file path
        Intent path_intent = new Intent(storagePathTag);
        path_intent.putExtra("sierra_file_path",storagePath);
        m_context.sendBroadcast(path_intent);

        // execution command
        doExec(strCommand);

        // A sticky restart brings a null intent, which gives no prefix, the internal directory and
        // the 10 MB default.
        return START_STICKY;
    }

    //---------------------------------------------------------------------------------------------
    // execution command
    //---------------------------------------------------------------------------------------------
    public void doExec(String command) {
        // On 5.0 and above the command line is only broadcast and no handle is kept. Below 5.0 the
        // process starts here and is kept in m_process so that onDestroy can destroy it; exec
        // failures are only logged.
        Log.d(tag, "execute command: " + command);

        if (Build.VERSION.SDK_INT >= ANDROID_5_0) {
            // Android 5.0 or above
            Intent shell_intent = new Intent(sierraCmdTag);
            shell_intent.putExtra("sierra_command", command);
            m_context.sendBroadcast(shell_intent);
        } else {
            // below Android 5.0
            try {
                m_process = Runtime.getRuntime().exec(command);
            } catch (Exception e) {
                Log.e(tag, e.toString());
                e.printStackTrace();
            }
        }
    }

    private static String shellQuote(String s) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b' and the shell sees one word.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    //---------------------------------------------------------------------------------------------
    // stop log process
    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");

        if (Build.VERSION.SDK_INT >= ANDROID_5_0) {
            Log.d(tag, "send broadcast to kill process");

            Intent sh_intent = new Intent(sierraPsKillTag);
            m_context.sendBroadcast(sh_intent);
        }

        // m_process is only set below 5.0, so on newer versions this branch never runs.
        if (m_process != null) {
            Log.d(tag, "kill the process");

            m_process.destroy();
        }
        super.onDestroy();
    }

}
