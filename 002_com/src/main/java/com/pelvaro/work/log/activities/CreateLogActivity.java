/*
 * Lets the user write a problem report for one app, choose when the issue happened, attach gallery
 * images and send the report with logs. Callers build the launch intent with getIntent or
 * getIntentForCopeDeviceOwner; onCreate copies its extras into fields and then builds a ListView.
 * The list's header holds the description and issue-time controls, its rows are the attached
 * images, and its footer opens the log settings screen. An app row id of -1 marks the hosting app
 * itself rather than a managed app, and it decides which logs are cleared, updated and named in
 * the report. Sending runs SupportActionsAsyncTask off the UI thread and finishes with
 * ACTIVITY_RESULT_OK on success, while a settings result can instead relaunch the app so the user
 * can reproduce the issue.
 */
package com.pelvaro.work.log.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.MDXLogSettingsHelper;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.gui.UiUtils;
import com.pelvaro.work.log.LogAppsListAdapter;
import com.pelvaro.work.log.LogSettings;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.MAMAppLogProvider;
import com.pelvaro.work.log.screenshots.AttachmentFetcherTask;
import com.pelvaro.work.log.screenshots.AttachmentItem;
import com.pelvaro.work.log.screenshots.ScreenshotAttachmentController;
import com.pelvaro.work.log.screenshots.ScreenshotListAdaptor;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.views.CustomEditText;
import com.pelvaro.work.views.CustomTextView;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.R;

import java.io.File;

public class CreateLogActivity extends AppInstallationControlledActivity implements View.OnClickListener
{
    /**
     * Result code passed to setResult when the activity finishes after sending or relaunching. It
     * is its own value, not Activity.RESULT_OK (-1), so callers must compare against this
     * constant.
     */
    public static final int ACTIVITY_RESULT_OK = 1;

    private static final int ACTIVITY_SEND_MAIL_REQUEST = 4;

    public static final String KEY_WORXHOME_PROFILE_ID = "worxHomeProfileId";

    /**
     * Format for the counter under the description, for example "37/512" after 37 characters.
     */
    private static final String LOG_ACTIVITY_TEXT_COUNTER = "%d/%d";

    /**
     * Cap enforced by an InputFilter.LengthFilter on the description field and shown as the
     * counter's second number.
     */
    private static final int MAX_PD_CHARACTERS_ALLOWED = 512;

    /**
     * Each of these characters is replaced by a space in the description before it is sent.
     */
    private static final String NOT_ALLOWED_USER_INPUT_CHARS = "<>[]{},\"'";

    private static final int SCREENSHOT_REQUEST_CODE = 5;

    private static final int SETTINGS_CHANGE_REQUEST = 2;

    private static final Logger m_logger = Logger.getLogger(CreateLogActivity.class);

    /**
     * Intent extra keys; getIntent, getIntentForCopeDeviceOwner, onCreate and the settings launch
     * must all use these exact strings.
     */
    public static String KEY_PROFILE_ID = "profileId";

    public static String KEY_SERVER_TYPE = "serverType";

    public static String KEY_APP_ROW_ID = "appRowId";

    public static String KEY_APP_NAME = "appName";

    public static String KEY_APP_PACKAGE_NAME = "appPakageName";

    public static String KEY_APP_POLICY_XML = "appPolicyXML";

    /**
     * -1 means the report concerns the hosting app itself; any other value selects a managed app
     * by its row.
     */
    private int m_appRowId = -1;

    private String m_policyXML = null;

    private PolicyParser m_policyParser = null;

    private String m_appName;

    private Drawable m_appIcon;

    private String m_packageName;

    /**
     * Profile id forwarded to the auth handler, the settings screen, the support email lookup and
     * the send task.
     */
    private int m_whProfileId = -1;

    /**
     * Together with m_appRowId, decides the header icon and whether launchApp can relaunch the
     * app.
     */
    private int m_profileId = -1;

    private AndroidDatabaseHelper m_helper;

    private CustomEditText m_probDescEditText;

    private CustomTextView m_issueHappenedLabel;

    /**
     * Labels from R.array.issue_happened; m_selectedIssueTime indexes into it.
     */
    private String[] m_issueHappenedArray = null;

    private ListView m_screenshotListView;

    private CustomTextView m_pdTextCounterLabel;

    private ScreenshotAttachmentController m_screenshotAttachmentController;

    private ScreenshotListAdaptor m_screenshotListAdaptor;

    private ServerType m_serverType = ServerType.INAVLID;

    /**
     * Index of the chosen issue-time label; 0 is the first entry, which the header shows at start.
     */
    private int m_selectedIssueTime = 0;

    /**
     * Captured before any change so showKeyBoard can restore the field's normal key handling.
     */
    private KeyListener originalKeyListener;

    /**
     * Builds a copy of the input, one character at a time, with the same length. Any character in
     * NOT_ALLOWED_USER_INPUT_CHARS becomes a space, so "a<b>" becomes "a b ". Null or empty input
     * yields "".
     */
    private String sanitizeUserInput(String source) {
        StringBuilder sanitized = new StringBuilder();
        if (!TextUtils.isEmpty(source)) {
            for (int i = 0; i < source.length(); ++i) {
                Character ch = source.charAt(i);
                if (NOT_ALLOWED_USER_INPUT_CHARS.indexOf(ch) != -1) {
                    sanitized.append(' ');
                } else {
                    sanitized.append(ch);
                }
            }
        }
        return sanitized.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Locks to portrait only where the resource flag asks for it, and never on Android 8.0
        // (API 26).
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Missing int extras default to -1, the same value that marks the hosting app in
        // m_appRowId and m_profileId.
        final Intent intent = getIntent();
        m_serverType = (ServerType) intent.getSerializableExtra(KEY_SERVER_TYPE);
        m_whProfileId = intent.getIntExtra(KEY_WORXHOME_PROFILE_ID, -1);
        m_profileId = intent.getIntExtra(KEY_PROFILE_ID, -1);
        m_appRowId = intent.getIntExtra(KEY_APP_ROW_ID, -1);
        m_appName = intent.getStringExtra(KEY_APP_NAME);
        m_packageName = intent.getStringExtra(KEY_APP_PACKAGE_NAME);
        // The icon is resolved here, before initViews, because the list header reads m_appIcon
        // while it is built.
        m_appIcon = getAppIcon(m_packageName, m_profileId, m_appRowId);
        m_policyXML = intent.getStringExtra(KEY_APP_POLICY_XML);

        m_logger.d("onCreate() - InactivityTimer - Initializing the auth handler");

        initializeAuthHandler(m_whProfileId);

        m_helper = AndroidDatabaseHelper.getHelper(this);
        m_screenshotAttachmentController = new ScreenshotAttachmentController();

        initializeAppPackageName(m_packageName);

        // Called last, since the header and footer read the app name, icon and policy XML set
        // above.
        initViews();
    }

    @Override
    public void onResume() {
        // Rebuilds the parser from the stored XML on each resume; sendLogs reads this parser.
        m_policyParser = new PolicyParser(m_policyXML);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Inflates the layout, wires the back and send buttons, then builds the screenshot list. The
     * header and footer are added before setAdapter, which ListView requires on older platform
     * versions.
     */
    private void initViews()
    {
        setContentView(R.layout.create_log);

        UiUtils.hideActionBar(this);

        findViewById(R.id.customback).setOnClickListener(this);
        findViewById(R.id.sendLogsButton).setOnClickListener(this);

        m_issueHappenedArray = getResources().getStringArray(R.array.issue_happened);
        /* Add header and footer list views */
        m_screenshotListView = (ListView) findViewById(R.id.list);
        addHeaderViewToList(m_screenshotListView);
        addFooterViewToList(m_screenshotListView);

        // The adaptor and the attachment controller share the same attachments: the fetcher task
        // registers each image with the controller and the adaptor shows it as a row.
        m_screenshotListAdaptor = new ScreenshotListAdaptor(this, 
                R.layout.screenshots_list_view_item, 
                m_screenshotAttachmentController);
        
        m_screenshotListView.setAdapter(m_screenshotListAdaptor);

        m_screenshotListView
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter,
                    final View view, int pos, long id) 
            {
                // getItemAtPosition takes the header into account, so taps on the header or footer
                // return their null data and reach the "Null attachment" branch below.
                final AttachmentItem item = (AttachmentItem)m_screenshotListView.getItemAtPosition(pos);

                final Intent viewImageIntent = new Intent ();

                viewImageIntent.setAction(android.content.Intent.ACTION_VIEW);
                if (item != null)
                {
                    // Opens the image's original file in an image viewer, and only when at least
                    // one activity can handle the intent.
                    viewImageIntent.setDataAndType(Uri.fromFile( new File(item.m_orignalPath)), "image/*");
                    if (getPackageManager().queryIntentActivities(viewImageIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        startActivity(viewImageIntent);
                    } else {
                        Logger.e("CreateLogActivity", "No Gallery app Activity for attachment");
                    }
                } else {
                    Logger.e("CreateLogActivity", "Null attachment");
                }
            }
        });
    }

    /**
     * Builds the header: attach link, issue-time row, app icon and name, and the description field
     * with its live character counter.
     */
    private void addHeaderViewToList(ListView list)
    {
        final LayoutInflater inflater = getLayoutInflater();
        final View header = inflater.inflate(R.layout.create_log_list_header, null);

        CustomTextView attach=(CustomTextView)header.findViewById(R.id.attachImages);
        attach.setOnClickListener(this);
        // The attach link stays hidden unless the policy leaves app logging on and logging is
        // enabled; the footer's settings button uses the same test.
        if (!Logger.isMDXAppLoggingDisabled(m_policyParser, m_policyXML) &&
                Logger.isLoggingEnabled(this)) {
            attach.setVisibility(View.VISIBLE);
        }

        View issue=header.findViewById(R.id.issueOccuredAt);
        issue.setOnClickListener(this);

        // With a null icon, whatever the layout's ImageView already shows stays in place.
        if (m_appIcon != null) {
            ImageView appIconImage=(ImageView) header.findViewById(R.id.tablet_cr_home_grid_app_icon);
            appIconImage.setImageDrawable(m_appIcon);
        }

        TextView appName=(TextView) header.findViewById(R.id.tablet_cr_home_grid_app_name);
        appName.setText(m_appName);

        m_issueHappenedLabel = (CustomTextView) header.findViewById(R.id.issueHappenedLabel);
        // Starts on the first issue-time label, which matches m_selectedIssueTime of 0.
        m_issueHappenedLabel.setText(m_issueHappenedArray[0]);

        m_probDescEditText = (CustomEditText) header.findViewById(R.id.problemDescription);
        originalKeyListener = m_probDescEditText.getKeyListener();
        m_probDescEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_PD_CHARACTERS_ALLOWED)});

        m_pdTextCounterLabel = (CustomTextView) header.findViewById(R.id.textCounter);

        m_pdTextCounterLabel.setText(String.format(LOG_ACTIVITY_TEXT_COUNTER, m_probDescEditText.getText().toString().length(), MAX_PD_CHARACTERS_ALLOWED));
        m_probDescEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // LengthFilter already caps input at MAX_PD_CHARACTERS_ALLOWED. At the cap the
                // counter turns red, for example "512/512"; below it, gray.
                if (s.length() <= MAX_PD_CHARACTERS_ALLOWED){
                    m_pdTextCounterLabel.setText(String.format(LOG_ACTIVITY_TEXT_COUNTER, s.length(), MAX_PD_CHARACTERS_ALLOWED));
                    if (s.length() == MAX_PD_CHARACTERS_ALLOWED){
                        m_pdTextCounterLabel.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        m_pdTextCounterLabel.setTextColor(getResources().getColor(R.color.gray60));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        list.addHeaderView(header);
    }

    /**
     * Builds the footer with the settings button and its divider, both hidden unless the same
     * logging test as the attach link passes.
     */
    private void addFooterViewToList(ListView list)
    {
        final LayoutInflater inflater = getLayoutInflater();
        final View footer = inflater.inflate(R.layout.create_log_list_footer, null);

        CustomTextView settingsButton = (CustomTextView) footer.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);
        if (!Logger.isMDXAppLoggingDisabled(m_policyParser, m_policyXML) &&
                Logger.isLoggingEnabled(this)) {
            settingsButton.setVisibility(View.VISIBLE);
            footer.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }

        list.addFooterView(footer);
    }

    /**
     * Dispatches clicks from the back and send buttons, the header and the footer. Whatever the
     * view, it then hides the soft keyboard from the focused view, which is why the dialogs below
     * call showKeyBoard to bring it back.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.settingsButton:
            {
                final Intent intent = new Intent(this, LogSettingsActivity.class);
                intent.putExtra(KEY_WORXHOME_PROFILE_ID, m_whProfileId);
                intent.putExtra(KEY_APP_ROW_ID, m_appRowId);
                intent.putExtra(KEY_APP_PACKAGE_NAME, m_packageName);
                intent.putExtra(KEY_APP_POLICY_XML, m_policyXML);
                startActivityForResult(intent, SETTINGS_CHANGE_REQUEST);
                break;
            }

            case R.id.issueOccuredAt:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Snapshot taken so Cancel can undo choices that the radio list writes into
                // m_selectedIssueTime as the user taps.
                final int tempSelectedItem = m_selectedIssueTime;
                builder
                .setTitle(getString(R.string.issueHappenedLabel))
                .setSingleChoiceItems(R.array.issue_happened, m_selectedIssueTime,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Records the choice at once; the header label changes only when OK is
                        // pressed.
                        m_selectedIssueTime = which;
                        m_logger.d("Alert dialog - single choice item clicked - InactivityTimer - setting user touched");
                        setUserTouchedForInactivityTimer();
                    }
                })
                .setNegativeButton(R.string.strCancel,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_selectedIssueTime = tempSelectedItem;
                        m_logger.d("Alert dialog - negative button - InactivityTimer - setting user touched");
                        setUserTouchedForInactivityTimer();
                        dialog.dismiss();
                        showKeyBoard();
                    }
                })
                .setPositiveButton(R.string.strOk,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Example: choosing index 2 and pressing OK shows m_issueHappenedArray[2].
                        // That label text, not the index, goes into the report.
                        m_issueHappenedLabel.setText(m_issueHappenedArray[m_selectedIssueTime]);
                        m_logger.d("Alert dialog - positive button - InactivityTimer - setting user touched");
                        setUserTouchedForInactivityTimer();
                        dialog.dismiss();
                        showKeyBoard();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.customback:
                onBackPressed();
                break;

            case R.id.attachImages:
                startGallaryIntent();
                break;

            case R.id.sendLogsButton:
                sendLogs();
                break;

            default:
                break;
        }

        View curFocus = getCurrentFocus();

        if (curFocus != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
        }
    }

    /**
     * Restores the original key listener, focuses the description and asks for the keyboard 200 ms
     * later. The delay lets the dismissed dialog release focus first, since a request made right
     * away can be ignored.
     */
    private void showKeyBoard() {
        m_probDescEditText.setKeyListener(originalKeyListener);
        m_probDescEditText.requestFocus();
        m_probDescEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(m_probDescEditText, InputMethodManager.SHOW_FORCED);
            }
        },200);
    }

    /**
     * Opens a picker for external images and waits for SCREENSHOT_REQUEST_CODE. When no activity
     * can pick images, it shows a toast instead.
     */
    private void startGallaryIntent()
    {
        final Intent intent = new Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
            startActivityForResult(intent, SCREENSHOT_REQUEST_CODE);
        } else {
            Logger.e("SecureHub", "No app available to attach screenshot");
            Toast.makeText(this, getString(R.string.no_app_for_screenshots), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Leaves at once only when nothing would be lost: empty description and no attachments.
        // Otherwise it asks first, and Yes calls the superclass directly so this check does not
        // run again.
        if (TextUtils.isEmpty(m_probDescEditText.getText().toString())
                && m_screenshotAttachmentController.getAttachmentCount() == 0) {
            super.onBackPressed();
        } else {
            AlertDialog alertDialog = (new AlertDialog.Builder(this))
                    .setMessage(getString(R.string.sendLogCancelWarning))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateLogActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Ignore back press
                        }
                    }).create();

            alertDialog.show();
        }
    }

    /**
     * For a managed app, its log provider first deletes logs when the settings ask for a clear and
     * then receives the new settings. For the hosting app, only the clear applies, through CtxLog.
     */
    private void applyLogSettingsToApp(LogSettings settings) {
        if (m_appRowId != -1) {
            final MAMAppLogProvider logProvider = new MAMAppLogProvider(this,
                    m_packageName);
            if (settings.m_logClear) {
                logProvider.deleteLogs();
            }
            logProvider.updateLogSettings(settings);
        } else if (settings.m_logClear) {
            CtxLog.clearLogs();
        }
    }

    /**
     * Persists the settings: for a managed app through MDXAgent under its package name, for the
     * hosting app through Logger.
     */
    private void saveAppLogSettings(LogSettings settings) {
        if (m_appRowId != -1) {
            MDXAgent.setLogSettings(this, m_packageName,
                    MDXLogSettingsHelper.create(settings));
        } else {
            Logger.updateLogSettings(this, settings);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An image was picked; the fetcher task processes the returned intent in the background
        // and hands each finished item to the adaptor.
        if ((requestCode == SCREENSHOT_REQUEST_CODE) && (resultCode == Activity.RESULT_OK) && data != null)
        {
            new AttachmentFetcherTask(this, new AttachmentFetcherTask.AttachmentFetcherTaskCallback()
            {
                @Override
                public void onSuccess(AttachmentItem attachmentItem)
                {
                    m_screenshotListAdaptor.add(attachmentItem);
                }
            }, m_screenshotAttachmentController)
            .execute(data);
        }
        else if (requestCode == SETTINGS_CHANGE_REQUEST)
        {
            // 100 is the code this branch treats as "settings were saved"; any other result leaves
            // settings untouched.
            if (resultCode == 100)
            {
                LogSettings settings = (LogSettings) data.getExtras().getSerializable(
                        "logSettings");
                if (settings == null) {
                    return;
                }

                // When the app's own settings changed, the user is asked to reproduce the issue.
                // On OK the settings are applied and saved, the app is relaunched and this screen
                // finishes; on Cancel nothing is applied or saved. With no such change, the
                // settings are only saved.
                if (data.getExtras().getBoolean(
                        "AppLogSettingsChanged")) {
                    String appChooserLabel = String.format(
                            getString(R.string.go_to_app_button),
                            m_appName);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.reproduce_issue_title);
                    builder.setMessage(R.string.reproduce_issue_instructions);

                    // Hosting app case: a different title, message and button label are used, and
                    // launchApp below returns without launching because the row id is -1.
                    if (m_appRowId == -1) {
                        builder.setMessage(R.string.reproduce_issue_worxhome);
                        appChooserLabel = getString(R.string.reproduce_issue_button);
                        builder.setTitle(R.string.reproduce_issue_title_worxhome);
                    }

                    builder.setPositiveButton(appChooserLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Set the log settings and then
                                    // launch
                                    // the app
                                    applyLogSettingsToApp(settings);
                                    saveAppLogSettings(settings);
                                    launchApp(CreateLogActivity.this, m_appRowId, m_profileId);
                                    setResultAndFinish();
                                }
                            });
                    builder.setNegativeButton(R.string.strCancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Ignore the click.
                                }
                            });
                    AlertDialog dialog = builder.create();
                    // The button's text size can only be set once the dialog is shown, because
                    // AlertDialog creates its buttons then.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            Button yesButton = alertDialog
                                    .getButton(AlertDialog.BUTTON_POSITIVE);
                            if (yesButton != null) {
                                yesButton.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.reproduce_issue_positive_button));
                            }
                        }
                    });
                    dialog.show();
                } else {
                    saveAppLogSettings(settings);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Closes the helper opened in onCreate and removes the attachments held by the controller.
        if (m_helper != null)
        {
            m_helper.close();
            m_helper = null;
        }
        m_screenshotAttachmentController.removeAllAttachments();
        super.onDestroy();
    }

    private void setResultAndFinish()
    {
        setResult(ACTIVITY_RESULT_OK, null);
        finish();
    }

    /**
     * Refuses an empty description with a dialog that restores the keyboard. Otherwise it reads
     * the current log settings, fills the task parameters and starts the support task on the
     * thread pool.
     */
    private void sendLogs()
    {
        if (TextUtils.isEmpty(m_probDescEditText.getText().toString()))
        {
            // If no problem description, show an error and return
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.no_problem_description))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    showKeyBoard();
                }
            }).create();

            alertDialog.show();
            return;
        }

        // Read before the task starts so the callback can reset these same settings after success.
        final LogSettings logSettings = LogSettingsActivity
                .fetchApplicationLogSettings(this, m_appRowId,
                        m_policyParser, m_packageName);

        final SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback callback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback() {

            @Override
            public void onSuccess(Intent intent) {
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, ACTIVITY_SEND_MAIL_REQUEST);
                }
                resetSettingsIfRequired(logSettings);
                setResultAndFinish();
            }

            @Override
            public void onFailure() {
            }
        };

        final SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();

        // The description is sanitized here only; the field itself keeps the user's characters.
        params.m_problemDescription = sanitizeUserInput(m_probDescEditText.getText().toString());
        params.m_issueOccurred = m_issueHappenedLabel.getText().toString();
        // Uses the user's mail preference only when app logging is on; otherwise it prefers the
        // built-in mail. For example, logging disabled by policy gives true whatever logSettings
        // holds.
        params.m_preferWorxMail = !Logger.isMDXAppLoggingDisabled(m_policyParser, m_policyXML) &&
                Logger.isLoggingEnabled(this) ?
                        logSettings.m_logUseWorxMail : true;
        params.m_supportEmail = WorkUtils.getXMSupportEmail(this, m_helper, m_whProfileId);
        params.m_isLoggingDisabled = Logger.isMDXAppLoggingDisabled(m_policyParser, m_policyXML);
        params.m_appName = m_appName;
        // No package name for the hosting app. For a managed app with logging disabled by policy,
        // a note explaining this is added to the email.
        if (m_appRowId == -1) {
            params.m_packageName = null;
        } else {
            params.m_packageName = m_packageName;
            if (Logger.isMDXAppLoggingDisabled(m_policyParser, m_policyXML)) {
                params.m_emailNote = getString(R.string.logging_disabled_note);
            }
        }

        SupportActionsAsyncTask task = new SupportActionsAsyncTask(
                this, this,
                3,
                callback, m_serverType, m_whProfileId);

        // Runs on the shared thread pool instead of the default serial executor, so other queued
        // AsyncTasks do not delay it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    void resetSettingsIfRequired(LogSettings logSettings) {
        ResetLogsHelper.resetSettingsAndClearLogs(this, logSettings, m_appRowId, m_packageName);
    }

    public static Uri launchApp(Context context, int appRowId, int profileId) {
        Uri uri = null;
        if (appRowId != -1 && profileId != -1) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("com.pelvaro.x1").authority("AppMgmt")
            .appendPath("AppLaunch");
            builder.appendQueryParameter("profileId",
                    Integer.toString(profileId));
            builder.appendQueryParameter("appRowId",
                    Integer.toString(appRowId));

            uri = builder.build();

            Intent i = new Intent();
            i.setData(uri);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }

        return uri;
    }

    /**
     * Builds the launch intent from a row of the apps list. Newlines in the displayed name become
     * spaces, so "Work\nNotes" is sent as "Work Notes".
     */
    public static Intent getIntent(Context context, ServerType serverType, int whProfileId, LogAppsListAdapter.ViewHolder holder) {
        final Intent intent = new Intent(context, CreateLogActivity.class);
        intent.putExtra(KEY_SERVER_TYPE, serverType);
        intent.putExtra(KEY_WORXHOME_PROFILE_ID, whProfileId);
        intent.putExtra(KEY_PROFILE_ID, holder.profileRowId);
        intent.putExtra(KEY_APP_ROW_ID, holder.appRowId);
        intent.putExtra(KEY_APP_NAME, holder.appName.getText().toString().replace('\n', ' '));
        intent.putExtra(KEY_APP_PACKAGE_NAME, holder.pkgName);
        intent.putExtra(KEY_APP_POLICY_XML, holder.policyXML);
        return intent;
    }

    /**
     * With both ids at -1, it uses this app's own launcher icon. Otherwise it asks the package
     * manager for the package's icon and returns null when the package is not installed.
     */
    private Drawable getAppIcon(String packageName, int profileId, int appRowId ) {
        Drawable appIcon = null;
        if (profileId == -1 && appRowId == -1) {
            appIcon = getDrawable(R.mipmap.ic_launcher);
        } else {
            try {
                appIcon = getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                m_logger.e("Failed to retrieve application from OS", e);
            }
        }
        return appIcon;
    }

    /*
     * Builds the intent for COPE device owned applications.
     */
    public static Intent getIntentForCopeDeviceOwner(Context context, ServerType serverType, int whProfileId, String appName, String packageName, String policyXML) {
        // Omits the profile and app row extras, so onCreate leaves both at -1. The screen then
        // shows this app's launcher icon, and sending and settings go through the hosting app's
        // logging.
        final Intent intent = new Intent(context, CreateLogActivity.class);
        intent.putExtra(KEY_SERVER_TYPE, serverType);
        intent.putExtra(KEY_WORXHOME_PROFILE_ID, whProfileId);
        intent.putExtra(KEY_APP_NAME, appName);
        intent.putExtra(KEY_APP_PACKAGE_NAME, packageName);
        intent.putExtra(KEY_APP_POLICY_XML, policyXML);
        return intent;
    }
}
