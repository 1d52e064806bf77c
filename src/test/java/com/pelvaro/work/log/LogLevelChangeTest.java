package com.pelvaro.work.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.pelvaro.work.log.activities.LogSettingsActivity;
import com.pelvaro.work.log.activities.SelectLogLevelActivity;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the log screen the user raises the app's own log level; it is saved once the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class LogLevelChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The log settings of a managed app whose policy turns its logging off (level 0) open. */
    @Test
    public void settingsOfAnAppWithLoggingOffShowItsLevel() {
        Intent toSettings = new Intent(app, LogSettingsActivity.class)
                .putExtra(CreateLogActivity.KEY_APP_ROW_ID, 7)
                .putExtra(CreateLogActivity.KEY_APP_PACKAGE_NAME, "com.example.mail")
                .putExtra(CreateLogActivity.KEY_APP_POLICY_XML, "<App><policies><DefaultLoggerLevel>0</DefaultLoggerLevel>"
                        + "<DefaultLoggerOutput>File</DefaultLoggerOutput></policies></App>");

        Activity settings = Robolectric.buildActivity(LogSettingsActivity.class, toSettings).setup().get();

        assertEquals("0", ((TextView) settings.findViewById(R.id.logLevelValue)).getText().toString());
    }

    @Test
    public void pickedLevelIsSavedForTheAppsOwnLogger() {
        int before = Logger.getLogSettings(app).m_logLevel;
        int picked = before == 5 ? 6 : 5;
        ActivityController<CreateLogActivity> createLog = Robolectric.buildActivity(CreateLogActivity.class,
                CreateLogActivity.getIntentForCopeDeviceOwner(app, ServerType.MDM_TYPE, -1, "Work App",
                        app.getPackageName(), null)).setup();
        createLog.get().findViewById(R.id.settingsButton).performClick();
        Intent toSettings = shadowOf(createLog.get()).getNextStartedActivityForResult().intent;

        ActivityController<LogSettingsActivity> settings = Robolectric.buildActivity(LogSettingsActivity.class, toSettings).setup();
        settings.get().findViewById(R.id.logLevelView).performClick();
        Intent toLevels = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(before, toLevels.getIntExtra(SelectLogLevelActivity.KEY_LOG_LEVEL, -1));

        Activity levels = Robolectric.buildActivity(SelectLogLevelActivity.class, toLevels).setup().get();
        ListView list = levels.findViewById(R.id.levelList);
        list.performItemClick(list, picked - 1, 0);
        levels.findViewById(R.id.customback).performClick();
        assertEquals(SelectLogLevelActivity.RESULT_OK_ID, shadowOf(levels).getResultCode());
        shadowOf(settings.get()).receiveResult(toLevels, shadowOf(levels).getResultCode(), shadowOf(levels).getResultIntent());
        String shown = ((TextView) settings.get().findViewById(R.id.logLevelValue)).getText().toString();
        assertTrue(shown, shown.endsWith("(" + picked + ")"));

        settings.get().findViewById(R.id.customback).performClick();
        assertEquals(LogSettingsActivity.RESULT_OK_ID, shadowOf(settings.get()).getResultCode());
        assertEquals(before, Logger.getLogSettings(app).m_logLevel);

        shadowOf(createLog.get()).receiveResult(toSettings, shadowOf(settings.get()).getResultCode(),
                shadowOf(settings.get()).getResultIntent());
        AlertDialog reproduce = ShadowAlertDialog.getLatestAlertDialog();
        reproduce.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(picked, Logger.getLogSettings(app).m_logLevel);
        assertTrue(createLog.get().isFinishing());
    }
}
