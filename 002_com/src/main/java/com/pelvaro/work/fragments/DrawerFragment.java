/*
 * Provides the navigation drawer for the AllInOneActivity host: a fragment whose arguments carry
 * the server type and profile id, with drawer items that open preference screens, swap the host's
 * favorites and apps fragments, or close the drawer. A sign-in/sign-off button drives a private
 * async task that loads the profile and user name, logs on or off through ProfileController, or
 * checks a shared device in or out. That task's onPostExecute then updates the user label and
 * button text and opens sign-in or check-in screens or alerts. Views must exist before use:
 * onCreateView inflates the root, onActivityCreated wires listeners through getView(), and each
 * onResume reruns the load action. Auth state changes also relabel the button through a weak
 * listener registration.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.WeakAuthManListener;
import com.pelvaro.work.FragmentUICallback;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.interflavor.DiagnosticsStarter;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.pelvaro.work.shareddevice.SharedDeviceClient;
import com.pelvaro.work.shareddevice.SharedDeviceLogoffHelper;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.views.CustomTextView;
import com.pelvaro.work.webview.WebViewBase;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.monitor.Monitor;

import java.util.EnumSet;

public class DrawerFragment extends FragmentUICallback implements AuthMan.Listener {

    /**
     * Wraps this fragment as an AuthMan listener for onAuthStateChange; listening starts in
     * initializeCallbacks, and only when the sign button is found in the layout.
     */
    private WeakAuthManListener m_weakAuthManListener = new WeakAuthManListener(AuthManagerSingleton.get(), this);
    private final static Logger logger = Logger.getLogger(DrawerFragment.class.getSimpleName());
    private final static String SERVER_TYPE = "serverType";
    private final static String PROFILE_ID = "profileId";
    /**
     * Action codes are the single argument passed to DrawerAsyncTask.execute; the task stores the
     * code in m_action so that onPostExecute branches on the same value.
     */
    private final static int ACTION_LOAD = 0;
    private final static int ACTION_LOG_OFF = 1;
    private final static int ACTION_LOG_ON = 2;
    private final static int ACTION_SHARED_DEVICE_CHECK_IN = 3;
    private final static int ACTION_SHARED_DEVICE_CHECK_OUT = 4;

    private View mDrawerViewRoot;
    /**
     * Holds INAVLID until the arguments are read; in that state the button switch in
     * initializeCallbacks falls to its default branch and only logs an error.
     */
    private ServerType m_serverType = ServerType.INAVLID;
    /**
     * Written by the task's background actions and by onAuthStateChange. The sign button reads it
     * to choose between log off and log on, and onPostExecute reads it for the non-shared, non-MDM
     * label.
     */
    private boolean m_SignedIn = false;
    private TextView m_SignInOffButton = null;
    private CustomTextView userInfoView = null;
    /**
     * Remembered so that initializeCallbacks can reapply the tab highlight after it looks up the
     * tab views; it starts false, so favorites is highlighted first.
     */
    private boolean mAppsTabSelected = false;
    private LinearLayout mFavoritesTab;
    private LinearLayout mAppsTab;
    AllInOneActivity m_activityCallback;
    private AndroidDatabaseHelper m_dbHelper;
    /**
     * Stays -1 when the argument is absent; here it is used only to decide the older-server
     * background colour in onCreateView.
     */
    private int mProfileId= -1;

    private final static int FRAGMENT_TOGGLE_DELAY = 500; // 0.5 sec
    private View.OnClickListener nav_menu_listener;
    /**
     * Created in onActivityCreated and handed only to tasks started from the sign button, so those
     * tasks register with it before running; onPostExecute dismisses it for every task.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;

    /**
     * Set when a MAM account offers MDM enrollment (a device management service address is configured).
     */
    private boolean m_MDMEnrolmentOptionalAndNotDone = false;

    private DiagnosticsStarter diagnosticsStarter = new DiagnosticsStarter();
    /**
     * @param serverType: Server Type MDM/MAM/MAM_MDM
     * @returns: Returns a new drawer fragment for the given server type and profile
     */
    public static DrawerFragment newInstance(ServerType serverType, int profileId) {
        // Values go into the arguments bundle rather than fields, because the framework restores
        // fragment arguments when it recreates the fragment; both lifecycle callbacks read them
        // back from there.
        DrawerFragment navigationDrawerMenuFragment = new DrawerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SERVER_TYPE, serverType);
        bundle.putInt(PROFILE_ID, profileId);
        navigationDrawerMenuFragment.setArguments(bundle);
        return navigationDrawerMenuFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.i("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // The cast below requires the host to be AllInOneActivity; any other host fails here with
        // a ClassCastException before listeners are wired.
        m_serverType = (ServerType) getArguments().getSerializable(SERVER_TYPE);
        m_activityCallback = (AllInOneActivity) getActivity();
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getActivity());
        m_dbHelper = AndroidDatabaseHelper.getHelper(getActivity().getApplicationContext());
        // Must run after onCreateView, because initializeCallbacks finds every drawer item through
        // getView().
        initializeCallbacks();
        m_activityCallback.setBranding();
        FragmentActivity activity = getActivity();
        // MDM accounts and workspace-enabled installs hide the favorites and apps tabs and show
        // home. Other shared devices hide apps and home and leave only favorites. Non-shared MAM
        // keeps the layout defaults.
        if (m_serverType == ServerType.MDM_TYPE || WorkUtils.isWorkspaceEnabled(getActivity().getApplicationContext())) {
            mDrawerViewRoot.findViewById(R.id.favorites).setVisibility(View.GONE);
            mDrawerViewRoot.findViewById(R.id.apps).setVisibility(View.GONE);
            mDrawerViewRoot.findViewById(R.id.home).setVisibility(View.VISIBLE);
        } else if(SharedDevice.getStatus(activity) != SharedDevice.STATUS_NOT_SHARED){
            mDrawerViewRoot.findViewById(R.id.apps).setVisibility(View.GONE);
            mDrawerViewRoot.findViewById(R.id.home).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the container attaches the returned root.
        mDrawerViewRoot = inflater.inflate(R.layout.drawer_fragment, null);
        m_serverType = (ServerType) getArguments().getSerializable(SERVER_TYPE);
        mProfileId = getArguments().getInt(PROFILE_ID, -1);
        // Older-server UI gets a gray background here; setBranding can later replace it for
        // white-label accounts.
        if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(m_serverType, mProfileId)) {
            mDrawerViewRoot.setBackgroundColor(getResources().getColor(R.color.gray60));
        }
        return mDrawerViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh load with no event handler, so onPreExecute registers
        // nothing and the refresh runs without the progress handling the sign button uses.
        new DrawerAsyncTask(this, getActivity().getApplicationContext(), null).execute(ACTION_LOAD);
    }

    private void initializeCallbacks() {
        nav_menu_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three preference items share one path and differ only by the clicked view
                // id, which is passed under the fragment key. The profile id and server type are
                // taken from the host.
                switch (v.getId()) {
                    case R.id.about:
                    case R.id.help:
                    case R.id.pref:
                        Intent preferenceIntent = new Intent(getActivity(), PreferenceHolderActivity.class);
                        preferenceIntent.putExtra("accountDBRowIdIntentKey", m_activityCallback.getProfileId());
                        preferenceIntent.putExtra("preferenceActivityFragementKey", v.getId());
                        preferenceIntent.putExtra("typeOfServerIntentKey", m_activityCallback.getServerType());
                        startActivity(preferenceIntent);
                        break;

                    // Switches to the store fragment without touching the drawer. This method
                    // registers no view for this id; the listener is also handed out through
                    // getNavMenuListener.
                    case R.id.app_updates_btn:
                        logger.d("Start apps fragment");
                        selectTab(true);
                        m_activityCallback.setTiffanyStoreFragment();
                        break;

                    case R.id.favorites:
                        logger.d("Start favorites fragment");

                        selectTab(false);
                        m_activityCallback.setMyAppsFragment();
                        // The drawer call is posted FRAGMENT_TOGGLE_DELAY, that is 500 ms, after
                        // the fragment swap is requested rather than run inline in the click.
                        v.postDelayed(new Runnable() {
                            @Override public void run() {
                                m_activityCallback.openOrCloseDrawer(true);
                            }
                        }, FRAGMENT_TOGGLE_DELAY);
                        break;

                    case R.id.apps:
                        logger.d("Start apps fragment");
                        selectTab(true);
                        m_activityCallback.setTiffanyStoreFragment();
                        v.postDelayed(new Runnable() {
                            @Override public void run() {
                                m_activityCallback.openOrCloseDrawer(true);
                            }
                        }, FRAGMENT_TOGGLE_DELAY);
                        break;

                    case R.id.home:
                        // Home changes no fragment and only posts the drawer call, with no delay.
                        v.post(new Runnable() {
                            @Override public void run() {
                                m_activityCallback.openOrCloseDrawer(true);
                            }
                        });
                    break;

                    case R.id.debugonly:
                        // requireActivity throws if the fragment is no longer attached, instead of
                        // passing null to the starter.
                        diagnosticsStarter.start(requireActivity());
                        break;
                }
            }
        };

        // Every id wired here must exist in drawer_fragment, since findViewById returning null
        // would throw on setOnClickListener.
        getView().findViewById(R.id.favorites).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.apps).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.home).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.pref).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.about).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.help).setOnClickListener(nav_menu_listener);
        getView().findViewById(R.id.debugonly).setOnClickListener(nav_menu_listener);

        userInfoView = (CustomTextView) getView().findViewById(R.id.userInfo);
        mFavoritesTab = (LinearLayout) getView().findViewById(R.id.favorites);
        mAppsTab = (LinearLayout) getView().findViewById(R.id.apps);
        // Reapplies the stored tab choice now that the tab views are known; earlier selectTab
        // calls only saved the flag.
        selectTab(mAppsTabSelected);

        m_SignInOffButton = (TextView) getView().findViewById(R.id.sign_off_button);
        if (m_SignInOffButton != null) {
            m_weakAuthManListener.listen(false);
            m_SignInOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that does nothing on click or cancel, so the alerts below are
                    // purely informational.
                    CustomDialog.CustomDialogListener alertDialogListener =  new CustomDialog.CustomDialogListener() {
                        @Override
                        public void onDialogCanceled() { }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    final Context context = getActivity();
                    // A new task is built for each click and bound to the progress handler, so a
                    // sign-button action shows the handler's UI while it runs.
                    DrawerAsyncTask asyncTask = new DrawerAsyncTask(DrawerFragment.this, context, m_asyncTaskEventHandler);
                    // Shared device status: 0 not shared, 1 not checked in, 2 check-in pending, 3 checked in,
                    // 4 check-out pending, 5 check-in failed, 6 check-out failed,
                    // 98 another user check-in pending, 99 another user checked in
                    if (SharedDevice.getStatus(context) != SharedDevice.STATUS_NOT_SHARED) {
                        logger.d("initializeCallbacks -- SharedDevice Status: " + SharedDevice.getStatus(context));

                        // Checked in leads straight to check-out, while pending and failed states
                        // refresh MDM policies and show an alert. After check-out failed or
                        // another user checked in, a check-out is also retried once the alert is
                        // shown.
                        if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECKED_IN) {
                            logger.i("Checking out current user");
                            asyncTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_IN_PENDING) {
                            logger.w("Check-in pending");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceCheckInPending), alertDialogListener);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECKED_OUT) {
                            // In the checked-out state, a MAM_MDM device with no checked-in user
                            // runs check-out, which logs the enroller off. Any other checked-out
                            // case starts a check-in for a new user.
                            if (SharedDevice.getCheckedInUsername(context) == null
                                 && m_serverType == ServerType.MAM_MDM_TYPE) {
                                logger.i("Logging out the enroller");
                                asyncTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                            }
                            else {
                                logger.i("Checking in a new user");
                                asyncTask.execute(ACTION_SHARED_DEVICE_CHECK_IN);
                            }
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                            logger.w("Check-out pending");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceCheckOutPending), alertDialogListener);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_IN_FAILED) {
                            logger.w("Check-in failed");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceCheckInFailed), alertDialogListener);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_OUT_FAILED) {
                            logger.w("Check-out failed");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceCheckOutFailed), alertDialogListener);
                            asyncTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING) {
                            logger.w("Another user check-in pending");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceAnotherUserCheckInPending), alertDialogListener);
                        } else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {
                            logger.w("Another user checked in");
                            TellelinHelper.refreshMDMPolicies(context);
                            Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceAnotherUserCheckedIn), alertDialogListener);
                            asyncTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        }
                    } else {
                        // A non-shared device simply toggles, and the action comes from m_SignedIn
                        // as last set by a task or an auth change.
                        int actionId = m_SignedIn ? ACTION_LOG_OFF : ACTION_LOG_ON;
                        asyncTask.execute(actionId);
                    }
                }
            });
        }

        // set the current selection of the sign-in/sign off button
        switch (m_serverType) {
            // MAM always shows the button, and its label is left for onPostExecute to set from
            // m_SignedIn.
            case MAM_TYPE:
                m_SignInOffButton.setVisibility(View.VISIBLE);
                break;
            case MDM_TYPE:
            case MAM_MDM_TYPE:
                // For MDM and MAM_MDM, the shared-device status decides the button. A non-shared
                // MDM account hides the button and separator, a non-shared MAM_MDM account shows
                // them, and a shared device always shows them and sets the label.
                int currentSharedDeviceStatus = SharedDevice.getStatus(getActivity().getApplicationContext());
                if (currentSharedDeviceStatus == SharedDevice.STATUS_NOT_SHARED) {
                    if (ServerType.MDM_TYPE == m_serverType) {
                        m_SignInOffButton.setVisibility(View.GONE);
                        mDrawerViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.GONE);
                    } else if (ServerType.MAM_MDM_TYPE == m_serverType) {
                        m_SignInOffButton.setVisibility(View.VISIBLE);
                        mDrawerViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);
                    }
                } else {
                    m_SignInOffButton.setVisibility(View.VISIBLE);
                    mDrawerViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);
                    // MDM picks the label from the status. A status in neither list, such as
                    // another user check-in pending, keeps the current text. For example, if the
                    // button already reads log on and check-out failed, neither branch matches and
                    // it stays log on.
                    if (ServerType.MDM_TYPE == m_serverType) {
                        // On check-out failed the text is only set to log off if it does not already read log on.
                        if (currentSharedDeviceStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                            currentSharedDeviceStatus == SharedDevice.STATUS_CHECKED_IN ||
                              (currentSharedDeviceStatus == SharedDevice.STATUS_CHECK_OUT_FAILED &&
                                      m_SignInOffButton.getText().toString().compareTo(getActivity().getApplicationContext().getResources().getString(R.string.strLogOn)) != 0 ) ||
                                        currentSharedDeviceStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {
                            m_SignInOffButton.setText(R.string.strLogOff);
                        } else if (currentSharedDeviceStatus == SharedDevice.STATUS_CHECKED_OUT ||
                                    currentSharedDeviceStatus == SharedDevice.STATUS_CHECK_OUT_PENDING || currentSharedDeviceStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                            m_SignInOffButton.setText(R.string.strLogOn);
                        }
                    } //MAM_MDM
                    else {
                        // On a shared MAM_MDM device the label is always log off, whatever the
                        // status.
                        m_SignInOffButton.setText(R.string.strLogOff);
                    }
                }

                break;
            // Also reached for INAVLID; the button keeps its layout visibility and text.
            default:
                logger.e("Invalid server type");
                break;
        }
    }

    /**
     * Callback for clicks on drawer items.
     */
    public interface DrawerCallbacks {
        /**
         * Called when a drawer item is clicked.
         */
        void onDrawerItemClicked(int position);
    }

    /**
     * Marks either the apps tab or the favorites tab as selected.
     */
    public void selectTab(boolean my_apps_selected) {
        // Exactly one of the two tabs ends up selected. Null tabs are skipped, so this can run
        // before initializeCallbacks looks them up, and the stored flag is applied there.
        mAppsTabSelected = my_apps_selected;
        if (mFavoritesTab != null)  mFavoritesTab.setSelected(!my_apps_selected);
        if (mAppsTab != null)       mAppsTab.setSelected(my_apps_selected);
    }

    public void setBranding(Bitmap logoBitmap, int logoColor, boolean isWhiteLabelAccount) {
        // The logo is replaced only if the layout has a logo view. The background colour changes
        // only for white-label accounts, which replaces the gray set for older servers.
        ImageView logoView = (ImageView)mDrawerViewRoot.findViewById(R.id.logo);
        if (logoView != null) {
            logoView.setImageBitmap(logoBitmap);
        }
        if (isWhiteLabelAccount) {
            mDrawerViewRoot.setBackgroundColor(logoColor);
        }
    }

    public View.OnClickListener getNavMenuListener() {
        // Null until initializeCallbacks has run from onActivityCreated.
        return nav_menu_listener;
    }

    @Override
    public void onAuthStateChange(AuthMan authMan, EnumSet<AuthMan.StateChangeFlags> flags) {
        // The flags are ignored; every change re-reads the cached logon status of the active
        // store. The view update is posted so that it runs on the UI thread whatever thread
        // delivers the callback.
        final boolean signedIn = AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId());

        m_SignInOffButton.post(new Runnable() {

            @Override
            public void run() {
                m_SignedIn = signedIn;
                m_SignInOffButton.setText( m_SignedIn ? R.string.strLogOff : R.string.strLogOn );
            }
        });
    }

    /**
     * Runs one drawer action per execution. The background work records the action, the resulting
     * user name and an optional sign-in intent in fields, and onPostExecute reads them back to
     * update views and decide follow-up screens.
     */
    private class DrawerAsyncTask extends BaseAsyncTask<Integer, Void, DeliveryServicesResult> {
        private int m_action = -1;
        private Context m_applicationContext = null;
        private Intent m_resultIntent;
        private String userInfo = null;

        private AsyncTaskEventHandler m_AsyncTaskEventHandler;

        /**
         * The fragment itself is the UI callback, which is why
         * getExecutionContext().getUICallback() can later return its visible activity.
         */
        public DrawerAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AsyncTaskEventHandler asyncTaskEventHandler) {
            super(uiActivityCallback, applicationContext, new AuthCustomArgs(true));
            m_applicationContext = applicationContext;
            m_AsyncTaskEventHandler = asyncTaskEventHandler;
        }

        @Override
        protected void onPreExecute() {
            logger.d("DrawerAsyncTask : onPreExecute");

            // Without a handler, as in the onResume load, nothing is registered and no cancel path
            // is offered.
            if (m_AsyncTaskEventHandler != null) {
                m_AsyncTaskEventHandler.onAysncTaskPreExecute(this,
                        new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                            @Override
                            public void onCancelled() {
                                // Cancelling through the handler cancels this task, and the
                                // remaining flag is passed as given.
                                DrawerAsyncTask.this.cancel(true);
                            }
                        }, true);
            }
        }

        @Override
        protected DeliveryServicesResult doInBackground(Integer... params) {
            logger.d("DrawerAsyncTask : doInBackground");
            DeliveryServicesResult result = new DeliveryServicesResult();
            DSClientExecutionContext context = getExecutionContext();

            // The profile id comes from the host activity, not from the fragment arguments, and -1
            // skips every profile step below.
            int profileId = m_activityCallback.getProfileId();
            Activity activity = DrawerFragment.this.getActivity();
            try {
                int action = params[0];
                m_action = action;
                switch (action) {
                    case ACTION_LOAD:
                        if (profileId != -1) {
                            // Checks for cancellation before the database read; the catch blocks
                            // below handle an exception thrown here.
                            context.throwIfCancelled();
                            ProfileData profile = ProfileManager.getProfile(m_dbHelper,
                                    profileId);
                            if (profile != null) {
                                m_SignedIn = profile.isLoggedIn();
                                // True only for MAM accounts whose profile lists a non-empty
                                // device management service address; TextUtils.isEmpty also treats
                                // a null address as empty.
                                m_MDMEnrolmentOptionalAndNotDone = (m_serverType == ServerType.MAM_TYPE &&
                                        !TextUtils.isEmpty(profile.getAccountServices().m_mdmDeviceManagementServiceAddress)) ?
                                        true : false;
                            }
                        }
                        int myStatus = SharedDevice.getStatus(m_applicationContext);
                        // A shared device shows the checked-in user, falling back to the enroller
                        // when nobody is checked in. A non-shared device shows the username kept
                        // in the secret vault.
                        if (myStatus != SharedDevice.STATUS_NOT_SHARED) {
                            String checkedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                            if (checkedInUsername != null) {
                                userInfo = checkedInUsername;
                            } else {
                                userInfo = SharedDevice.getEnrollerUsername(m_applicationContext);
                            }
                        } else {
                            userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                        }
                        break;
                    case ACTION_LOG_OFF:
                        // The workspace single sign-out runs before the profile log-off, and only
                        // when workspace is enabled.
                        if (WorkUtils.isWorkspaceEnabled(m_applicationContext))
                            new WorkspaceUtility().workspaceSingleSignOut(m_applicationContext);
                        doLogOffAction(context, profileId);
                        break;
                    case ACTION_LOG_ON:
                        // When offline, the thrown exception lands in the
                        // DeliveryServicesException catch. Its network status is not one of the
                        // sign-in codes there, so m_resultIntent stays null and onPostExecute
                        // shows the result's error string instead.
                        if (!ConnectivityUtils.isOnline(context.getApplicationContext())) {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
                        }

                        if (profileId != -1) {
                            context.throwIfCancelled();
                            ProfileData profile = ProfileManager.getProfile(m_dbHelper,
                                    profileId);
                            if (profile != null) {
                                ProfileController.getInstance(m_applicationContext, profileId).
                                        doOperation(context, ProfileControllerConstants.LOG_ON);
                                m_SignedIn = profile.isLoggedIn();
                                userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                                context.throwIfCancelled();
                            }
                        }
                        break;
                    case ACTION_SHARED_DEVICE_CHECK_IN:
                        // On MAM_MDM, a profile that is still signed in is logged off before the
                        // check-in. No check-in screen is opened here for MAM_MDM; that screen is
                        // opened only after check-out.
                        if (m_serverType == ServerType.MAM_MDM_TYPE) {
                            if (profileId != -1) {
                                ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileId);
                                if (profile != null) {
                                    m_SignedIn = profile.isLoggedIn();
                                    if (m_SignedIn)
                                        doLogOffAction(context, profileId);
                                }
                            }
                        }

                        // MDM opens the check-in screen from the background thread through the
                        // visible activity, and only while the fragment's activity exists and is
                        // not finishing.
                        if (m_serverType == ServerType.MDM_TYPE && activity != null && !activity.isFinishing()) {
                            userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                            Intent intent = new Intent(DrawerFragment.this.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                            intent.putExtra("typeOfServerIntentKey", m_serverType.name());
                            DrawerFragment.this.getVisibleActivity().startActivity(intent);
                        }
                        break;
                    case ACTION_SHARED_DEVICE_CHECK_OUT:
                        boolean checkoutSucceeded = false;
                        Context applicationContext = m_applicationContext.getApplicationContext();
                        String checkedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                        userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                        // The server call is made only for a non-empty checked-in user. Only
                        // status code 409 is logged as a check-out, and only if the device then
                        // reads check-out pending is checkoutSucceeded set and policies refreshed.
                        if (checkedInUsername != null && !checkedInUsername.isEmpty()) {
                            int httpStatusCode = SharedDeviceClient.checkOutUser(getExecutionContext(), checkedInUsername);
                            if (httpStatusCode == 409) {
                                logger.d("Checked out user: " + checkedInUsername);

                                if (SharedDevice.getStatus(applicationContext) == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                                    checkoutSucceeded = true;
                                    TellelinHelper.refreshMDMPolicies(applicationContext);
                                }
                            } else {
                                logger.e("Shared user failed to check out");
                            }
                        }


                        // MAM_MDM then logs the profile off and returns to the check-in screen.
                        // This happens either when the check-out above succeeded or when the
                        // device already reads checked out, for example when the enroller alone is
                        // logged out.
                        if (m_serverType == ServerType.MAM_MDM_TYPE &&
                                (checkoutSucceeded || SharedDevice.getStatus(applicationContext) == SharedDevice.STATUS_CHECKED_OUT)) {
                            logger.d("Perform MAM Logoff for Shared Device user " + userInfo);
                            SharedDeviceLogoffHelper logoffHelper = new SharedDeviceLogoffHelper();

                            ProfileData profileData = logoffHelper.getProfileData(profileId, m_dbHelper);
                            if (profileData != null) {
                                logger.d("Successfully retrieved the profile data Shared Device user " + checkedInUsername);
                                logoffHelper.logOffCheckedInUser(profileData, applicationContext);

                            }

                            if (activity != null && !activity.isFinishing()) {
                                Intent intent = new Intent(DrawerFragment.this.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                                intent.putExtra("typeOfServerIntentKey", m_serverType.name());
                                DrawerFragment.this.getVisibleActivity().startActivity(intent);
                            }
                        }
                        break;
                }
            } catch (DeliveryServicesAuthenticationException dsaex) {
                // An authentication failure keeps its error code as the status and prepares an
                // online-only sign-in intent carrying the last login result. Only the log-on path
                // in onPostExecute launches it.
                result.setStatus(dsaex.getErrorCode());
                SignInActivityParams signInActivityParams = new SignInActivityParams(
                        profileId, true, SignInActivity.SignInMode.ONLINE_ONLY, dsaex.getLastLoginResult());
                m_resultIntent = SignInActivity
                        .getLaunchIntent(context.getApplicationContext(), signInActivityParams);
            } catch (DeliveryServicesException dsex) {
                result.setStatus(dsex.getErrorCode());
                // These four codes also prepare an online-only sign-in intent. Other codes only
                // set the status.
                if (dsex.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed ||
                        dsex.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired ||
                        dsex.getErrorCode() == AsyncTaskStatus.StatusSFUpdateCredentials ||
                        dsex.getErrorCode() == AsyncTaskStatus.StatusSFFormsReceived) {
                    SignInActivityParams signInActivityParams = new SignInActivityParams(
                            profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
                    m_resultIntent = SignInActivity
                            .getLaunchIntent(context.getApplicationContext(), signInActivityParams);

                } else if (dsex.getErrorCode() == AsyncTaskStatus.StatusUnknownHostException) {
                    // With an unknown host, the label falls back to the checked-in user, which may
                    // be null and hide the label. The alert is pushed to the UI thread because
                    // this code runs in the background.
                    userInfo = SharedDevice.getCheckedInUsername(m_applicationContext);
                    Activity visibleActivity = getExecutionContext().getUICallback().getVisibleActivity();
                    if (visibleActivity != null) {
                        visibleActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.displayAlertInAgent(visibleActivity, visibleActivity.getString(R.string.noInternetConnection));
                            }
                        });
                    } else {
                        logger.e("No activity available to display UI");
                    }
                }
            }

            // Exceptions never leave this method; failures travel only as the result status and
            // m_resultIntent.
            return result;
        }

        private void doLogOffAction(DSClientExecutionContext context, int profileId) {
            logger.d("DrawerAsyncTask : doLogOffAction");
            // Does nothing for profile id -1. Log-off errors are logged and swallowed, so callers
            // such as the check-in path carry on as if the log-off had finished.
            if (profileId != -1) {
                try {
                    context.throwIfCancelled();
                    ProfileData profile = ProfileManager.getProfile(m_dbHelper,
                            profileId);
                    if (profile != null) {
                        ProfileController.getInstance(m_applicationContext, profileId).
                                doOperation(context, ProfileControllerConstants.LOG_OFF);

                        // The signed-off mark is stored for this profile before m_SignedIn is
                        // refreshed from the profile.
                        WorkUtils.setUserSignedOff(true, profileId);
                        logger.d("User loggedoff: " + WorkUtils.getUserSignedOff(profileId));

                        m_SignedIn = profile.isLoggedIn();
                        context.throwIfCancelled();
                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                    logger.e(e.getMessage());
                }

            }
        }

        @Override
        protected void onPostExecute(DeliveryServicesResult result) {
            logger.d("DrawerAsyncTask : onPostExecute");

            // The fragment's own handler is dismissed even for the onResume load, which ran
            // without one.
            m_asyncTaskEventHandler.dismiss();
            int sharedDeviceStatus = SharedDevice.getStatus(m_applicationContext);

            // An empty or null user name hides the label instead of showing a blank line.
            if (!TextUtils.isEmpty(userInfo)) {
                userInfoView.setVisibility(View.VISIBLE);
                userInfoView.setText(userInfo);
            } else {
                userInfoView.setVisibility(View.GONE);
            }
            // The label is only updated when the button is visible or the device is shared. A
            // hidden button on a non-shared device, such as non-shared MDM, is left untouched.
            if (m_SignInOffButton != null && (m_SignInOffButton.getVisibility() == View.VISIBLE || sharedDeviceStatus != SharedDevice.STATUS_NOT_SHARED) ) {
                // MDM and shared devices repeat the visibility and label rules from
                // initializeCallbacks using the fresh status. Otherwise the label follows
                // m_SignedIn; for example, a MAM account whose profile reports logged in gets log
                // off.
                if (ServerType.MDM_TYPE == m_serverType || sharedDeviceStatus != SharedDevice.STATUS_NOT_SHARED) {
                    logger.d("onPostExecute -- SharedDevice Status: " + sharedDeviceStatus);
                    if (sharedDeviceStatus == SharedDevice.STATUS_NOT_SHARED) {
                        m_SignInOffButton.setVisibility(View.GONE);
                        mDrawerViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.GONE);
                    } else {
                        m_SignInOffButton.setVisibility(View.VISIBLE);
                        mDrawerViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);
                        if (ServerType.MDM_TYPE == m_serverType) {
                            // On check-out failed the text is only set to log off if it does not already read log on.
                            if (sharedDeviceStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                                    sharedDeviceStatus == SharedDevice.STATUS_CHECKED_IN ||
                                    (sharedDeviceStatus == SharedDevice.STATUS_CHECK_OUT_FAILED &&
                                    m_SignInOffButton.getText().toString().compareTo(m_applicationContext.getResources().getString(R.string.strLogOn)) != 0) ||
                                    sharedDeviceStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {
                                m_SignInOffButton.setText(R.string.strLogOff);
                            } else if (sharedDeviceStatus == SharedDevice.STATUS_CHECKED_OUT ||
                                    sharedDeviceStatus == SharedDevice.STATUS_CHECK_OUT_PENDING || sharedDeviceStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                                m_SignInOffButton.setText(R.string.strLogOn);
                            }
                        } else {
                            m_SignInOffButton.setText(R.string.strLogOff);
                        }

                    }
                } else if (m_SignedIn) {
                    m_SignInOffButton.setText(R.string.strLogOff);
                } else {
                    m_SignInOffButton.setText(R.string.strLogOn);
                }

                // Re-enables the button only when it ended up visible.
                if (m_SignInOffButton.getVisibility() == View.VISIBLE) {
                    m_SignInOffButton.setEnabled(true);
                }
            }

            Activity activity = DrawerFragment.this.getActivity();
            switch (m_action) {
                case ACTION_LOAD:
                    break;
                case ACTION_LOG_ON:
                    // A failed log-on opens the sign-in screen for result with request code 10000
                    // when an intent was prepared. Without one it shows the result's error string,
                    // for example the network error from the offline check.
                    if (!result.isSuccess() && activity != null && !activity.isFinishing()) {
                        if (m_resultIntent != null) {
                            DrawerFragment.this.startActivityForResult(m_resultIntent, 10000);
                        } else {
                            Utils.displayAlertInAgent(activity, result.getErrorString(m_applicationContext), new CustomDialog.CustomDialogListener()
                            {
                                @Override
                                public void onDialogCanceled() { }
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}

                            });
                        }
                    }
                    break;
                case ACTION_LOG_OFF:
                    // Web view state is cleaned up first. Then, if an activity is visible, the
                    // sign-in screen starts with the profile id and the current activity finishes.
                    WebViewBase.cleanup();
                    if (DrawerFragment.this.getVisibleActivity() != null) {
                        SignInActivityParams signInActivityParams = new SignInActivityParams(
                                m_activityCallback.getProfileId(), false, SignInActivity.SignInMode.NOT_DEFINED);
                        Intent signInIntent = SignInActivity.getLaunchIntent(
                                DrawerFragment.this.getVisibleActivity(), signInActivityParams);
                        DrawerFragment.this.startActivity(signInIntent);
                        DrawerFragment.this.getVisibleActivity().finish();
                    }
                    break;
                case ACTION_SHARED_DEVICE_CHECK_IN:
                case ACTION_SHARED_DEVICE_CHECK_OUT: {
                    String displayMessage = "";
                    int currentStatus = SharedDevice.getStatus(m_applicationContext);
                    // Policies are refreshed again for either pending state, and for check-in
                    // failed only after a check-in attempt.
                    if (currentStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                            currentStatus == SharedDevice.STATUS_CHECK_OUT_PENDING ||
                            (currentStatus == SharedDevice.STATUS_CHECK_IN_FAILED && m_action == ACTION_SHARED_DEVICE_CHECK_IN)) {
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                    }

                    if (m_action == ACTION_SHARED_DEVICE_CHECK_IN) {
                        // A successful check-in message, which names the checked-in user, is shown
                        // only for MDM. A MAM_MDM device that ends checked in gets no alert
                        // because the message stays empty.
                        if ((currentStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                                currentStatus == SharedDevice.STATUS_CHECKED_IN)
                                && m_serverType == ServerType.MDM_TYPE) {
                            displayMessage = String.format(m_applicationContext.getString(R.string.sharedDeviceCheckedIn), SharedDevice.getCheckedInUsername(m_applicationContext));
                        } else if (currentStatus == SharedDevice.STATUS_NOT_SHARED) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                        } else if (currentStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceCheckInFailed);
                        } else if (currentStatus == SharedDevice.STATUS_CHECK_OUT_FAILED) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                        } else if (currentStatus == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckInPending);
                        } else if (currentStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckedIn);
                        }
                    } else if (m_action == ACTION_SHARED_DEVICE_CHECK_OUT) {
                        // The message is formatted before the checked-in username is cleared, so
                        // it names the user just checked out. The analytics event and the enroller
                        // flag are recorded for MDM and MAM_MDM alike.
                        if (currentStatus == SharedDevice.STATUS_CHECKED_OUT
                                || currentStatus == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                            if (m_serverType == ServerType.MDM_TYPE) {
                                displayMessage = String.format(m_applicationContext.getString(R.string.sharedDeviceCheckedOut), SharedDevice.getCheckedInUsername(m_applicationContext));
                            }
                            SharedDevice.setCheckedInUsername(m_applicationContext, null);
                            AnalyticsHelper.sendCustomEvent("Authentication", "SDCheckedOut");
                            SharedDevice.setEnrollerCheckedIn(true);
                        } else if (currentStatus == SharedDevice.STATUS_NOT_SHARED) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                        } else if (currentStatus == SharedDevice.STATUS_CHECK_OUT_FAILED) {
                            displayMessage = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                        }
                    }
                    // An empty message means no alert, which covers states the branches above do
                    // not list.
                    if (!displayMessage.isEmpty()) {
                        Utils.displayAlertInAgent(DrawerFragment.this.getActivity(), displayMessage, new CustomDialog.CustomDialogListener()
                        {
                            @Override
                            public void onDialogCanceled() { }
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}

                        });
                    }
                    break;
                }
            }
        }
    }
}
