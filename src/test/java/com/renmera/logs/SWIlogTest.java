/*
 * Robolectric tests that drive the SWIlog activity through its widgets and check which of MainLog
 * and RadioLog it starts and stops, then run those services directly to read the logcat command or
 * storage path they broadcast. Started and stopped services are queued in the shadow application
 * and each getNextStartedService or getNextStoppedService call consumes one, so the order of these
 * calls must match the order the activity used. Broadcasts pile up for the whole test, which is
 * why the helpers filter by action and take the last match.
 */
package com.renmera.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SWIlogTest {

    /**
     * Regex for the timestamped tail of the log file name: a dash, a four-digit group, four
     * two-digit groups, "_log-File_", a number, ".txt", then the closing quote of the shell-quoted
     * path.
     */
    static final String FILE = "-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d_log-File_\\d+\\.txt'";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);

    /**
     * setup() runs the activity through create, start and resume before the fields are filled. The
     * controller is returned so tests can go on to back press, exit or destroy.
     */
    ActivityController<SWIlog> start(String prefix, String size) {
        ActivityController<SWIlog> controller = Robolectric.buildActivity(SWIlog.class).setup();
        SWIlog activity = controller.get();
        activity.m_edittextLogNamePrefix.setText(prefix);
        activity.m_edittextFilesize.setText(size);
        activity.m_checkboxMainLog.setChecked(true);
        activity.m_checkboxRadioLog.setChecked(true);
        activity.m_buttonStartLog.performClick();
        return controller;
    }

    /**
     * Actions are given without the "android.intent.action." prefix, so "EXE_SHELL_SIERRA_COMMAND"
     * matches "android.intent.action.EXE_SHELL_SIERRA_COMMAND".
     */
    List<Intent> broadcasts(String action) {
        return shadowApp.getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals("android.intent.action." + action))
                .collect(Collectors.toList());
    }

    /**
     * startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, and the service answers
     * by broadcasting its shell command.
     */
    String command(Class<? extends LogService> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return lastCommand();
    }

    /**
     * Takes the newest command, because earlier services in the same test broadcast too. If no
     * command was sent, get(-1) throws.
     */
    String lastCommand() {
        List<Intent> sent = broadcasts("EXE_SHELL_SIERRA_COMMAND");
        return sent.get(sent.size() - 1).getStringExtra("sierra_command");
    }

    /**
     * ExtraData holds "prefix::size", the same string the activity sends (for example "dev::2").
     */
    static Intent extra(String extraData) {
        return new Intent().putExtra("ExtraData", extraData);
    }

    @Test
    public void opensWithStopAndSdCardDisabled() {
        SWIlog activity = Robolectric.buildActivity(SWIlog.class).setup().get();
        assertTrue(activity.m_buttonStartLog.isEnabled());
        assertFalse(activity.m_buttonStopLog.isEnabled());
        assertFalse(activity.m_checkboxSDCard.isEnabled());
    }

    @Test
    public void startRunsBothLogsAndShowsStoragePath() {
        SWIlog activity = start("dev", "2").get();
        // Radio is started before main, so the started queue gives radio first.
        Intent radio = shadowApp.getNextStartedService();
        Intent main = shadowApp.getNextStartedService();
        assertEquals(RadioLog.class.getName(), radio.getComponent().getClassName());
        assertEquals(MainLog.class.getName(), main.getComponent().getClassName());
        assertEquals("dev::2", radio.getStringExtra("ExtraData"));
        assertEquals("dev::2", main.getStringExtra("ExtraData"));
        // Size "2" becomes "-r 2048", the megabyte count times 1024. The radio log adds "-b radio"
        // and uses "radiolog" in place of "mainlog".
        assertTrue(command(MainLog.class, main).matches(
                "logcat -v time -r 2048 -f '/data/backup/dev-mainlog" + FILE));
        assertTrue(command(RadioLog.class, radio).matches(
                "logcat -v time -b radio -r 2048 -f '/data/backup/dev-radiolog" + FILE));

        // Runs queued main-thread work so the storage path dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log File Storage Path", shadowOf(dialog).getTitle());
        assertEquals("/data/backup/", shadowOf(dialog).getMessage());
        assertFalse(activity.m_buttonStartLog.isEnabled());
        assertTrue(activity.m_buttonStopLog.isEnabled());
    }

    @Test
    public void stopStopsStartedServicesWhichKillTheirLogcat() {
        SWIlog activity = start("", "1").get();
        Intent radio = shadowApp.getNextStartedService();
        Intent main = shadowApp.getNextStartedService();
        activity.m_buttonStopLog.performClick();
        // filterEquals compares action, component and data but not extras. Services are stopped in
        // start order, radio then main.
        assertTrue(radio.filterEquals(shadowApp.getNextStoppedService()));
        assertTrue(main.filterEquals(shadowApp.getNextStoppedService()));
        assertTrue(activity.m_buttonStartLog.isEnabled());
        assertFalse(activity.m_buttonStopLog.isEnabled());

        // The stop click only records the stop in the shadow. The kill broadcast comes from
        // destroying this service, and a count of exactly one shows the activity sends none of its
        // own.
        Robolectric.buildService(MainLog.class, main).create().startCommand(0, 1).destroy();
        assertEquals(1, broadcasts("EXE_SHELL_SIERRA_PS_KILL").size());
    }

    @Test
    public void exitStopsServicesAndFinishes() {
        ActivityController<SWIlog> controller = start("dev", "1");
        controller.get().m_buttonExit.performClick();
        assertEquals(RadioLog.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(MainLog.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The shadow records the pid passed to Process.killProcess. Exit kills the process once
        // the activity is destroyed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backWhileLoggingStopsServicesAndLeavesProcessToTheirTeardown() {
        ActivityController<SWIlog> controller = start("", "1");
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(RadioLog.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(MainLog.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // Unlike exit, back press leaves the process alive and lets the services' own teardown end
        // logcat.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void shellFeedbackIsLogged() {
        Robolectric.buildActivity(SWIlog.class).setup();
        app.sendBroadcast(new Intent("android.intent.action.EXE_SHELL_COMMAND_FEEDBACK")
                .putExtra("shell_feedback", "logcat killed"));
        // The activity's receiver for the feedback action runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("-----com.renmera.log").stream()
                .anyMatch(log -> log.msg.equals("feedback received: logcat killed")));
    }

    @Test
    public void fileSizeOutsideOneToTenGivesTenMegabytes() {
        // An empty size and 11 both fall outside 1 to 10 and give the 10 MB default, 10 × 1024 =
        // 10240.
        assertTrue(command(MainLog.class, extra("::")).contains(" -r 10240 "));
        assertTrue(command(MainLog.class, extra("::11")).contains(" -r 10240 "));
    }

    @Test
    public void extraDataGivesSizeAndOneWordPrefix() {
        // With three fields, the prefix is the first and the size the last: 3 gives 3072. An empty
        // prefix adds no leading dash.
        assertTrue(command(MainLog.class, extra("p::SDCard::3")).startsWith("logcat -v time -r 3072 -f '/data/backup/p-mainlog-"));
        assertTrue(command(MainLog.class, extra("::1")).startsWith("logcat -v time -r 1024 -f '/data/backup/mainlog-"));
        // A quote in the prefix becomes '\'' (close quote, escaped quote, reopen), so the path
        // stays one shell word.
        assertTrue(command(MainLog.class, extra("it's::1")).contains(" -f '/data/backup/it'\\''s-mainlog-"));
        // sticky restart by the system, with no intent
        Robolectric.buildService(MainLog.class).create().get().onStartCommand(null, 0, 1);
        assertTrue(lastCommand().matches(
                "logcat -v time -r 10240 -f '/data/backup/mainlog" + FILE));
    }

    @Test
    public void stopSkipsLogThatWasNeverStarted() {
        SWIlog activity = Robolectric.buildActivity(SWIlog.class).setup().get();
        // Only radio is started. Main is checked afterwards, so stop must use what was started,
        // not the current boxes.
        activity.m_checkboxRadioLog.setChecked(true);
        activity.m_buttonStartLog.performClick();
        activity.m_checkboxMainLog.setChecked(true);
        activity.m_buttonStopLog.performClick();
        assertEquals(RadioLog.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // A null result shows main was never stopped.
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void belowAndroid5WritesToChosenPathAndRunsLogcatItself() {
        // Sets SDK_INT to KitKat by reflection to take the pre-Lollipop branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        SWIlog activity = Robolectric.buildActivity(SWIlog.class).setup().get();
        assertTrue(activity.m_checkboxSDCard.isChecked());
        activity.m_checkboxMainLog.setChecked(true);
        activity.m_buttonStartLog.performClick();
        // Uses the intent the activity started, so the SD card choice reaches the service.
        ServiceController<MainLog> sdcard = Robolectric.buildService(MainLog.class, shadowApp.getNextStartedService());
        sdcard.create().startCommand(0, 1).destroy();
        // Without the SD card field, the path falls back to the app's files directory.
        Robolectric.buildService(MainLog.class, extra("::")).create().startCommand(0, 1);

        List<Intent> paths = broadcasts("SIERRA_STORAGE_FILE_PATH");
        assertEquals("/sdcard", paths.get(0).getStringExtra("sierra_file_path"));
        assertEquals(app.getFilesDir().getAbsolutePath(), paths.get(1).getStringExtra("sierra_file_path"));
        // No shell command or kill broadcast is sent on this branch. The service runs logcat
        // itself, which the test expects to fail under Robolectric with a logged IOException.
        assertTrue(broadcasts("EXE_SHELL_SIERRA_COMMAND").isEmpty());
        assertTrue(broadcasts("EXE_SHELL_SIERRA_PS_KILL").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("-----com.renmera.log::LogService").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("IOException")));
    }
}
