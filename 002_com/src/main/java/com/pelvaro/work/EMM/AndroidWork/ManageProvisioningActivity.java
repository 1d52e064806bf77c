/*
 * Starts Android managed-profile provisioning and packs the enrollment state this app holds into
 * the admin-extras bundle that the platform passes to the new profile. onCreate reads a string map
 * from the silentEnrollmentMap extra and an optional IdP configuration from the intent extras.
 * provisionManagedProfile chains getPersistableBundle, addIdpConfigData and
 * getAwProvisioningIntent to build one ACTION_PROVISION_MANAGED_PROFILE intent. In COPE mode the
 * intent skips user consent and carries an affiliation ID shared with the device owner, and lock
 * task and the preferred-activity setup are undone before launch. SilentEnrollmentActivity reads
 * the same string keys back inside the profile, so renaming a key on only one side drops that
 * value without any error.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.view.View;
import android.widget.Toast;

import com.pelvaro.work.BaiduPrivacyPolicyProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.DeviceOwnerActivity;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.service.ADSRefreshWakefulService;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ManageProvisioningActivity extends UICallbackActivity {

    private static final Logger m_logger = Logger.getLogger(ManageProvisioningActivity.class);

    /**
     * Bundle keys that SilentEnrollmentActivity reads through these same constants when it
     * restores state inside the profile. The other keys are plain literals on both sides and have
     * to be kept in step by hand.
     */
    public static final String AW_COSU_DEVICE_ID = "cosuDeviceId";
    public static final String ENROLLMENT_MODE = "enrollmentMode";
    public static final String AW_MANAGED_TYPE = "AWManagedType";
    public static final String LOCATION_PERMISSION = "LocationPermission";
    public static final String AW_VERSION = "AWVersion";
    private TopInfoCustom logoText;

    /**
     * Taken from the background of R.id.spinner in onCreate, started in onResume and stopped in
     * onPause, so it is only usable after onCreate has assigned it.
     */
    AnimationDrawable frameAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_logger.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account_activity);

        logoText = (TopInfoCustom) findViewById(R.id.logoText);
        logoText.setText(null);
        View loading = findViewById(R.id.spinner);
        frameAnimation = (AnimationDrawable) loading.getBackground();

        Bundle optionalBundle = getIntent().getExtras();
        // Precondition: the launching intent must carry a string map under silentEnrollmentMap,
        // because getPersistableBundle reads from it with no null check. The unchecked cast
        // assumes the serialized value is a HashMap of strings.
        HashMap<String, String> enrollmentMap =
                (HashMap<String, String>) getIntent().getSerializableExtra("silentEnrollmentMap");

        Intent provisionManagedProfileIntent = provisionManagedProfile(enrollmentMap, optionalBundle);

        // The intent is used only if some activity on the device can handle managed-profile
        // provisioning. Otherwise a toast is shown and this activity is not finished.
        if (provisionManagedProfileIntent.resolveActivity(getPackageManager()) != null) {
            // The stored username is removed from the vault before provisioning.
            // SilentEnrollmentActivity writes it again from the user entry of the admin extras.
            GenericSecretVault.deleteItem(ManageProvisioningActivity.this, "username");

            // With a testingMode extra the whole bundle is still built, so the bundle-building
            // code runs, but nothing is launched and the launcher state is left unchanged.
            if (!this.getIntent().hasExtra("testingMode")) {
                // Runs before the provisioning activity starts, so in COPE mode lock task mode has
                // already ended and the preferred activities have been cleared when the system
                // flow takes over.
                disableLauncherForCopeMode(this);
                startActivityForResult(provisionManagedProfileIntent, 0);
                finish();
            } else {
                m_logger.d("provisionManagedProfile method under test mode");
                finish();
            }
        } else {
            Toast.makeText(this,
                    "Device provisioning is not enabled. Stopping.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // To make mimic the wide transition on other tablet screens.
        Utils.setupGreyStripIfTablet(this, R.id.widthView);
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        frameAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        frameAnimation.stop();
    }

    /**
     * Acts only in COPE mode, and otherwise returns without changes. It leaves lock task mode,
     * returns DeviceOwnerActivity to its manifest-declared enabled state, clears this package's
     * persistent preferred activities and blocks removal of the managed profile.
     */
    private void disableLauncherForCopeMode(Context context) {
        if (EMMUtil.isCopeMode(context) == false) {
            m_logger.i("Not COPE mode");
            return;
        }

        // stopLockTask is called on this activity, not on the passed context, so it ends lock task
        // mode for the task this activity runs in.
        stopLockTask();

        m_logger.i("COPE mode detected. Disabling persistent preferred activity");
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = AndroidWorkProvider.getComponentName(context);

        PackageManager pm = context.getPackageManager();
        // COMPONENT_ENABLED_STATE_DEFAULT puts the component back to the enabled state declared in
        // the manifest. DONT_KILL_APP keeps this process alive while the setting changes.
        pm.setComponentEnabledSetting(
                new ComponentName(context.getPackageName(),
                        DeviceOwnerActivity.class.getName()),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);

        m_logger.i("Clearing DeviceOwnerActivity as preferred activity....");
        // Removes every persistent preferred activity the admin registered for this package, so
        // DeviceOwnerActivity is no longer forced as the target of the intents it was registered
        // for.
        dpm.clearPackagePersistentPreferredActivities(deviceAdmin, context.getPackageName());

        // Set through the device admin component, this restriction stops the user from removing
        // the managed profile that is about to be created.
        dpm.addUserRestriction(deviceAdmin, UserManager.DISALLOW_REMOVE_MANAGED_PROFILE);
    }

    /**
     * Order matters here. getPersistableBundle creates the bundle, addIdpConfigData adds to it,
     * and getAwProvisioningIntent adds the COPE and privacy-policy keys before attaching it.
     */
    private Intent provisionManagedProfile(Map<String, String> provisioningData, Bundle optionalBundle) {

        m_logger.d("provisionManagedProfile method");
        PersistableBundle extraBundle = getPersistableBundle(provisioningData);
        addIdpConfigData(optionalBundle, extraBundle);
        return getAwProvisioningIntent(extraBundle);
    }

    /**
     * Writes idpConfigPresent as the string true or false so the receiving side knows whether to
     * rebuild an IDPConfiguration. Every IdP field is stored as a string, with SSO encoded as 1 or
     * 0. Each additional parameter gets the prefix additional_params, so key prompt is stored as
     * additional_paramsprompt, and SilentEnrollmentActivity strips the prefix again.
     */
    private void addIdpConfigData(Bundle optionalBundle, PersistableBundle extraBundle) {

        if (optionalBundle != null && optionalBundle.getParcelable("idpConfiguration") != null) {
            // Flag that IdP config data is present
            extraBundle.putString("idpConfigPresent", String.valueOf(true));
            m_logger.i("Adding idp config data into bundle");
            IDPConfiguration idpConfiguration = optionalBundle.getParcelable("idpConfiguration");
            extraBundle.putString("ssoEnabled", idpConfiguration.isSSOEnabled() ? "1" : "0");
            extraBundle.putString("authorization_endpoint", idpConfiguration.getAuthEndpoint());
            extraBundle.putString("end_session_endpoint", idpConfiguration.getLogoutEndpoint());
            extraBundle.putString("discoveryUrl", idpConfiguration.getDiscoveryURL());
            extraBundle.putString("clientId", idpConfiguration.getClientId());
            extraBundle.putString("tenantId", idpConfiguration.getTenantId());
            extraBundle.putString("idpType", idpConfiguration.getIdpType());
            extraBundle.putString("redirect_uri", idpConfiguration.getRedirectURI());
            extraBundle.putString("responseType", idpConfiguration.getResponseType());
            extraBundle.putString("token_endpoint", idpConfiguration.getTokenEndpoint());
            extraBundle.putString("secret", idpConfiguration.getSecret());
            extraBundle.putString("scopes_supported", idpConfiguration.getScope());
            if (idpConfiguration.getAdditionalParameters().size() > 0) {
                for (String key : idpConfiguration.getAdditionalParameters().keySet()) {
                    extraBundle.putString("additional_params" + key, idpConfiguration.getAdditionalParameters().get(key));
                }
            }
        } else {
            // Flag that no IdP config data is present
            extraBundle.putString("idpConfigPresent", String.valueOf(false));
            m_logger.i("Nothing to add as IdP config is empty");
        }
    }

    /**
     * On Android M and later the admin is named by a ComponentName for AdminFunction; older
     * releases get only the package name. EXTRA_DEVICE_ADMIN is added as well, using the component
     * from AndroidWorkProvider.
     */
    public Intent getAwProvisioningIntent(PersistableBundle extraBundle) {
        Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        if (Util.ATLEAST_MARSHMALLOW) {
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    new ComponentName(this, AdminFunction.class));
        } else {
            provisioningIntent.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    getApplicationContext().getPackageName());
        }

        // In COPE mode the profile is created next to an existing device owner. The copeMode flag
        // tells the profile side about this, user consent is skipped, and an affiliation ID is
        // added so both owners share one value.
        if( EMMUtil.isCopeMode(this)) {
            extraBundle.putBoolean("copeMode", true);
            m_logger.d("Skipping user consent for profile inflation");

            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, true);

            addAffiliationIds(extraBundle);
        }

        // Adds the privacy-policy provider's admin extras to the same bundle, using the
        // application context, before the bundle is attached to the intent.
        BaiduPrivacyPolicyProvider.stuffAdminExtras(getApplicationContext(), extraBundle);

        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                AndroidWorkProvider.getComponentName(this));

        provisioningIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extraBundle);
        return provisioningIntent;
    }

    /**
     * Affiliation IDs need Android O or later, so on older releases the method returns without
     * adding anything. It reuses an ID the device owner already has, so provisioning again keeps
     * the same value. If there is none, it draws a random number from 0 to 999999 (for example
     * 48213 becomes the string 48213) and registers it as the owner's only affiliation ID. The
     * chosen value is sent to the profile under affiliationId.
     */
    private void addAffiliationIds(PersistableBundle extraBundle) {
        if (!Util.ATLEAST_OREO) {
            m_logger.d("Affiliation not possible for pre Oreo devices");
            return;
        }

        m_logger.i("Adding affiliation IDs in COPE mode");

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName admin = AndroidWorkProvider.getComponentName(this);

        Set<String> affiliationIds = dpm.getAffiliationIds(admin);

        String uniqueAffiliationId;

        if (affiliationIds.size() > 0) {
            // Set iteration order is unspecified, so if more than one ID is stored, any one of
            // them may be picked.
            uniqueAffiliationId = affiliationIds.iterator().next();
        } else {
            int randomNumber = new SecureRandom().nextInt(1000000);
            // Pick a random string value for device owner and profile owner to bind to the same user
            uniqueAffiliationId = Integer.toString(randomNumber);
            dpm.setAffiliationIds(admin, Collections.singleton(uniqueAffiliationId));
        }

        extraBundle.putString("affiliationId", uniqueAffiliationId);
    }


    /**
     * Copies the credential and server entries from the map as they are, and absent keys become
     * null values rather than being skipped. The rest comes from local settings and is turned into
     * strings, with booleans written as true or false, because the receiving side reads almost
     * everything back with getString.
     */
    public PersistableBundle getPersistableBundle(Map<String, String> provisioningData) {
        PersistableBundle extraBundle = new PersistableBundle();
        extraBundle.putString("user", provisioningData.get("user"));
        extraBundle.putString("password", provisioningData.get("password"));
        extraBundle.putString("token", provisioningData.get("token"));
        extraBundle.putString("pin", provisioningData.get("pin"));
        extraBundle.putString("ip", provisioningData.get("ip"));
        extraBundle.putString("path", provisioningData.get("path"));
        extraBundle.putString("port", provisioningData.get("port"));
        extraBundle.putString("usePortSSL", provisioningData.get("usePortSSL"));
        extraBundle.putString("AZURE_TOKEN", provisioningData.get("AZURE_TOKEN"));
        extraBundle.putString("cemAuthToken", provisioningData.get("cemAuthToken"));
        extraBundle.putString("athena", provisioningData.get("athena"));
        m_logger.d("T&C flag in AE ? " + provisioningData.get("TANDC_AcceptanceStatus"));
        extraBundle.putString("TANDC_AcceptanceStatus", provisioningData.get("TANDC_AcceptanceStatus"));
        extraBundle.putString("useEmailForSaml", String.valueOf(WorkUtils.getShouldUseEmailForSamlAuth(this)));
        extraBundle.putString("agCheckServCert", Boolean.toString(DiscoveryManager.getAGCheckServerCert(this)));
        extraBundle.putString("checkServCert", Boolean.toString(DiscoveryManager.getCheckServerCert(this)));
        extraBundle.putString("autoDiscoveryException", Boolean.toString(DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(this)));
        extraBundle.putString("discoveryExceptionOccurred", Boolean.toString(DiscoveryManager.getDiscoveryExceptionOccured(this)));
        extraBundle.putString("appcURL", WorkUtils.getAppCURL(this));
        extraBundle.putString("agURL", WorkUtils.getAGURL(this));
        // A new ADSRefreshWakefulService object is created only to compute the ADS query URL; the
        // service is not started here.
        extraBundle.putString("adsQuery", new ADSRefreshWakefulService().getServerURLForADSQuery(this));

        // Stores the raw permission-check result, PERMISSION_GRANTED or PERMISSION_DENIED, as an
        // int. Before Android M the key is absent.
        if (Util.ATLEAST_MARSHMALLOW) {
            // Pass the information of location permission
            extraBundle.putInt(LOCATION_PERMISSION, checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        }

        extraBundle.putString(AW_VERSION, WorkUtils.getAWVersion(this));
        extraBundle.putString(AW_MANAGED_TYPE, WorkUtils.getAWManagementType(this));
        extraBundle.putString(ENROLLMENT_MODE, WorkUtils.getEnrollmentMode(this));
        extraBundle.putString(AW_COSU_DEVICE_ID, WorkUtils.getCosuDeviceId(this));
        extraBundle.putString("upn_domain", WorkUtils.getUPNDomain(this));
        extraBundle.putString("email_domain", WorkUtils.getEmailDomain(this));
        extraBundle.putString("enrollmentType", WorkUtils.getEnrollmentType(this));
        extraBundle.putString("citrixMamRequired", Boolean.toString(WorkUtils.isCitrixMAMRequired(this)));
        // server_mode is written only for multi-mode enrollment, and the profile side checks it
        // for null before applying it.
        if (MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode()) {
            extraBundle.putString("server_mode", WorkUtils.getServerMode(this));
        }
        extraBundle.putString("ENABLE_WORXHOME_GA", Boolean.toString(AnalyticsUtil.isAnalyticsEnabled(this)));
        extraBundle.putString("ENABLE_CRASH_REPORTING", Boolean.toString(CrashReportingHelper.isCrashReportingEnabled(this)));
        return extraBundle;
    }

}
