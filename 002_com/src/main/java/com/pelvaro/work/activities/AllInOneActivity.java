/*
 * Hosts the main signed-in screen. It puts exactly one content fragment into the main container:
 * an MDM-only view, an app grid, or a store page, chosen from the controller's server type, with a
 * web-UI mode that adds none. A small loader-state machine spans onUserLeaveHint, onStop and
 * onResume, so a store page the user opened and then left is reloaded when they come back. The
 * store URL arrives from an asynchronous loader and is either handed to the fragment at once or
 * parked until the fragment can take it. A second loader fetches branding. onCreate and onResume
 * also handle relaunch intents, offline sign-in redirection, device-owner provisioning completion,
 * password compliance and policy-driven permission requests.
 */
package com.pelvaro.work.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvaro.auth.Route;
import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkPasswordComplianceIntentService;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.OnServiceBoundListener;
import com.pelvaro.work.EMM.AndroidWork.cope.ResponseListener;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.appmanagement.TiffanyStoreLoader;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.DevicePasswordTokenHelper;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagJob;
import com.pelvaro.work.fragments.ContentFragment;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.fragments.DrawerFragment;
import com.pelvaro.work.fragments.MDMOnlyFragment;
import com.pelvaro.work.fragments.TiffanyStoreFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.job.SafetyNetAttestJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.google.android.material.navigation.NavigationView;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.singletons.TellelinSingletonManager;
import com.tellelin.certificate.Cert;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.monitor.Monitor;
import com.tellelin.rtlutils.RtlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Integrated Web and native UI activity whose UI adapts according to the
 * ServerType being communicated to.
 */
public class AllInOneActivity extends AuthControlledSlidingActivity implements DrawerFragment.DrawerCallbacks {
    /**
     * Boolean extra. A fresh instance launched with it finishes straight away in onCreate. A
     * running instance that receives it in onNewIntent opens the drawer, provided the store
     * fragment is showing.
     */
    public static final String INTENTPARAM_MENUNAV = "MenuNav";
    /**
     * Boolean extra. A fresh instance finishes on it. onNewIntent passes it to the showing store
     * fragment as "load finished", and may then show the workspace dialog.
     */
    public static final String INTENTPARAM_STORE_LOADED = "StoreLoaded";
    public static final int SUCCESS_DELAY_TIME = 1000;
    /**
     * Fragment tag of the store page. It is also read as a boolean extra key by ifShowStoreIntent.
     * loadTiffanyStoreFragment uses the same value as a literal, so both must change together.
     */
    public static final String TAG_FRAGMENT_TIFFANYSTORE = "tiffanyStore";
    private static final String TAG_DRAWER_FRAGMENT = "tag_drawer_fragment";
    private static final String TAG_CONTENT_FRAGMENT = "tag_content_fragment";

    /**
     * Loader ids must differ inside this activity's LoaderManager. The store id is derived as 1 +
     * 1 = 2.
     */
    private static final int LOADER_ID_BRANDING = 1;
    private static final int LOADER_ID_TIFFANY_STORE = LOADER_ID_BRANDING + 1;

    // We need to know the state of the store and activity loaders in order to
    // know how to behave when the activity resumes.
    private static final int LOADER_STATE_INITIALIZED = 0;
    /**
     * Transitions: setTiffanyStoreFragment sets STARTED_BY_USER. onUserLeaveHint moves it to
     * USER_LEAVING_ACTIVITY. onStop moves that to RELOAD. onResume reads the value and resets to
     * INITIALIZED, and so does the store loader's onLoadFinished.
     */
    private static final int LOADER_STATE_STARTED_BY_USER = 1;
    private static final int LOADER_STATE_USER_LEAVING_ACTIVITY = 2;
    private static final int LOADER_STATE_RELOAD = 3;
    private static final Logger m_logger = Logger.getLogger(AllInOneActivity.class);
    private static final String TAG_FRAGMENT_MYAPPS = "myApps";
    private static final String TAG_FRAGMENT_WEBUI = "webUI";
    private static final String TAG_FRAGMENT_MDMONLY = "MDMOnly";
    private AllInOneController m_controller;
    /**
     * volatile, so a write on one thread is visible to reads on any other thread without extra
     * locking.
     */
    private volatile int m_loaderState = LOADER_STATE_INITIALIZED;
    /**
     * Branding values are written only by BrandingLoaderCallback on a successful load. Each colour
     * is applied only when its matching "has" flag is true, so an unset int colour of 0 is never
     * used.
     */
    private Bitmap m_brandingLogoBmp;
    private boolean m_hasBrandingColorBg;
    private int m_brandingColorBg;
    private boolean m_hasBrandingColorText;
    private int m_brandingColorText;
    /**
     * Non-null while a store load is in flight. startTiffanyStoreLoader does nothing while it is
     * set. onLoadFinished and cancelLoader both clear it.
     */
    private DSClientExecutionContext m_dsContextStoreLoader;
    private LoaderManager.LoaderCallbacks<BrandingLoader.BrandingLoaderResult> m_brandingLoaderCallback;
    /**
     * Reused across store loads. onResume nulls it when forcing a reload, so a new callback is
     * built.
     */
    private LoaderManager.LoaderCallbacks<TiffanyStoreLoader.TiffanyStoreLoaderResult> m_storeLoaderCallback;
    /**
     * Fragment instances are cached and re-added by replace. Switching back and forth therefore
     * keeps one instance of each.
     */
    private WebstoreAndAppsGridFragment m_myAppsFragment;
    private TiffanyStoreFragment m_tiffanyFragment;
    /**
     * Holds a loaded store URL while the store fragment cannot yet accept it.
     * loadStoreUrlIfPossible hands it over once and clears it.
     */
    private String m_storeUrl;
    private MDMOnlyFragment m_mdmOnlyFragment;
    /**
     * These views and fragments are assigned only in onCreate, and the drawer-related ones only
     * when the layout has a drawer. Otherwise they stay null, which is why later code checks them.
     */
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    DrawerFragment drawerFragment;
    NavigationView navigationViewContainer;
    ContentFragment contentFragment;

    /**
     * Forwards the configuration change to the current ActionBar enabled
     * fragment and, on tablets, adjusts the action bar icon margins.
     *
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super runs first so the activity's own configuration handling is done before the
        // fragment and margin updates.
        super.onConfigurationChanged(newConfig);

        // Only the fragment in the main container is notified. The drawer and content fragments
        // are not.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment);

        // Notify the ActionBar enabled fragment about configuration change, and let it handle the rest
        if (currentFragment != null && currentFragment.isAdded() && currentFragment instanceof ActionBarFragmentUICallback) {
            ActionBarFragmentUICallback actionBarFragment = (ActionBarFragmentUICallback) currentFragment;
            actionBarFragment.onConfigurationChanged(newConfig);
        }

        // On tablets the action bar's custom view is re-laid out for the current direction. For
        // RTL the "right" dimension becomes the left margin, and the opposite margin is zeroed so
        // a value left from the previous direction does not remain.
        if (DeviceUtils.isTablet()) {
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
                View customView = getSupportActionBar().getCustomView();
                if (customView != null) {
                    View dropDownArrow = customView.findViewById(R.id.dropdown_arrow);
                    View helpIcon = customView.findViewById(R.id.help);
                    // mirror the margins for right-to-left layouts

                    if (dropDownArrow != null) {
                        // The cast requires the arrow's parent to be a RelativeLayout. Any other
                        // parent type throws ClassCastException.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dropDownArrow.getLayoutParams();
                        if (RtlUtil.isRTL()) {
                            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.tablet_nav_menu_dropdown_arrow_margin_right);
                            layoutParams.rightMargin = 0;
                        } else {
                            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.tablet_nav_menu_dropdown_arrow_margin_right);
                            layoutParams.leftMargin = 0;
                        }
                    }

                    if (helpIcon != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) helpIcon.getLayoutParams();
                        if (RtlUtil.isRTL()) {
                            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.tablet_nav_menu_help_icon_margin_right);
                            layoutParams.rightMargin = 0;
                        } else {
                            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.tablet_nav_menu_help_icon_margin_right);
                            layoutParams.leftMargin = 0;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        m_logger.d("onCreate()");

        // The controller is built before either branch so that profile id and server type are
        // available on every path, including the finishing one.
        m_controller = new AllInOneController(this, savedInstanceState);
        // A new instance started with a menu-navigation or store-loaded extra does no setup. It
        // still calls super.onCreate, which Android requires before finish(). Those extras only
        // act in onNewIntent of an existing instance.
        if (isMenuNavigationClick(getIntent()) || isStoreLoaded(getIntent())) {
          super.onCreate(savedInstanceState);
          finish();
        } else {
            super.onCreate(savedInstanceState);

            // With user entropy on, the entropy vault closed and the user signed in, the activity
            // hands off to an offline-only sign-in and returns. Returning keeps the layout,
            // fragments and loaders from being set up for this instance.
            if (GenericSecretVault.getUserEntropyEnabled(this) && !EntropySecretVault.isOpen()
                    && WorkUtils.isSecureHubSignedIn(this)) {
                m_logger.d("UE is on and cookie is not sync, now start offline auth");
                final Intent signinIntent = SignInActivity.getLaunchIntent(this,
                        new SignInActivityParams(m_controller.getProfileId(), false,
                                SignInActivity.SignInMode.OFFLINE_ONLY, 10011));

                startActivity(signinIntent);
                finish();
                return;
            }

            // The policy refresh runs once per flag. Clearing the flag keeps later creations from
            // refreshing again.
            if (WorkUtils.isNeededRefreshPolicy(this)) {
                TellelinHelper.refreshMDMPolicies(this);
                WorkUtils.setRefreshPolicy(this, false);
            }


            // This may start CosuActivity and call finish(). finish() does not stop the rest of
            // onCreate from running.
            disableLockTaskModeInDeviceOwnerMode();
            // Portrait is forced only when the resource asks for it, and it is skipped on exactly
            // API 26 (Build.VERSION_CODES.O). Every other version, including 27, gets the lock.
            if (getResources().getBoolean(R.bool.portrait_only) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Registered here and cleared in onDestroy, so the singleton's reference spans this
            // instance's lifetime.
            TellelinSingletonManager.getInstance().setBaseActivityInstance(this);
            initializeAuthHandler(m_controller.getProfileId());
            // The content view must be set before any findViewById below, or those lookups return
            // null.
            setContentView(R.layout.all_in_one_activity_view);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            // The drawer is optional in the layout. Only when it exists are the navigation view,
            // home button, content fragment and drawer fragment set up. Without it drawerFragment
            // stays null for the rest of the activity.
            drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);

            if (drawerLayout != null) {
                navigationViewContainer = (NavigationView) findViewById(R.id.nav_view_container);
                navigationViewContainer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        return true;
                    }
                });

                // set up the home button that opens the drawer
                final ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    // The home button opens the drawer through onOptionsItemSelected.
                    ab.setHomeAsUpIndicator(R.drawable.ico_trash);
                    ab.setDisplayHomeAsUpEnabled(true);
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                contentFragment = ContentFragment.newInstance();
                // Added under a tag so onDrawerItemClicked can find it later. commit() is
                // asynchronous, so the fragment is not attached until the transaction runs.
                fragmentManager.beginTransaction()
                        .add(R.id.content_fragment_container, contentFragment, TAG_CONTENT_FRAGMENT)
                        .commit();

                // The drawer fragment is created before initializeViewBasedOnServerType so that
                // method can call selectTab on it.
                drawerFragment = DrawerFragment.newInstance(m_controller.getServerType(), m_controller.getProfileId());

                fragmentManager.beginTransaction()
                        .add(R.id.nav_view_container, drawerFragment, TAG_DRAWER_FRAGMENT)
                        .commit();
            }
            initializeViewBasedOnServerType();
            // A new instance starts with no store launch pending.
            m_loaderState = LOADER_STATE_INITIALIZED;
            // The branding loader runs only for branded servers. forceLoad() starts the fetch now,
            // and results arrive in BrandingLoaderCallback.onLoadFinished, which then calls
            // setBranding.
            if (WorkUtils.isServerBranded(this)) {
                m_brandingLoaderCallback = new BrandingLoaderCallback();
                LoaderManager.getInstance(this).initLoader(LOADER_ID_BRANDING, null, m_brandingLoaderCallback).forceLoad();
            }
            // A persisted flag makes the analytics dimension go out once, not on every creation.
            if (!AnalyticsUtil.isDimensionSent(this)) {
                m_logger.d("Custom Dimensions have not been sent yet");
                AnalyticsHelper.sendDimension(this, "MyApps");
                AnalyticsUtil.setDimensionSent(this, true);
            } else {
                m_logger.d("Custom dimensions have been sent already.");
            }
            runPasswordComplianceTask();
            DevicePasswordTokenHelper devicePasswordTokenHelper = new DevicePasswordTokenHelper();
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = AndroidWorkProvider.getComponentName(this);

            // On Oreo and later, an enrolled device without an active reset-password token gets a
            // token set and is asked to confirm its credential. onActivityResult handles results
            // under DeviceInfoFragment.RESET_CODE by recording or clearing the token.
            if (Util.ATLEAST_OREO) {
                if (EMMUtil.isAFWEnrolled(this) && !devicePolicyManager.isResetPasswordTokenActive(adminComponent)) {
                    m_logger.w("Token not active or null. Set token and prompt user again.");
                    devicePasswordTokenHelper.setRestDevicePasswordTokenAndConfirmDeviceCredential(this);
                } else {
                    m_logger.i("Token is active. Not prompting user to confirm credentials");
                }
            }
        }
    }

    /**
     * check for lock task mode
     */
    private void disableLockTaskModeInDeviceOwnerMode() {
        // Each branch first sets the provisioning-complete flag, so it runs at most once. A device
        // owner on Marshmallow or later is sent to CosuActivity with post-provisioning extras.
        // Otherwise, on Oreo or later with managed profiles supported and exactly one bind target
        // user, lock task mode is stopped for the work-profile-on-owned-device case.
        if (Util.ATLEAST_MARSHMALLOW && EMMUtil.isDeviceOwner(this) && !WorkUtils.isDeviceProvisioningCompleteInDeviceOwnerMode(this)) {


            m_logger.i("Release lock task mode since enrollment is now complete in device owner mode");

            WorkUtils.setDeviceProvisioningCompleteInDeviceOwnerMode(this, true);
            Intent startCosuActivityIntent = CosuActivity.setDeviceOwnerPostProvisioningIntentExtras(new Intent(this, CosuActivity.class));
            startActivity(startCosuActivityIntent);

            finish();
        }
        else if (Util.ATLEAST_OREO && EMMUtil.isManagedProfileSupported(this) && EMMUtil.getBindDeviceAdminTargetUsers(this).size() == 1 && !WorkUtils.isDeviceProvisioningCompleteInDeviceOwnerMode(this)) {
            WorkUtils.setDeviceProvisioningCompleteInDeviceOwnerMode(this, true);
            disableLockTaskModeForCope();
        }
    }

    /**
     * Method to disable the lock task mode for cope
     */

    private void disableLockTaskModeForCope() {
        // stopLockTask acts immediately on the UI thread. The restriction reset that follows is
        // asynchronous.
        stopLockTask();
        resetDefaultRestrictionsForCopeInDO(this);
    }

    /**
     * Method to reset the default restrictions through the device owner service
     *
     * @param fContext
     */
    private void resetDefaultRestrictionsForCopeInDO(final Context fContext) {
        // The binding and the remote call run on a new thread, not the UI thread. The reset call
        // happens only once the service is bound, and a RemoteException from it propagates to the
        // binding code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceOwnerService.getCrossProfileServiceBindingForDeviceOwner(fContext).establish(new OnServiceBoundListener<IDeviceOwnerService>() {
                    @Override
                    public void onServiceBound(IDeviceOwnerService service,
                                               ResponseListener listener) throws RemoteException {

                        m_logger.i("Sending the payload to device owner to apply and response would be async");
                        //Here we reset the state of restrictions applied.

                        service.resetDefaultRestrictions();
                    }
                });
            }
        }).start();
    }

    private void runPasswordComplianceTask() {
        // Only profile-owner or device-owner installs are checked. On N and later a synchronous
        // check runs first. If the password is insufficient, a toast is shown and the provider's
        // password activity is launched in a new task when an action is available.
        if (EMMUtil.isProfileOwner(this) || EMMUtil.isDeviceOwner(this)) {
            m_logger.d("PO or DO installation. Running password compliance check");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                boolean doesPasswordComply = AndroidWorkProvider.getInstance().isDevicePasswordSufficient(this);
                if (!doesPasswordComply) {
                    Toast.makeText(this, R.string.str_password_compliance_not_met, Toast.LENGTH_LONG).show();
                    String action = AndroidWorkProvider.getInstance().getPasswordLaunchActivityAction(this);
                    if (!TextUtils.isEmpty(action)) {
                        m_logger.w("Password set does not match password rules set by admin. Launching activity with action: " + action);
                        Intent passChangeIntent = new Intent(action);
                        passChangeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(passChangeIntent);
                    } else {
                        m_logger.d("Password compliance is met set by organization is met");
                    }
                } else {
                    m_logger.d("Password compliance is met");
                }
            }
            // The background compliance job is enqueued on every API level. It uses the
            // application context so the work does not hold on to this activity.
            m_logger.d("AndroidWorkPasswordComplianceIntentService called from AllinOneActivity");
            final Context appContext = getApplicationContext();
            AndroidWorkPasswordComplianceIntentService.enqueueWork(appContext,
                    new Intent(appContext, AndroidWorkPasswordComplianceIntentService.class));

        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The state advances only when the user launched the store from this screen. A leave hint
        // in any other state is ignored.
        if (m_loaderState == LOADER_STATE_STARTED_BY_USER) {
            m_logger.i("onUserLeaveHint - called after user explicitly launched store. Set the appropriate state");
            m_loaderState = LOADER_STATE_USER_LEAVING_ACTIVITY;
        }
    }

    @SuppressLint("Override")
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // The previous state is captured and then reset. The reload decision below uses the value
        // from before this resume, and a later reload needs a fresh user-launched store.
        final int previousState = m_loaderState;
        m_loaderState = LOADER_STATE_INITIALIZED;

        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);

        // This block runs only until the first-time-use flag is set just below, so in practice
        // only on the first resume after setup.
        if (!WorkUtils.isFtuComplete(Monitor.getAppContext())) {
            WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU16");
            m_logger.d("FeatureToggle: AllInOneActivity : schedule one time job");
            FeatureFlagJob.scheduleOneTimeJob();
            if (WorkUtils.isSafetyNetAttestEnabled(this) && Cert.haveCerts(this)) {
                m_logger.i("Make first SafetyNet att call");
                SafetyNetAttestJob.scheduleOneTimeJob();
            }
            // enroll multi-mode if required
            if (MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode()) {
                WorkUtils.setMultiModeEnrolled(this, true);
            }
        }

        WorkUtils.setFtuComplete(this, true);
        // The device check alarm is re-armed on every resume for the current profile.
        WorkUtils.setDeviceCheckAlarm(this, m_controller.getProfileId());
        m_logger.d("Releasing the shared lock.");
        TellelinHelper.returnSharedActivityLock();
        // With workspace enabled, either its dialog is shown, or the login state is matched and
        // the primary token is refreshed. Both never happen on the same resume.
        if (WorkUtils.isWorkspaceEnabled(this)) {
            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
            if (workspaceUtility.shouldDisplayWorkspaceDialog(this)) {
                workspaceUtility.displayWorkspaceDialog(this, null);
            } else {
                matchWorkspaceLoginState(m_controller.getProfileId());
                // refresh primary token from SSO lib only if workspace login is supported
                refreshPrimaryTokenFromSSOLib(SSOData.getInstance());
            }
        }

        // If (re)load loader flag is set, destroy an existing loader and reload a new instance.
        final Loader loader = LoaderManager.getInstance(this).getLoader(LOADER_ID_TIFFANY_STORE);
        // Example: the user taps the store (STARTED_BY_USER), presses Home
        // (USER_LEAVING_ACTIVITY), and onStop runs (RELOAD). On return, previousState is RELOAD.
        // If the store loader is still started and the store fragment is present, the old loader
        // and context are discarded and the store loads again.
        if (previousState == LOADER_STATE_RELOAD && loader != null && loader.isStarted()) {
            m_logger.i("onResume - A loader is running and reload loader flag is set. Destroy existing loader and reload a new one");
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE);
            if (fragment != null) {
                m_logger.i("Current fragment is Tiffany Store Fragment, so we can reload the store loader");

                LoaderManager.getInstance(this).destroyLoader(LOADER_ID_TIFFANY_STORE);
                // Clearing the context here matters: startTiffanyStoreLoader skips all work while
                // a context exists.
                cancelLoader();
                m_storeLoaderCallback = null;
                loadTiffanyStoreFragment(m_controller.getServerType());
            }
        }
        SharedDevice.setMDXUser(this, getProfileId());
        // Request the permissions asked for by policy that are not granted yet

        List<String> tempPermissionsList = new ArrayList<>();
        PermissionUtil permissionUtil = new PermissionUtil();

        // A permission group is added only when policy says its dialog is still due and the group
        // is not already granted.
        if (permissionUtil.getPolicyStatus(Manifest.permission.ACCESS_FINE_LOCATION)
                == PermissionUtil.PolicyPermissionStatus.POLICY_RECEIVED_NEED_TO_SHOW_DIALOG) {
            if (!permissionUtil.isPermissionsGranted(this, PermissionUtil.LOCATION_PERMISSIONS))
                tempPermissionsList.addAll(PermissionUtil.LOCATION_PERMISSIONS);
        }

        if (permissionUtil.getPolicyStatus(Manifest.permission.RECORD_AUDIO)
                == PermissionUtil.PolicyPermissionStatus.POLICY_RECEIVED_NEED_TO_SHOW_DIALOG) {
            if (!permissionUtil.isPermissionsGranted(this, PermissionUtil.AUDIO_PERMISSIONS))
                tempPermissionsList.addAll(PermissionUtil.AUDIO_PERMISSIONS);
        }

        // Each requested permission is marked as dialog-shown before asking, so the next resume
        // does not ask again whatever the user answers.
        if (tempPermissionsList.size() > 0) {
            for (String permission : tempPermissionsList) {
                permissionUtil.setPolicyStatus(permission, PermissionUtil.PolicyPermissionStatus.POLICY_RECEIVED_DIALOG_SHOWN);
            }
            // When a rationale is needed, a dialog comes first. Otherwise the system request is
            // made directly.
            if (permissionUtil.isPermissionRationaleRequested(this, tempPermissionsList)) {

                CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onDialogCanceled() {

                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive either requests the permissions or, when a rationale is no
                        // longer allowed, opens system settings. Negative only logs. Any other
                        // button finishes the activity.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                PermissionUtil newpermissionUtil = new PermissionUtil();

                                if (newpermissionUtil.isPermissionRationaleAllowed(
                                        tempPermissionsList)) {
                                    m_logger.i("Requesting permissions on dialog click");
                                    try {
                                        newpermissionUtil.requestPermissions(AllInOneActivity.this,
                                                tempPermissionsList,
                                                1002
                                        );
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    m_logger.d("Going to settings page");
                                    newpermissionUtil.launchSystemSettingsActivity(AllInOneActivity.this);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                m_logger.d("Exiting app");
                                break;
                            default:
                                finish();
                        }

                    }
                };

                permissionUtil.showPermissionsDialog(this,
                            tempPermissionsList,
                            customDialogListener, false);
            } else {
                try {
                    m_logger.d("Requesting permissions");
                    permissionUtil.requestPermissions(this, tempPermissionsList, 1002);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cast requires whatever fragment is in the main container to implement
        // ActionBarFragmentUICallback. Any other type throws ClassCastException. The drawer's menu
        // listener is wired in only when both fragments exist.
        ActionBarFragmentUICallback actionBarFragment = (ActionBarFragmentUICallback) getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment);
        if (actionBarFragment != null && drawerFragment != null) {
            actionBarFragment.setAppUpdatesOnClickListener(drawerFragment.getNavMenuListener());
        }

        // In COSU mode on Android R and later, the kiosk launcher pin is rechecked on every
        // resume.
        if (EMMUtil.isCosuMode(this) && Util.ATLEAST_R) {
            setDefaultLauncher();
        }
    }

    public void setDefaultLauncher() {
        final Context appContext = getApplicationContext();

        // Get default launcher activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Use MATCH_DEFAULT_ONLY rather than
         * PackageManager.MATCH_LAUNCHER_ONLY to see whether there's
         * an existing launcher set.
         */
        ResolveInfo resolveInfo = appContext.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // resolveActivity returns null when no activity handles the home intent.
        if (resolveInfo == null) {
            m_logger.d("No Activity was resolved to set as default Launcher.");
            return;
        }

        m_logger.d("Default Launcher Activity resolved : " + resolveInfo.activityInfo.name);

        // The pin is applied only when the resolved default is already KioskActivity.
        // addPersistentPreferredActivity requires the admin component to be a device or profile
        // owner, and throws SecurityException otherwise.
        if (KioskActivity.class.getName().equals(resolveInfo.activityInfo.name)) {
            // Set and return; no need to prompt the user later.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_logger.d("Setting the default Launcher to KioskActivity");
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.addPersistentPreferredActivity(
                    getComponentName(appContext),
                    filter,
                    new ComponentName(appContext.getPackageName(), KioskActivity.class.getName()));
        }
    }

    /**
     * Returns the admin component that setDefaultLauncher passes to DevicePolicyManager.
     */
    public ComponentName getComponentName(Context context) {
        return AndroidWorkProvider.getComponentName(context);
    }

    /**
     * Action is taken only when workspace reports logged out while the cached logon status says
     * logged in. The app is then logged off and an online-only sign-in is started.
     */
    void matchWorkspaceLoginState(int profileId) {
        WorkspaceUtility workspaceUtility = new WorkspaceUtility();
        boolean isWorkspaceLoggedIn = workspaceUtility.getSSOLoginState(this);

        // Logout of SecureHub just in-case Workspace is logged out
        if (!isWorkspaceLoggedIn) {
            final boolean isSecureHubLoggedIn = AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId(),
                    Route.Connectivity.DIRECT);
            if (isSecureHubLoggedIn) {
                m_logger.w("Forcing SecureHub to log off as Workspace is currently logged out.");

                ProfileData profileData = ProfileManager.getInstance().getProfile(profileId);

                AuthControllerPresenterImpl authControllerPresenter = AuthControllerPresenterImpl.getInstance();
                // The presenter gets a fresh execution context tied to this activity before logOff
                // runs.
                authControllerPresenter.setExecutionAndAppContext(new DSClientExecutionContext(null, this));
                authControllerPresenter.logOff();
                final Intent signinIntent = SignInActivity.getLaunchIntent(this, new SignInActivityParams(profileData.getProfileRowId(), false, SignInActivity.SignInMode.ONLINE_ONLY));
                startActivity(signinIntent);
            } else {
                m_logger.d("Not forcing SecureHub log off as SecureHub is already logged out.");
            }
        }
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a missing or empty token is never loaded. The log
     * records only whether it was empty, never the token itself.
     */
    void refreshPrimaryTokenFromSSOLib(SSOData ssoData) {
        String primaryAuthToken = ssoData.getAthenaPrimaryToken(this);
        m_logger.d("Obtained primary token from SSOLib. is token empty : " + (TextUtils.isEmpty(primaryAuthToken)));
        if (!TextUtils.isEmpty(primaryAuthToken)) {
            WorkspaceUtility.loadPrimaryTokenIntoAuthMan(primaryAuthToken);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same fade pair used in onResume is applied when leaving.
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishes the leave-and-return transition. A stop that was not preceded by a user leave
        // hint keeps the state unchanged, so no reload follows.
        if (m_loaderState == LOADER_STATE_USER_LEAVING_ACTIVITY) {
            m_logger.i("onStop() - User is leaving the Activity - set the reload loader flag");
            m_loaderState = LOADER_STATE_RELOAD;
        }
    }

    @Override
    protected void onDestroy() {
        m_logger.d("onDestroy()");

        // Any in-flight store load context is cancelled, and the singleton's activity reference is
        // cleared before super tears the activity down.
        cancelLoader();

        TellelinSingletonManager.getInstance().setBaseActivityInstance(null);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        m_logger.d("onNewIntent()");

        super.onNewIntent(intent);

        // Show-store intents are handled first and end processing here.
        if (ifShowStoreIntent(intent))
            return;

        boolean clicked = isMenuNavigationClick(intent);
        boolean storeLoaded = isStoreLoaded(intent);
        // Any other new intent must carry one of the two extras. Otherwise it is logged as an
        // error and ignored.
        if (!clicked && !storeLoaded) {
            m_logger.e("wrong state to be in onNewIntent()");
            return;
        }

        // Both remaining actions need the store fragment to be attached.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE);
        if (fragment == null) {
            m_logger.e("wrong state with TiffanyStore not showing");
            return;
        }

        // If both extras are set, the menu-navigation extra wins. openOrCloseDrawer(false) opens
        // the drawer.
        if (clicked) {
            openOrCloseDrawer(false);
        } else if (storeLoaded) {
            final TiffanyStoreFragment storeFragment = (TiffanyStoreFragment) fragment;
            storeFragment.onStoreLoaded();
            if (m_controller != null) {
                WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                if (workspaceUtility.shouldDisplayWorkspaceDialogInStore(this)) {
                    workspaceUtility.displayWorkspaceDialog(this, null);
                }
            }
        }
    }

    private boolean isMenuNavigationClick(Intent i) {
        return i.getBooleanExtra(INTENTPARAM_MENUNAV, false);
    }

    private boolean isStoreLoaded(Intent i) {
        return i.getBooleanExtra(INTENTPARAM_STORE_LOADED, false);
    }

    private boolean ifShowStoreIntent(Intent i) {
        // The store fragment tag doubles as the extra key. setIntent makes later getIntent() calls
        // see this intent, and the controller is rebuilt with no saved state.
        if(i.getBooleanExtra(TAG_FRAGMENT_TIFFANYSTORE, false)) {
            setIntent(i);
            m_controller = new AllInOneController(this, null);
            TiffanyStoreFragment tiffanyStore = (TiffanyStoreFragment) this.getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE);
            // The loader restarts and the spinner shows only if the store fragment exists. The
            // method still returns true when it does not, so onNewIntent stops either way.
            if (tiffanyStore != null) {
                startTiffanyStoreLoader();
                tiffanyStore.showSpinner();
            }
            return true;
        } return false;
    }

    public AllInOneController getController() {
        return m_controller;
    }

    private void cancelLoader() {
        // Cancelling and nulling the context lets the next startTiffanyStoreLoader create a new
        // one.
        if (m_dsContextStoreLoader != null) {
            m_dsContextStoreLoader.cancel();
            m_dsContextStoreLoader = null;
        }
    }

    @SuppressLint("CommitTransaction")
    public void setMyAppsFragment() {
        // A no-op if the app grid is already showing.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_MYAPPS) != null) {
            return;
        }

            // show app bar
            getSupportActionBar().show();

        this.loadMyAppsFragment(m_controller.getServerType());
    }

    @SuppressLint("CommitTransaction")
    public void setTiffanyStoreFragment() {
        // Returning early when the store already shows also leaves the loader state untouched.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE) != null) {
            return;
        }

        // Tablets always show the app bar. Phones show it only for the older server UI and hide it
        // otherwise.
        if (DeviceUtils.isTablet()) {
            getSupportActionBar().show();
        } else {
            // on phones the app bar stays only for the older server UI
            if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(m_controller.getServerType(), m_controller.getProfileId())) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
        m_logger.i("Launching Tiffany store as a result of user interaction. Set the state");
        // The state is set before loading, so a leave hint during the load still leads to a reload
        // on return.
        m_loaderState = LOADER_STATE_STARTED_BY_USER;
        this.loadTiffanyStoreFragment(m_controller.getServerType());
    }

    public void setTiffanyStoreError() {
        // Runs only while the store fragment is attached. On phones it brings back the app bar
        // that setTiffanyStoreFragment may have hidden.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE) == null) {
            return;
        }

        if (!DeviceUtils.isTablet()) {
            // show app bar
            getSupportActionBar().show();
        }
    }

    /**
     * Initializes the view content display depending on the server type
     */
    private void initializeViewBasedOnServerType() {
        // In web-UI mode this method adds no fragment to the main container.
        if (m_controller.showWebUI()) {
            m_logger.w("initializeViewBasedOnServerType: showWebUI");
            return;
        }

        ServerType serverType = m_controller.getServerType();
        m_logger.d("initializeViewBasedOnServerType: serverType = " + serverType);

        // Workspace mode overrides the server's type and always selects the MDM-only view.
        if (WorkUtils.isWorkspaceEnabled(this)) {
            serverType = ServerType.MDM_TYPE;
        }

        // If we are MDM only, MAM only, or MAM+MDM, set the correct fragment.
        switch (serverType) {
            case MAM_TYPE:
            case MAM_MDM_TYPE:
                // The drawer tab follows the choice. On phones the load methods also call
                // selectTab themselves.
                boolean showTiffanyStore = m_controller.showTiffanyStore();

                if (showTiffanyStore)
                    this.loadTiffanyStoreFragment(serverType);
                else
                    this.loadMyAppsFragment(serverType);

                if (drawerFragment != null) {
                    drawerFragment.selectTab(showTiffanyStore);
                }
                break;

            case MDM_TYPE:
                this.loadMDMOnlyFragment(serverType);
                break;

            default:
                m_logger.e("Invalid server type");
                break;
        }
    }

    @SuppressLint("CommitTransaction")
    private void loadMDMOnlyFragment(ServerType serverType) {
        // The instance is reused. commitAllowingStateLoss lets the replace go through after state
        // is saved, but the change can be lost if the activity is later restored.
        if (m_mdmOnlyFragment == null) {
            m_mdmOnlyFragment = MDMOnlyFragment.newInstance(m_controller.getProfileId(), serverType);
        }

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.all_in_one_fragment, m_mdmOnlyFragment, TAG_FRAGMENT_MDMONLY);
        ft.commitAllowingStateLoss();
    }

    @SuppressLint("CommitTransaction")
    private void loadMyAppsFragment(ServerType serverType) {
        if (m_myAppsFragment == null) {
            m_myAppsFragment = WebstoreAndAppsGridFragment.newInstance(m_controller.getProfileId(), serverType);
        }

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.all_in_one_fragment, m_myAppsFragment, TAG_FRAGMENT_MYAPPS);
        ft.commitAllowingStateLoss();

        // Tab selection is synced only on phones.
        if (!DeviceUtils.isTablet()) {
            if (drawerFragment != null) {
                drawerFragment.selectTab(false);
            }
        }
    }

    /**
     * Loads Tiffany Store fragment
     *
     * @param serverType server type
     */
    @SuppressLint("CommitTransaction")
    private void loadTiffanyStoreFragment(ServerType serverType) {
        m_logger.d("Loading Tiffany store fragment");
        if (m_tiffanyFragment == null) {
            m_tiffanyFragment = TiffanyStoreFragment.newInstance(m_controller.getProfileId(), serverType);
        }

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // "tiffanyStore" equals TAG_FRAGMENT_TIFFANYSTORE, which every lookup of this fragment
        // uses.
        ft.replace(R.id.all_in_one_fragment, m_tiffanyFragment, "tiffanyStore");
        ft.commitAllowingStateLoss();

        if (!DeviceUtils.isTablet()) {
            if (drawerFragment != null) {
                drawerFragment.selectTab(true);
            }
        }

        // The loader starts on every load, and does nothing if a load is already in flight.
        startTiffanyStoreLoader();
    }

    private void startTiffanyStoreLoader() {
        m_logger.d("startTiffanyStoreLoader");
        // While a context exists a load is running, so no second load starts.
        if (m_dsContextStoreLoader == null) {
            m_logger.d("startTiffanyStoreLoader - Create a new context for store loader");
            // A URL parked from an earlier load is dropped so it cannot be shown in place of the
            // new one.
            m_storeUrl = null;

            // The context must exist before restartLoader, because onCreateLoader passes this
            // field to the new loader.
            m_dsContextStoreLoader = new DSClientExecutionContext(this, Monitor.getAppContext());
            if (m_storeLoaderCallback == null) {
                m_logger.d("startTiffanyStoreLoader - Create a new callback for store loader");

                m_storeLoaderCallback = new TiffanyStoreLoaderCallback();
            }

            // restartLoader discards any existing loader with this id and builds a new one through
            // onCreateLoader. forceLoad then starts it.
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_TIFFANY_STORE, null, m_storeLoaderCallback).forceLoad();
        }
    }

    /**
     * Asks TiffanyStoreFragment to load its store URL provided
     * we are in a state where the view has been created.
     *
     * @return true if store is loaded in the TiffanyStoreWebView
     */
    public boolean loadStoreUrlIfPossible() {
        m_logger.d("loadStoreUrlIfPossible");

        // All three conditions must hold. On success the URL is consumed, so a second call returns
        // false until another load parks a URL.
        if (m_tiffanyFragment != null && m_tiffanyFragment.isActivityCreated() && m_storeUrl != null) {
            m_logger.d("loadStoreUrlIfPossible - Loading store URL in WebView. URL: " + m_storeUrl);
            m_tiffanyFragment.loadIntoWebView(m_storeUrl);
            m_storeUrl = null;
            return true;
        }

        return false;
    }

    public int getProfileId() {
        return m_controller.getProfileId();
    }

    public ServerType getServerType() {
        return m_controller.getServerType();
    }

    public WebstoreAndAppsGridFragment getMyAppsFragment() {
        return m_myAppsFragment;
    }

    /**
     * Handler for the device's back key.
     */
    @Override
    public void onBackPressed() {
        // In COSU mode, Back launches the home intent in a new task and finishes this activity
        // instead of navigating.
        if (EMMUtil.isCosuMode(this)) {
            m_logger.i("We are COSU, need to go to KIOSK mode...");
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (this.getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TIFFANYSTORE) != null) {
            loadMyAppsFragment(m_controller.getServerType());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Call the actionbar or indicator fragment to perform branding
     */
    public void setBranding() {
        // Nothing is applied when there is no logo and neither colour is set, which is always the
        // case before branding loads.
        if (m_brandingLogoBmp == null && m_hasBrandingColorBg == false && m_hasBrandingColorText == false) {
            return;
        }

        // Same cast rule as in onResume: the fragment in the main container must implement
        // ActionBarFragmentUICallback.
        ActionBarFragmentUICallback actionBarFrag = (ActionBarFragmentUICallback) getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment);
        if (actionBarFrag != null) {
            actionBarFrag.setBranding(m_brandingLogoBmp, m_brandingColorBg, m_hasBrandingColorBg, m_brandingColorText,
                    m_hasBrandingColorText);
        }

        // On phones only, the drawer also receives the logo and background colour. It never
        // receives the text colour.
        if (!DeviceUtils.isTablet()) {
            if (drawerFragment != null) {
                drawerFragment.setBranding(m_brandingLogoBmp, m_brandingColorBg, m_hasBrandingColorBg);
            }
        }
    }

    /**
     * Method to set Branding Text Color
     */
    public boolean setBrandingTextColor(TextView textView) {
        // Returns whether a branded colour was applied, so the caller can keep its own default
        // otherwise.
        if (m_hasBrandingColorText) {
            textView.setTextColor(m_brandingColorText);
        }
        return m_hasBrandingColorText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        m_logger.d("onOptionsItemSelected");
        // The home button always opens the start drawer. Every other item goes to super.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDrawerItemClicked(int position) {
        // The clicked position is forwarded to the content fragment found by its tag, and then
        // every drawer is closed.
        m_logger.d("onDrawerItemClicked");
        ((ContentFragment) getSupportFragmentManager().findFragmentByTag(TAG_CONTENT_FRAGMENT)).onMasterItemClicked(position);

        //close drawer
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    public void openOrCloseDrawer(boolean shouldCloseDrawer) {
        m_logger.d("openOrCloseDrawer");
        // drawerLayout is null when the layout has no drawer, and then nothing happens. true
        // closes every drawer, and false opens the start drawer.
        if (drawerLayout == null) {
            m_logger.d("openOrCloseDrawer: DL is null");
            return;
        }

        if (shouldCloseDrawer) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_logger.i("onActivityResult() : " + requestCode + ", " + resultCode);
        if (Util.ATLEAST_OREO) {
            // Only the reset-password-token confirmation result, on Oreo or later, is handled
            // here.
            if (requestCode == DeviceInfoFragment.RESET_CODE) {
                ComponentName adminComponent = new ComponentName(this, AdminFunction.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

                // On RESULT_OK the token is recorded as created. Any other result deletes the
                // stored token from the vault, clears it in DevicePolicyManager and records it as
                // not created.
                if (resultCode == RESULT_OK) {
                    m_logger.i("Successfully update reset password token.");
                    m_logger.d("Token  active " + devicePolicyManager.isResetPasswordTokenActive(adminComponent));
                    updateUserDefinedProperty3(this, true);

                } else {
                    m_logger.w("user did not enter his right credentials & canceled the operation.");
                    GenericSecretVault.deleteItem(this, "resetDevicePasswordToken");
                    devicePolicyManager.clearResetPasswordToken(adminComponent);
                    updateUserDefinedProperty3(this, false);
                }
            }
        }
        // super runs last for every result, so fragments still receive their own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateUserDefinedProperty3(Context context, boolean isUserDefined3) {
        // Stored as a single byte under the key "isPasswordTokenCreated": 1 for true, 0 for false.
        byte[] tokenCreatedInByteArray = new byte[]{(byte) (isUserDefined3 ? 1 : 0)};
        GenericSecretVault.setValue(context, "isPasswordTokenCreated", tokenCreatedInByteArray);
    }

    private class TiffanyStoreLoaderCallback implements
            LoaderManager.LoaderCallbacks<TiffanyStoreLoader.TiffanyStoreLoaderResult> {
        @Override
        public Loader<TiffanyStoreLoader.TiffanyStoreLoaderResult> onCreateLoader(int id, Bundle args) {
            m_logger.d("storeLoader started");
            // The loader gets the context that startTiffanyStoreLoader created just before
            // restartLoader.
            return new TiffanyStoreLoader(AllInOneActivity.this, getController(),
                    m_dsContextStoreLoader);
        }

        @Override
        public void onLoadFinished(Loader<TiffanyStoreLoader.TiffanyStoreLoaderResult> loader,
                                   TiffanyStoreLoader.TiffanyStoreLoaderResult result) {

            m_logger.d("storeLoader finished. Set the store URL to null");
            // The state and context are reset first, so a new store load can start and no reload
            // stays pending.
            m_loaderState = LOADER_STATE_INITIALIZED;

            m_dsContextStoreLoader = null;
            m_storeUrl = null;
            // Success means a non-null URL together with either no status result or StatusSuccess.
            // Example: a null URL always falls to the error branch unless the status is
            // user-cancelled.
            if (result.url != null && (result.result == null || result.result.getStatus() == AsyncTaskStatus.StatusSuccess)) {

                // In this case web page is loaded successfully.
                m_logger.d("Do not set last user interaction for MDX when store load is complete");

                // The URL goes straight to the WebView when the fragment is ready. Otherwise it is
                // parked for loadStoreUrlIfPossible.
                if (m_tiffanyFragment != null && m_tiffanyFragment.isActivityCreated()) {
                    m_logger.d("storeLoader consumed url");
                    m_tiffanyFragment.loadIntoWebView(result.url);
                } else {
                    // The URL might be loaded slightly after this method is called if activity is not yet created
                    m_logger.d("Set the store URL to " + result.url);
                    m_storeUrl = result.url;
                }
            } else if (result.result != null && result.result.asyncTaskResult == AsyncTaskStatus.StatusUserCancelled) {
                //nothing to do here.
            } else {
                // On error the spinner is dismissed if the view exists and the phone app bar comes
                // back. The error box appears only while the fragment is visible.
                if (m_tiffanyFragment != null && m_tiffanyFragment.isActivityCreated()) {
                    m_tiffanyFragment.dismissSpinner();
                }
                setTiffanyStoreError();

                if (m_tiffanyFragment != null && m_tiffanyFragment.isVisible()) {
                    m_tiffanyFragment.showErrorMessageBox(result.result);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<TiffanyStoreLoader.TiffanyStoreLoaderResult> loader) {
            m_logger.d("storeLoader reset");
        }
    }

    private class BrandingLoaderCallback implements
            LoaderManager.LoaderCallbacks<BrandingLoader.BrandingLoaderResult> {
        @Override
        public Loader<BrandingLoader.BrandingLoaderResult> onCreateLoader(int id, Bundle args) {
            // The branding loader is created for the controller's current profile.
            return new BrandingLoader(AllInOneActivity.this, m_controller.getProfileId());
        }

        @Override
        public void onLoadFinished(Loader<BrandingLoader.BrandingLoaderResult> loader,
                                   BrandingLoader.BrandingLoaderResult result) {
            // Only an error code of 0 copies the results and applies them. Any other code leaves
            // the fields at their defaults, so setBranding would return early.
            if (result.errorCode == 0) {
                m_brandingLogoBmp = result.bitmap;
                m_hasBrandingColorBg = result.hasBgColor;
                m_brandingColorBg = result.bgColor;
                m_hasBrandingColorText = result.hasTextColor;
                m_brandingColorText = result.textColor;
                setBranding();
            } else {
                m_logger.d("no branding, or failed to load branding info");
            }
        }

        @Override
        public void onLoaderReset(Loader<BrandingLoader.BrandingLoaderResult> loader) {
        }
    }

}
