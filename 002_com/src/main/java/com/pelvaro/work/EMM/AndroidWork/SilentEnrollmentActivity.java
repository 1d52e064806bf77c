/*
 * Takes the admin extras bundle handed over by device provisioning, copies its enrollment values
 * into the app's stores, and moves on to the enrollment screen with no user input. onCreate shows
 * a loading spinner and, when the launching intent carries extras, runs silentEnroll; with no
 * extras it performs a selective wipe instead. silentEnroll writes server, credential and policy
 * values into silentEnrollMap, two preference stores, a secret vault and the WorkUtils and
 * DiscoveryManager settings, and builds an IdP configuration through generateIdpConfigData. It
 * then starts a background ADS refresh and ZDM load, launches MDMEnrollActivity with the map and
 * configuration, and finishes.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;

import com.pelvaro.work.BaiduPrivacyPolicyProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.enrollment.AzureEnrollment;
import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.KernelService;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.service.ADSRefreshWakefulService;

import java.util.HashMap;
import java.util.Map;

public class SilentEnrollmentActivity extends UICallbackActivity {
    private static final Logger m_logger = Logger.getLogger(SilentEnrollmentActivity.class);

    /**
     * These fields hold the admin extras values as they arrive; only useSSL is rewritten, to
     * "true" or "false".
     */
    private String cemAuthtoken;
    private String user;
    private String ip;
    private String port;
    private String path;
    private String password;
    private String pin;
    private String token;
    private String useSSL;
    private TopInfoCustom logoText;
    /**
     * Sent whole to MDMEnrollActivity as a Serializable extra; its "state" entry is always
     * "MDMsuccess", and "port" stays a string here while the preference stores keep it as an int.
     */
    public HashMap<String, String> silentEnrollMap = new HashMap<>();
    public Boolean isCitrixMAMRequired;
    /**
     * The spinner view's background is cast to AnimationDrawable, so the layout must give that
     * view a frame-animation background or onCreate fails at the cast.
     */
    AnimationDrawable frameAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_logger.d("onCreate");
        setContentView(R.layout.add_account_activity);

        logoText = (TopInfoCustom) findViewById(R.id.logoText);
        // Clears the header text so the loading screen shows no title while enrollment runs.
        logoText.setText(null);
        View loading = findViewById(R.id.spinner);
        frameAnimation = (AnimationDrawable) loading.getBackground();

        Bundle extras = getIntent().getExtras();

        // A launch without extras cannot be enrolled, so the local work data is wiped instead of
        // leaving a half-configured profile.
        if (extras != null) {
            silentEnroll(extras);
        } else {
            // Selective Wipe as extras value is null
            EMMProviderFactory.getEMMType(this).selectiveWipe(KernelService.shtp, this, true);
            m_logger.e("Performed Selective wipe : Unable to fetch Silent Enrollment values");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // To make mimic the wide transition on other tablet screens.
        Utils.setupGreyStripIfTablet(this, R.id.widthView);
        // The fade transition is applied on both resume and pause, so entering and leaving this
        // screen animate the same way.
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        frameAnimation.start();

    }

    private void silentEnroll(Bundle extras) {

        m_logger.d("silentEnroll");
        // Every value below is read from this PersistableBundle as a string, including booleans
        // and the port; a missing key yields null from get and getString.
        PersistableBundle adminExtrasBundle = (PersistableBundle) extras.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        user = (String) adminExtrasBundle.get("user");
        ip = (String) adminExtrasBundle.get("ip");
        port = (String) adminExtrasBundle.get("port");
        path = (String) adminExtrasBundle.get("path");
        password = (String) adminExtrasBundle.get("password");
        pin = (String) adminExtrasBundle.get("pin");
        token = (String) adminExtrasBundle.get("token");
        // The comparison is case-sensitive, so "true" becomes "true" and "TRUE" becomes "false".
        useSSL = Boolean.toString((adminExtrasBundle.getString("usePortSSL")).equals("true"));
        cemAuthtoken = (String) adminExtrasBundle.get("cemAuthToken");

        silentEnrollMap.put("user", user);
        silentEnrollMap.put("ip", ip);
        silentEnrollMap.put("port", port);
        silentEnrollMap.put("path", path);
        silentEnrollMap.put("password", password);
        silentEnrollMap.put("pin", pin);
        silentEnrollMap.put("token", token);
        silentEnrollMap.put("usePortSSL", useSSL);
        silentEnrollMap.put("state", "MDMsuccess");
        silentEnrollMap.put("AZURE_TOKEN", adminExtrasBundle.getString("AZURE_TOKEN"));
        silentEnrollMap.put("athena", adminExtrasBundle.getString("athena"));
        silentEnrollMap.put("cemAuthToken", cemAuthtoken);

        // Any value other than "false" counts as true.
        boolean agCheckServCert = !(adminExtrasBundle.getString("agCheckServCert")).equals("false");
        boolean checkServCert = !(adminExtrasBundle.getString("checkServCert")).equals("false");
        boolean autoDiscoveryException = !(adminExtrasBundle.getString("autoDiscoveryException")).equals("false");
        boolean discoveryException = !(adminExtrasBundle.getString("discoveryExceptionOccurred")).equals("false");

        // The four flags are stored before any ADS query is saved. As an example of the parsing
        // above, "False" or "no" both become true, because only the exact string "false" turns a
        // flag off.
        DiscoveryManager.setAGCheckServerCert(this, agCheckServCert);
        DiscoveryManager.setCheckServerCert(this, checkServCert);
        DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(this, autoDiscoveryException);
        DiscoveryManager.setDiscoveryExceptionOccured(this, discoveryException);


        // The empty default means a missing adsQuery skips saving, and the discovery client is
        // built only when a query is present.
        String adsQuery = adminExtrasBundle.getString("adsQuery", "");
        if (!TextUtils.isEmpty(adsQuery)) {
            AutoDiscoverClient autoDiscoverClientClient = new AutoDiscoverClient(MultiModeFactory.buildClient(),
                    AutomationProviderFactory.build());
            autoDiscoverClientClient.saveADSQueryParam(this, adsQuery);
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("ip", (String) adminExtrasBundle.get("ip"));
        edit.putString("path", (String) adminExtrasBundle.get("path"));
        // "8443" is stored as the int 8443; a non-numeric port throws NumberFormatException here,
        // so nothing below runs and MDMEnrollActivity is never started.
        edit.putInt("port", Integer.parseInt((String) adminExtrasBundle.get("port")));
        edit.putBoolean("usePortSSL", Boolean.parseBoolean(adminExtrasBundle.getString("usePortSSL")));
        edit.apply();

        BaiduPrivacyPolicyProvider.extractAdminExtras(getApplicationContext(), adminExtrasBundle);

        // The same four connection values are written again to the store returned by
        // getDirectbootSharedPref, so both stores hold matching ip, path, port and SSL settings.
        SharedPreferences sp = com.pelvaro.work.common.androidkeystore.crypto.Utils.getDirectbootSharedPref();
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(sp, "ip", (String) adminExtrasBundle.get("ip"), true);
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(sp, "path", (String) adminExtrasBundle.get("path"), true);
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putInt(sp, "port", Integer.parseInt((String) adminExtrasBundle.get("port")), true);
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putBoolean(sp, "usePortSSL", Boolean.parseBoolean(adminExtrasBundle.getString("usePortSSL")), true);

        // The user name goes both to the secret vault and to the same store as the connection
        // values.
        GenericSecretVault.setStringValue(this, "username", (String) adminExtrasBundle.get("user"));
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(sp, "username", (String) adminExtrasBundle.get("user"), true);

        /* Mark Android Work as enabled on the server */
        WorkUtils.setServerAWEnabled(this, true);
        /* AW app version */
        WorkUtils.setAWVersion(this, adminExtrasBundle.getString(ManageProvisioningActivity.AW_VERSION));
        // These keys come from ManageProvisioningActivity constants; the COSU id and domains
        // default to "" and enrollmentType to "0" when absent.
        WorkUtils.setAWMangementType(this, adminExtrasBundle.getString(ManageProvisioningActivity.AW_MANAGED_TYPE));
        WorkUtils.setEnrollmentMode(this, adminExtrasBundle.getString(ManageProvisioningActivity.ENROLLMENT_MODE));
        WorkUtils.setCosuDeviceId(this, adminExtrasBundle.getString(ManageProvisioningActivity.AW_COSU_DEVICE_ID, ""));
        WorkUtils.setUPNDomain(this, adminExtrasBundle.getString("upn_domain", ""));
        WorkUtils.setEmailDomain(this, adminExtrasBundle.getString("email_domain", ""));
        WorkUtils.setEnrollmentType(this, adminExtrasBundle.getString("enrollmentType", "0"));
        // parseBoolean returns false for null, so a missing flag records that MAM is not required.
        WorkUtils.setCitrixMAMRequired(this, Boolean.parseBoolean(adminExtrasBundle.getString("citrixMamRequired")));

        // The server mode is written only when the key is present, so an earlier stored mode
        // survives its absence.
        if ((adminExtrasBundle.getString("server_mode")) != null) {
            WorkUtils.setServerMode(this, adminExtrasBundle.getString("server_mode"));
        }

        // Can return null when no IdP configuration is provided; the bundle then carries a null
        // parcelable under "idpConfiguration".
        IDPConfiguration idpConfiguration = generateIdpConfigData(adminExtrasBundle);

        Bundle revisedBundle = new Bundle();
        revisedBundle.putParcelable("idpConfiguration", idpConfiguration);

        // Crash reporting is enabled only when Utils.isCustomerNonFedRamp is true and the flag is
        // "true" ignoring case; either condition false disables it.
        CrashReportingHelper.setCrashReportingEnabled(this, Utils.isCustomerNonFedRamp(this) && Boolean.parseBoolean(adminExtrasBundle.getString("ENABLE_CRASH_REPORTING")));
        AnalyticsUtil.setAnalyticsEnabled(this, Boolean.parseBoolean(adminExtrasBundle.getString("ENABLE_WORXHOME_GA")));

        m_logger.d("T&C flag in AE ? " + Boolean.parseBoolean(adminExtrasBundle.getString("TANDC_AcceptanceStatus")));
        // The terms-and-conditions status is logged and stored with the same parsing, so a missing
        // key records false.
        EnrollUtil.setTANDCAcceptanceStatus(Boolean.parseBoolean(adminExtrasBundle.getString("TANDC_AcceptanceStatus")), this);

        WorkUtils.setShouldUseEmailForSamlAuth(this, Boolean.parseBoolean(adminExtrasBundle.getString("useEmailForSaml")));
        m_logger.i("Should set email for saml auth: " + WorkUtils.getShouldUseEmailForSamlAuth(this));

        // The enrolled flag is set here, before MDMEnrollActivity runs, together with the App C
        // and AG URLs below.
        WorkUtils.setMDMEnrolled(this, true);

        //Store App C URL and AG URL
        WorkUtils.setAppCURL(this, adminExtrasBundle.getString("appcURL"));
        WorkUtils.setAGURL(this, adminExtrasBundle.getString("agURL"));

        //make ADS refresh call for Profile owner
        runADSRefreshService(this);
        // Both background tasks start before the next activity launches and keep running after
        // finish.
        loadZDMData();

        // MDMEnrollActivity receives the map, the bundle with the IdP configuration, and
        // enroll=true.
        Intent enrollIntent = new Intent(this, MDMEnrollActivity.class);
        enrollIntent.putExtra("silentEnrollmentMap", silentEnrollMap);
        enrollIntent.putExtra("Bundle", revisedBundle);
        enrollIntent.putExtra("enroll", true);
        startActivity(enrollIntent);
        // Finishing removes this screen from the back stack, so Back from the enrollment screen
        // does not return to it.
        finish();
    }

    /**
     * Builds an IDPConfiguration from flat string keys in the admin extras and saves it through
     * AzureEnrollment.updateIDPConfigurationPreferences before returning it; returns null when the
     * bundle is null or the config flag is off.
     */
    private IDPConfiguration generateIdpConfigData(PersistableBundle adminExtrasBundle) {
        IDPConfiguration idpConfig = null;

        if (adminExtrasBundle == null) {
            m_logger.i("Nothing to generate as IdP config is empty");
            return null;
        } else {
            // Only "true", in any case, counts as present; a missing key parses to false and
            // returns null.
            boolean isIdpConfigParam = Boolean.parseBoolean(adminExtrasBundle.getString("idpConfigPresent"));
            if (!isIdpConfigParam) {
                m_logger.i("IDP config is not present in the bundle");
                return null;
            }

            Map<String, String> additionalParamMap = new HashMap<String, String>();
            // Keys beginning with "additional_params" lose those 17 characters:
            // "additional_paramsprompt" maps to "prompt", and "additional_params_x" maps to "_x".
            for (String key : adminExtrasBundle.keySet()) {
                if (key.startsWith("additional_params")) {
                    additionalParamMap.put(key.substring(17), adminExtrasBundle.getString(key));
                }
            }
            // ssoEnabled is true only for the exact string "1"; "true" gives false. Missing string
            // keys pass null into the constructor.
            idpConfig = new IDPConfiguration(adminExtrasBundle.getString("authorization_endpoint"),
                    adminExtrasBundle.getString("clientId"),
                    adminExtrasBundle.getString("discoveryUrl"),
                    adminExtrasBundle.getString("idpType"),
                    adminExtrasBundle.getString("redirect_uri"),
                    adminExtrasBundle.getString("responseType"),
                    adminExtrasBundle.getString("scopes_supported"),
                    adminExtrasBundle.getString("secret"),
                    "1".equals(adminExtrasBundle.getString("ssoEnabled")),
                    adminExtrasBundle.getString("tenantId"),
                    adminExtrasBundle.getString("token_endpoint"),
                    adminExtrasBundle.getString("end_session_endpoint"),
                    additionalParamMap);
            // The preferences are written before returning, so they are stored even if the caller
            // ignores the result.
            AzureEnrollment.updateIDPConfigurationPreferences(this, idpConfig);

            return idpConfig;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }


    /**
     * Loads ZDM attributes off the main thread; the anonymous Runnable keeps a reference to this
     * activity, which it uses as the context.
     */
    private void loadZDMData() {
        Thread zdmValuesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getServerInfo is called once for the load and again for the log; any
                    // exception, including one from a missing server, is caught and only logged at
                    // debug level.
                    TellelinHelper.loadZDMAttributes(SilentEnrollmentActivity.this, TellelinHelper.getServerInfo(SilentEnrollmentActivity.this).getServer());
                    m_logger.d("Server is: " + TellelinHelper.getServerInfo(SilentEnrollmentActivity.this).getServer());
                } catch (Exception e) {
                    m_logger.d("Exception: " + e.toString());
                }
            }
        });
        zdmValuesThread.start();
    }

    /**
     * make ADS refresh call after successfull silent enrollment
     *
     * @param context calling context
     */
    private void runADSRefreshService(Context context) {
        m_logger.d("Make ADS call for Profile owner");
        Intent serviceIntent = new Intent(context, ADSRefreshWakefulService.class);
        // The intent carries no extras, so the service does its refresh with only the context and
        // its own stored settings.
        ADSRefreshWakefulService.enqueueWork(context, serviceIntent);
    }
}
