/*
 * Lets the user start and stop the main and radio log services from a form with two log
 * checkboxes, an SD card option, a file name prefix and a size. Start packs the prefix, the SD
 * choice and the size into one ExtraData string for each chosen service. Stop and exit stop the
 * started services, and exit also forgets them so that onDestroy can end the process. A receiver
 * registered in onCreate logs shell feedback and shows each reported storage path in a dialog.
 */
package com.renmera.logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class SWIlog extends Activity {

    CheckBox m_checkboxMainLog;
    CheckBox m_checkboxRadioLog;
    CheckBox m_checkboxSDCard;
    Button m_buttonStartLog;
    Button m_buttonStopLog;
    Button m_buttonExit;
    EditText m_edittextFilesize;
    EditText m_edittextLogNamePrefix;

    int ANDROID_5_0 = Build.VERSION_CODES.LOLLIPOP;
    String tag = "-----com.renmera.log";
    Context m_context = this;

    /**
     * Non-null once the matching service has been started; only exit resets them, and onDestroy
     * reads them to choose between killing the process and stopping the services.
     */
    Intent m_intentRadioLog = null;
    Intent m_intentMainLog = null;

    //---------------------------------------------------------------------------------------------
    // broad cast for program feedback
    //---------------------------------------------------------------------------------------------
    private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Feedback is only written to the log; nothing is shown to the user.
            if (action.equals("android.intent.action.EXE_SHELL_COMMAND_FEEDBACK"))
            {
                Log.d(tag, "receive  EXE_SHELL_COMMAND_FEEDBACK ");

                String str_feedback = intent.getStringExtra("shell_feedback");

                Log.d(tag, "feedback received: "+str_feedback);
            }

            // The two actions differ, so at most one of these branches runs for a given intent.
            if (action.equals("android.intent.action.SIERRA_STORAGE_FILE_PATH"))
            {

                String str_path = intent.getStringExtra("sierra_file_path");
                Log.d(tag, "receive  SIERRA_STORAGE_FILE_PATH");

                // One dialog appears per path broadcast, so starting both logs at once shows two
                // dialogs.
                AlertDialog.Builder PathDialog = new AlertDialog.Builder(SWIlog.this);
                PathDialog.setTitle("Log File Storage Path");
                PathDialog.setMessage(str_path);
                PathDialog.setPositiveButton("OK", null);
                PathDialog.show();
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // initial
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // find view
        m_edittextLogNamePrefix = (EditText) findViewById(R.id.ID_edittext_lognameprefix);
        m_edittextFilesize = (EditText) findViewById(R.id.ID_edittext_filesize);
        // On 5.0 and above this box is disabled and never checked, so start adds no SDCard marker;
        // below 5.0 it starts checked, which picks /sdcard by default.
        m_checkboxSDCard = (CheckBox) findViewById(R.id.ID_checkbox_sdcard);
        m_checkboxRadioLog = (CheckBox) findViewById(R.id.ID_checkbox_radio_log);
        m_checkboxMainLog = (CheckBox) findViewById(R.id.ID_checkbox_main_log);
        m_buttonStartLog = (Button) findViewById(R.id.ID_button_start);
        m_buttonStopLog = (Button) findViewById(R.id.ID_button_stop);
        m_buttonExit = (Button) findViewById(R.id.ID_button_exit);

        // set onClick listener
        m_buttonStartLog.setOnClickListener(new clicker());
        m_buttonStopLog.setOnClickListener(new clicker());
        m_buttonExit.setOnClickListener(new clicker());

        // stop button set unable
        m_buttonStopLog.setEnabled(false);

        // write path choice
        if (Build.VERSION.SDK_INT >= ANDROID_5_0) {
            // Android 5.0 or above
            m_checkboxSDCard.setEnabled(false);
        } else {
            // below Android 5.0
            m_checkboxSDCard.setChecked(true);
        }

        //add broadcast for exe shell feedback
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.EXE_SHELL_COMMAND_FEEDBACK");
        filter.addAction("android.intent.action.SIERRA_STORAGE_FILE_PATH");
        registerReceiver(m_BroadcastReceiver,filter);
    }

    //---------------------------------------------------------------------------------------------
    // destroy
    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        Log.d(tag, "SWILog onDestroy");
        super.onDestroy();
        // Both null means no log was started, or exit has already stopped and cleared them, so
        // killing the process ends everything at once.
        if (m_intentRadioLog == null && m_intentMainLog == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // logs still running (back key, rotation): stop them, and keep the process for their teardown
            if (m_intentRadioLog != null) {
                stopService(m_intentRadioLog);
            }
            if (m_intentMainLog != null) {
                stopService(m_intentMainLog);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // button click listener
    //---------------------------------------------------------------------------------------------
    class clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Runs for every button, exit included: start is disabled and stop enabled before the
            // branch, and only the stop branch reverses that.
            m_buttonStopLog.setEnabled(true);
            m_buttonStartLog.setEnabled(false);
            String strFile = m_edittextFilesize.getText().toString();

            // start log button
            if (v == m_buttonStartLog) {
                if (m_checkboxRadioLog.isChecked()) {
                    // The extra is the prefix, an optional ::SDCard, then :: and the size text.
                    // Prefix "test", SD checked and size "4" give "test::SDCard::4"; empty fields
                    // give just "::", which the service reads as no prefix, the internal directory
                    // and 10 MB.
                    String strExtra = m_edittextLogNamePrefix.getText().toString();
                    m_intentRadioLog = new Intent(getBaseContext(), RadioLog.class);
                    // write path choice
                    if (m_checkboxSDCard.isChecked()) {
                        strExtra += "::SDCard";
                    }
                    strExtra += "::";
                    strExtra += strFile;
                    m_intentRadioLog.putExtra("ExtraData", strExtra);
                    Log.d(tag, "start Radio log service ");
                    startService(m_intentRadioLog);
                }
                // The two boxes are checked separately, so one click can start both services, each
                // with its own intent but the same extra.
                if (m_checkboxMainLog.isChecked()) {
                    String strExtra = m_edittextLogNamePrefix.getText().toString();
                    m_intentMainLog = new Intent(getBaseContext(), MainLog.class);
                    // write path choice
                    if (m_checkboxSDCard.isChecked()) {
                        strExtra += "::SDCard";
                    }
                    strExtra += "::";
                    strExtra += strFile;
                    m_intentMainLog.putExtra("ExtraData", strExtra);
                    Log.d(tag, "start Main log service ");
                    startService(m_intentMainLog);
                }
            }
            // stop button
            else if (v == m_buttonStopLog) {
                m_buttonStartLog.setEnabled(true);
                m_buttonStopLog.setEnabled(false);

                // Stop goes by the checkboxes at click time, not by which services were started.
                // The intents stay set, so onDestroy will call stopService on them again later.
                if (m_checkboxRadioLog.isChecked()) {
                    if (m_intentRadioLog != null) {
                        Log.d(tag, "stop Radio log service ");
                        stopService(m_intentRadioLog);
                    } else {
                        // Reached when the box is checked now but was not checked when start was
                        // pressed.
                        Log.e(tag, "Radio log service not started ");
                    }
                }
                if (m_checkboxMainLog.isChecked()) {
                    if (m_intentMainLog != null) {
                        Log.d(tag, "stop Main log service ");
                        stopService(m_intentMainLog);
                    } else {
                        Log.e(tag, "Main log service not started ");
                    }
                }
            }
            // exit button
            else if (v == m_buttonExit) {
                Log.d(tag, "application exit ");
                if (m_intentRadioLog != null) {
                    Log.d(tag, "stop Radio log service ");
                    stopService(m_intentRadioLog);
                    // Clearing the intents makes onDestroy, which finish leads to, take the
                    // process-kill branch.
                    m_intentRadioLog = null;
                }
                if (m_intentMainLog != null) {
                    Log.d(tag, "stop Main log service ");
                    stopService(m_intentMainLog);
                    m_intentMainLog = null;
                }
                finish();
            }
        }
    }
}
