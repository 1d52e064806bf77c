package com.pelvaro.work.log.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvaro.mdx.agent.interfaces.MDXLogSettings;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.gui.UiUtils;
import com.pelvaro.work.log.LogSettings;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.EmailUtils;
import com.tellelin.R;

/**
 * Edits one set of log settings and hands the edited copy back on back press. With an app row id
 * it edits that app's settings; with -1 it edits the own logger's settings. Changes stay in
 * m_logSettings until back is pressed.
 */
public class LogSettingsActivity extends AppInstallationControlledActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	private static final Logger m_logger = Logger.getLogger(LogSettingsActivity.class);
	
    public static final String KEY_LOG_SETTINGS = "logSettings";
    public static final String KEY_APP_LOG_SETTINGS_CHANGED = "AppLogSettingsChanged";
    public static final int RESULT_OK_ID = 100;
    private static final int REQUEST_LOG_LEVEL = 1;
 
    /**
     * Working copy for the target dialog. It is re-cloned from m_logTargets.selectedTargets each
     * time the dialog opens, so Cancel leaves the committed targets untouched.
     */
    private boolean[] m_selectedItems; 	    // The temporary array that is displayed in the alert dialog
    
    private TextView m_logLevelTextView; 	// Pointer to the TextView displaying the current log level setting
    private TextView m_logTargetTextView;   // Pointer to the TextView displaying the current log target setting
    private CompoundButton m_resetAfterMailSwitch;  // Pointer to the switch for the reset after mail option
    private CompoundButton m_useWorxMailSwitch;  // Pointer to the switch that allows the user
    											 // to choose whether or not to use worx mail directly
        
    private String[] m_logLevels;
    private LogTargets m_logTargets;		// Holds two booleans, one for file, one for console. 
    											// Helps determine if a log target is active or not. True/False
    private LogSettings m_logSettings;
    private int m_whProfileId = -1;
    private int m_appRowId = -1;			// Row id of the app, -1 for none.
    private String m_packageName;
    private String m_policyXML = null;
    private PolicyParser m_policyParser = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured, except on Android 8.0.
        if (getResources().getBoolean(R.bool.portrait_only) &&
            Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        m_logger.d("onCreate() - InactivityTimer - initialize the auth handler");
        // The profile id is stored while the auth handler is set up, so it can be forwarded to the
        // log level screen later.
        initializeAuthHandler(m_whProfileId = getIntent().getIntExtra("worxHomeProfileId", -1));
        m_appRowId = getIntent().getIntExtra(CreateLogActivity.KEY_APP_ROW_ID, -1);
		m_packageName = getIntent().getStringExtra(CreateLogActivity.KEY_APP_PACKAGE_NAME);
		m_policyXML = getIntent().getStringExtra(CreateLogActivity.KEY_APP_POLICY_XML);
        m_logLevels = getResources().getStringArray(R.array.log_levels);  
        // Must exist before the fetch below, which falls back to the policy defaults parsed here.
        m_policyParser = new PolicyParser(m_policyXML);
        
        // Read the current log settings
		m_logSettings = fetchApplicationLogSettings(this, m_appRowId, m_policyParser, m_packageName);
        
		// Get the application specific log targets
		m_logTargets = new LogTargets(getResources().getStringArray(R.array.log_targets), m_logSettings.m_logTargets);
		
		// Initialize the application package name
        initializeAppPackageName(m_packageName);
		 
		// Initialize the views
		initViews();
    }

    private void initViews() {

        setContentView(R.layout.log_settings);

        // We want to hide the Action Bar
        UiUtils.hideActionBar(LogSettingsActivity.this);

        findViewById(R.id.customback).setOnClickListener(this);
        findViewById(R.id.logLevelView).setOnClickListener(this);
        findViewById(R.id.logTargetView).setOnClickListener(this);

        m_logLevelTextView = (TextView)findViewById(R.id.logLevelValue);
        m_logLevelTextView.setText(getLogLevelString());

		m_logTargetTextView = (TextView)findViewById(R.id.logTargetValue);
		m_logTargetTextView.setText(m_logTargets.toString());

        CompoundButton clearLogHistorySwitch = (CompoundButton)findViewById(R.id.clearLogHistorySwitch);
        // setChecked runs before the listener is attached, so the initial state never writes back
        // into m_logSettings. The two switches below follow the same order.
        clearLogHistorySwitch.setChecked(m_logSettings.m_logClear);
        clearLogHistorySwitch.setOnCheckedChangeListener(this);

        m_resetAfterMailSwitch = (CompoundButton)findViewById(R.id.resetLogsSwitch);
        m_resetAfterMailSwitch.setChecked(m_logSettings.m_logReset);
        m_resetAfterMailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				m_logSettings.m_logReset = isChecked;
				
			}			
		});

        // Setup the Use Worx Mail Switch and enable/disable appropriately
        m_useWorxMailSwitch = (CompoundButton)findViewById(R.id.useWorxMailSwitch);
        // Runs only after m_useWorxMailSwitch is assigned above.
        updateWorxMailOption();
    }

    /**
     * Update the "Use WorxMail Directly option". This would be enabled only 
     * when WorxMail is configured
     */
    private void updateWorxMailOption() {
    	
    	boolean worxMailConfigured = EmailUtils.isWorxMailConfigured(this);
    	
    	// Shown unchecked whenever WorxMail is not configured, even if the stored value is true.
    	// Because the listener is attached afterwards, the stored value only changes when the user
    	// toggles the switch.
    	m_useWorxMailSwitch.setChecked(worxMailConfigured && m_logSettings.m_logUseWorxMail);
    	
    	// Enable the Use Worx Mail Directly switch only if WorxMail is present
    	m_useWorxMailSwitch.setEnabled(worxMailConfigured);
    	
    	m_useWorxMailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				m_logSettings.m_logUseWorxMail = isChecked;
				
			}			
		});
    	
    	// Hide the switch when secure logging is enabled and e-mail is not allowed
        if (Logger.isSecureLogEnabled(this) && !Logger.isEmailAllowed(this)) {
            m_useWorxMailSwitch.setVisibility(View.GONE);
        }
    }
    
	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		
        if (id == R.id.customback) {
        	onBackPressed();
        } else if (id == R.id.logLevelView) {

            //Start the select log level activity
            Intent intent = new Intent(this, SelectLogLevelActivity.class);
            intent.putExtra("worxHomeProfileId", m_whProfileId);
            intent.putExtra(SelectLogLevelActivity.KEY_LOG_LEVEL, m_logSettings.m_logLevel);
            intent.putExtra(SelectLogLevelActivity.KEY_PACKAGE_NAME, m_packageName);
            // The chosen level comes back in onActivityResult under REQUEST_LOG_LEVEL.
            startActivityForResult(intent, REQUEST_LOG_LEVEL);
            
        } else if (id == R.id.logTargetView) {
        	showLogTargetDialog();
        }

	}
	
    /**
     * Levels are 1-based against R.array.log_levels, so level 3 shows entry [2] followed by "(3)".
     * A level without a name, such as the policy's 0 for logging off, shows its number alone.
     */
    private String getLogLevelString() {
        if (m_logSettings.m_logLevel < 1 || m_logSettings.m_logLevel > m_logLevels.length) {
            return String.valueOf(m_logSettings.m_logLevel);
        }
        return String.format("%s (%d)", m_logLevels[m_logSettings.m_logLevel-1], 
        		m_logSettings.m_logLevel);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_LOG_LEVEL) {
            // SelectLogLevelActivity answers with its RESULT_OK_ID (101) whenever the user leaves
            // it, so the returned level is always read.
            if (resultCode == SelectLogLevelActivity.RESULT_OK_ID) {
                final Bundle extras = intent.getExtras();
                int selectedLogLevel = extras.getInt(SelectLogLevelActivity.KEY_LOG_LEVEL);
                // The label is refreshed only when the level actually differs.
                if (m_logSettings.m_logLevel != selectedLogLevel) {
                	m_logSettings.m_logLevel = selectedLogLevel;
                    m_logLevelTextView.setText(getLogLevelString());
                }
            }
        }
    }
    
    /**
     * Read the application log settings from the MDX agent or the policy defaults,
     * or the own log settings when no application row is given.
     */
	public static LogSettings fetchApplicationLogSettings(final Context context, final int appRowId,
			                                              final PolicyParser policyParser, final String packageName) {
		
        // Policy targets are OR-ed into whatever m_logTargets a new LogSettings starts with.
        LogSettings logSettings = new LogSettings();
        
        if (appRowId != -1) {
            final MDXLogSettings appLogSettings = MDXAgent.getLogSettings(context, packageName);
            // An agent level of 0 or less counts as unset, and the policy defaults are used
            // instead.
            if (appLogSettings != null && appLogSettings.m_logLevel > 0) {
                logSettings.m_logLevel   = appLogSettings.m_logLevel;
                logSettings.m_logTargets = appLogSettings.m_logTargets;
                logSettings.m_logClear   = appLogSettings.m_logClear;
                logSettings.m_logReset   = appLogSettings.m_logReset;
                logSettings.m_logUseWorxMail = appLogSettings.m_logUseWorxMail;
            } else {
            	setPolicyDefaults(logSettings, policyParser);
            }
        } else {
            logSettings = Logger.getLogSettings(context);
        }
		
		return logSettings;
	}

	/**
	 * Copy the log policy defaults to supplied log settings object.
	 */
	private static void setPolicyDefaults(final LogSettings logSettings,
			final PolicyParser policyParser) {

        // Support log settings defaults from policy.
    	int logLevel = policyParser.getInt("DefaultLoggerLevel");
        // Clamp to 0..15, so 20 becomes 15 and -3 becomes 0.
        if (logLevel < 0) {
            logLevel = 0;
        } else if (logLevel > 15) {
            logLevel = 15;
        }
        logSettings.m_logLevel = logLevel;
        
        // Matched by case-insensitive substring. "File,Console" sets 1|2 = 3, and any occurrence
        // of "remote" adds 8.
        String defaultLoggerOutput = policyParser.getString("DefaultLoggerOutput");
        defaultLoggerOutput = defaultLoggerOutput.toLowerCase();
        
        if (defaultLoggerOutput.contains("file")) {
            logSettings.m_logTargets |= 1;
        }
        
        if (defaultLoggerOutput.contains("console")) {
            logSettings.m_logTargets |= 2;
        }
        
        if (defaultLoggerOutput.contains("remote")) {
            logSettings.m_logTargets |= 8;
        }
	}


    @Override
    public void onBackPressed() {

        // Check if anything has changed, if yes, retrieve it and set as extra in the intent. 
        final LogSettings logSettings = fetchApplicationLogSettings(this, m_appRowId, m_policyParser, m_packageName);
        if (!logSettings.equals(m_logSettings)) {
            final Intent intent = new Intent();
            intent.putExtra(KEY_LOG_SETTINGS, m_logSettings);
            // True only when the app-specific part differs, as decided by isEqualAppLogSettings.
            intent.putExtra(KEY_APP_LOG_SETTINGS_CHANGED, !logSettings.isEqualAppLogSettings(m_logSettings));  // Tells whether the app specific
            																								     // log settings have changed
            setResult(RESULT_OK_ID, intent);
            
        }
        super.onBackPressed();
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView.getId() == R.id.clearLogHistorySwitch) {
			m_logSettings.m_logClear = isChecked;
		}
		
	}
	
    // Log targets logic
    class LogTargets {
        /**
         * An instance initializer using the outer activity's resources, so LogTargets can only be
         * built inside a running activity.
         */
        private final String STRING_ITEM_SEPARATOR = getResources().getString(R.string.report_log_destination_separator);
        String[] targets;
        boolean[] selectedTargets;

        LogTargets(final String[] targets, final int selectedTargets) {
            this.targets = targets;
            // Index 0 maps to bit 1 (file) and index 1 to bit 2 (console), matching the order of
            // R.array.log_targets.
            this.selectedTargets = new boolean[] {(m_logSettings.m_logTargets & 1) != 0, (m_logSettings.m_logTargets & 2) != 0};
        }

        @Override
        public String toString() {
            // Joins the selected names with the separator: both selected gives "A<sep>B", none
            // gives "".
            String strLogTargets = "";
            for (int i = 0; i < targets.length && i < selectedTargets.length; i++) {
                if (selectedTargets[i]) {
                    strLogTargets += targets[i] + STRING_ITEM_SEPARATOR;
                }
            }

            // Cuts the separator's full length, so a multi-character separator is removed whole.
            if (!TextUtils.isEmpty(strLogTargets)) {
                // Remove the trailing string item separator
                strLogTargets = strLogTargets.substring(0, strLogTargets.length() - STRING_ITEM_SEPARATOR.length());
            }

            return strLogTargets;
        }

        /**
         * Inverse of the constructor mapping: index 0 gives 1 and index 1 gives 2, so both
         * selected gives 3.
         */
        public Integer toInteger() {
            int value = 0;

            if (selectedTargets[0]) {
                value |= 1;
            }

            if (selectedTargets[1]) {
                value |= 2;
            }

            return value;
        }

    }

    /**
     * Show the log target settings dialog, restores the current values
     * persisted and allows the user to edit them.
     */
    public void showLogTargetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the dialog title
        builder.setTitle(getString(R.string.select_target_title))

                // Specify the list array, the items to be selected by default,
                // and the listener through which to receive callbacks when items are selected
                .setMultiChoiceItems(R.array.log_targets, new boolean[]{(m_logSettings.m_logTargets & 1)!=0,(m_logSettings.m_logTargets & 2)!=0},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                m_selectedItems[which] = isChecked;
                                m_logger.d("Alert Dialog - Multiple choice item clicked - InactivityTimer - set user interaction");
                                // Every dialog interaction counts as user activity for the
                                // inactivity timer.
                                setUserTouchedForInactivityTimer();
                            }
                        })

                // Set the action buttons
                .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        m_logger.d("Alert Dialog - Negative button clicked - InactivityTimer - set user interaction");
                        setUserTouchedForInactivityTimer();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Update the current targets
                        m_logTargets.selectedTargets = m_selectedItems.clone();

                        m_logTargetTextView.setText(m_logTargets.toString());

                        //Update the actual settings
                        m_logSettings.m_logTargets  = (m_logSettings.m_logTargets & ~3) | m_logTargets.toInteger();
                        m_logger.d("Alert Dialog - Positive button clicked - InactivityTimer - set user interaction");
                        setUserTouchedForInactivityTimer();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        // Initialize the selected array with latest data and display the selections
        m_selectedItems = m_logTargets.selectedTargets.clone();
        dialog.show();
    }
}
