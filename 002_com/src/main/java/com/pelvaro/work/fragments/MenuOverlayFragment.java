/*
 * Builds the side menu overlay of the host AllInOneActivity: favorites, apps and home entries,
 * links to settings, about and help, a user name label, and one button that either logs the
 * profile on or off or checks a shared device in or out. Layout and visibility are set up in
 * onCreateView and onActivityCreated, which need the arguments from newInstance and a host that is
 * an AllInOneActivity. Each onResume and each button click runs a fresh MenuOverlayAsyncTask with
 * one action code. Its doInBackground writes m_SignedIn and the user name, and onPostExecute turns
 * them and the shared-device status into the button label, visibility and alerts.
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

/**
 * Implements AuthMan.Listener so that state changes reported through m_weakAuthManListener can
 * relabel the sign-in button outside of any task run.
 */
public class MenuOverlayFragment extends FragmentUICallback implements AuthMan.Listener {

    /**
     * Action codes passed as the single execute argument of MenuOverlayAsyncTask; doInBackground
     * and onPostExecute both switch on the stored value, so the two switches must stay in step.
     */
    private static final int ACTION_LOAD = 0;
    private static final int ACTION_LOG_OFF = 1;
    private static final int ACTION_LOG_ON = 2;
    private static final int ACTION_SHARED_DEVICE_CHECK_IN = 3;
    private static final int ACTION_SHARED_DEVICE_CHECK_OUT = 4;
    /**
     * Argument keys written by newInstance and read back in both onCreateView and
     * onActivityCreated.
     */
    private static final String SERVER_TYPE = "serverType";
    private static final String PROFILE_ID = "profileId";
    /** ** Delay before toggling fragments after a click. ** */
    private static final int FRAGMENT_TOGGLE_DELAY = 500;

    /** Shared device status values as returned by SharedDevice.getStatus(). */
    private static final int SHARED_DEVICE_STATUS_NOT_SET = 0;
    private static final int SHARED_DEVICE_AVAILABLE = 1;
    private static final int SHARED_DEVICE_CHECK_IN_PENDING = 2;
    private static final int SHARED_DEVICE_CHECKED_IN = 3;
    private static final int SHARED_DEVICE_CHECKED_OUT_PENDING = 4;
    private static final int SHARED_DEVICE_CHECK_IN_FAILED = 5;
    private static final int SHARED_DEVICE_CHECK_OUT_FAILED = 6;
    /**
     * These two values sit outside the 0 to 6 run; every check in this class compares statuses by
     * equality only, so the gap needs no special handling.
     */
    private static final int SHARED_DEVICE_ANOTHER_USER_CHECK_IN_PENDING = 98;
    private static final int SHARED_DEVICE_DIFFERENT_USER_CHECKED_IN = 99;

    /**
     * ** Logger for the class. ** *
     */
    private final static Logger m_logger = Logger.getLogger(MenuOverlayFragment.class);

    /**
     * ** Server Type ** *
     */
    private ServerType m_serverType = ServerType.INAVLID;
    /**
     * Set in onActivityCreated by casting the host activity; the menu clicks and the task's
     * profile id lookup rely on it, so the fragment must only be attached to an AllInOneActivity.
     */
    AllInOneActivity m_activityCallback;
    private View mMenuViewRoot;
    private LinearLayout mFavoritesTab;
    private LinearLayout mAppsTab;

    private AsyncTaskEventHandler m_asyncTaskEventHandler;

    /**
     * Application Database.
     **/
    private AndroidDatabaseHelper m_dbHelper;

    /**
     * Written by the task's doInBackground, by doLogOffAction and, on the UI thread, by
     * onAuthStateChange; the button click reads it to pick ACTION_LOG_OFF or ACTION_LOG_ON when
     * the device is not shared.
     */
    private boolean m_SignedIn = false;
    private TextView m_SignInOffButton = null;
    private CustomTextView userInfoView = null;

    private boolean mAppsTabSelected = false;
    /**
     * Stays -1 when no arguments are present; here it feeds only the background colour check,
     * while the task takes its profile id from the activity instead.
     */
    private int mProfileId = -1;

    private boolean m_MDMEnrolmentOptionalAndNotDone = false;
    /**
     * Built at field initialisation against the AuthManagerSingleton instance, so that singleton
     * must be available whenever this fragment is constructed.
     */
    private WeakAuthManListener m_weakAuthManListener = new WeakAuthManListener(AuthManagerSingleton.get(), this);

    /**
     * ** Static factory method for the fragment. ** *
     */
    public static MenuOverlayFragment newInstance(ServerType serverType, int profileId) {
        // The server type and profile id travel in the arguments Bundle, so they are restored with
        // the fragment instead of being lost as constructor fields would be.
        MenuOverlayFragment fragment = new MenuOverlayFragment();
        // Supply the server type and profile id as arguments.
        Bundle args = new Bundle();
        args.putSerializable(SERVER_TYPE, serverType);
        args.putInt(PROFILE_ID, profileId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstance) {
        super.onActivityCreated(aSavedInstance);
        Bundle arguments = getArguments();
        // No null check on the arguments here, unlike onCreateView, so the fragment is expected to
        // come from newInstance.
        m_serverType = (ServerType) arguments.getSerializable(SERVER_TYPE);
        m_activityCallback = (AllInOneActivity) getActivity();
        // This handler is the one onPostExecute dismisses for every task, including the load run
        // from onResume that passes no handler of its own.
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getActivity());
        m_dbHelper = AndroidDatabaseHelper.getHelper(getActivity().getApplicationContext());
        // Runs after onCreateView in the fragment lifecycle, which is what lets
        // initializeCallbacks use getView() and mMenuViewRoot.
        initializeCallbacks();
        m_activityCallback.setBranding();

        final Activity activity = getActivity();

        // MDM_TYPE or an enabled workspace hides favorites and apps and shows home; otherwise a
        // shared device (any status other than 0) hides apps and home, leaving only favorites;
        // with neither, the layout's own visibility stands.
        if (m_serverType == ServerType.MDM_TYPE || WorkUtils.isWorkspaceEnabled(this.getActivity().getApplicationContext())) {
            mMenuViewRoot.findViewById(R.id.favorites).setVisibility(View.GONE);
            mMenuViewRoot.findViewById(R.id.apps).setVisibility(View.GONE);
            mMenuViewRoot.findViewById(R.id.home).setVisibility(View.VISIBLE);
        } else if (SharedDevice.getStatus(activity) != SHARED_DEVICE_STATUS_NOT_SET) {
            mMenuViewRoot.findViewById(R.id.apps).setVisibility(View.GONE);
            mMenuViewRoot.findViewById(R.id.home).setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters come from whatever container
        // later holds it rather than from the layout file.
        mMenuViewRoot = inflater.inflate(R.layout.menu_overlay, null);
        Bundle args = getArguments();
        if (args != null) {
            m_serverType = (ServerType) args.getSerializable(SERVER_TYPE);
            mProfileId = args.getInt(PROFILE_ID, -1);
        }
        // Only this view-level decision uses mProfileId; a gray background is set for the server
        // type and profile this check accepts, and setBranding may later replace it on a fresh
        // log-on.
        if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(m_serverType, mProfileId))
            mMenuViewRoot.setBackgroundColor(getResources().getColor(R.color.gray60));
        return mMenuViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task per resume, since an async task instance can run only once; it gets the
        // application context and no event handler, so onPreExecute registers no cancel callback
        // for it.
        new MenuOverlayAsyncTask(this, getActivity().getApplicationContext(), null).execute(ACTION_LOAD);
    }


    /**
     * Wires all menu clicks to one listener, binds the tab and user name views, and sets the
     * sign-in button's visibility and label from the server type and shared-device status before
     * the first load finishes.
     */
    private void initializeCallbacks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {

                    case R.id.apps:
                        m_logger.d("Start apps fragment");
                        selectTab(true);
                        // The apps entry selects the apps tab and asks the activity to swap in its
                        // store fragment; favorites below does the mirror image with
                        // setMyAppsFragment.
                        m_activityCallback.setTiffanyStoreFragment();
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, FRAGMENT_TOGGLE_DELAY);
                        break;

                    case R.id.favorites:
                        m_logger.d("Start favorites fragment");
                        selectTab(false);
                        m_activityCallback.setMyAppsFragment();
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, FRAGMENT_TOGGLE_DELAY);
                        break;

                    case R.id.home:
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        break;

                    case R.id.pref:
                    case R.id.about:
                    case R.id.help:
                        // Settings, about and help share one activity; the clicked view id is the
                        // only extra that differs, so the opened activity can tell which of the
                        // three was pressed.
                        Intent i = new Intent(getActivity(), PreferenceHolderActivity.class);
                        i.putExtra("accountDBRowIdIntentKey", m_activityCallback.getProfileId());
                        i.putExtra("preferenceActivityFragementKey", v.getId());
                        i.putExtra("typeOfServerIntentKey", m_activityCallback.getServerType());
                        startActivity(i);
                        break;
                }
            }
        };

        getView().findViewById(R.id.favorites).setOnClickListener(clickListener);
        getView().findViewById(R.id.apps).setOnClickListener(clickListener);
        getView().findViewById(R.id.home).setOnClickListener(clickListener);
        getView().findViewById(R.id.pref).setOnClickListener(clickListener);
        getView().findViewById(R.id.about).setOnClickListener(clickListener);
        getView().findViewById(R.id.help).setOnClickListener(clickListener);
        getView().findViewById(R.id.debugonly).setOnClickListener(clickListener);
        userInfoView = (CustomTextView) getView().findViewById(R.id.userInfo);
        mFavoritesTab = (LinearLayout) getView().findViewById(R.id.favorites);
        mAppsTab = (LinearLayout) getView().findViewById(R.id.apps);
        // Reapplies the last remembered tab, so a recreated view shows the same selection as
        // before.
        selectTab(mAppsTabSelected);

        m_SignInOffButton = (TextView) getView().findViewById(R.id.sign_off_button);

        if (m_SignInOffButton != null) {
            // Listening starts only when the button exists, because onAuthStateChange posts to and
            // relabels m_SignInOffButton.
            m_weakAuthManListener.listen(false);

            m_SignInOffButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passed to every alert shown by this click; both callbacks are empty, so
                    // closing an alert triggers no follow-up action.
                    CustomDialog.CustomDialogListener customDiagListener = new CustomDialog.CustomDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }

                        @Override
                        public void onDialogCanceled() {

                        }

                    };

                    final Context currentContext = getActivity();
                    MenuOverlayAsyncTask logOnOffTask;

                    // Built fresh on each click with the activity as context and the fragment's
                    // event handler, so the user sees a cancellable progress state while the
                    // action runs.
                    logOnOffTask = new MenuOverlayAsyncTask(MenuOverlayFragment.this,
                            currentContext,
                            m_asyncTaskEventHandler);
                    // A shared device is handled by its status: CHECKED_IN (3) checks out,
                    // AVAILABLE (1) checks in or logs out the enroller, the pending, failed and
                    // other-user states show an alert after refreshing policies, and
                    // CHECK_OUT_FAILED (6) and DIFFERENT_USER_CHECKED_IN (99) also start a
                    // check-out.
                    if (SharedDevice.getStatus(currentContext) != SHARED_DEVICE_STATUS_NOT_SET) {
                        m_logger.d("initializeCallbacks -- SharedDevice Status: " + SharedDevice.getStatus(currentContext));
                        if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_CHECKED_IN) {
                            m_logger.i("Checking out current user");
                            logOnOffTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_CHECK_IN_PENDING) {
                            m_logger.w("Check-in pending");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceCheckInPending);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_AVAILABLE) {
                            // Without a checked-in user on MAM+MDM the enroller is logged out, otherwise a new user checks in
                            if (SharedDevice.getCheckedInUsername(currentContext) != null || m_serverType != ServerType.MAM_MDM_TYPE) {
                                m_logger.i("Checking in a new user");
                                logOnOffTask.execute(ACTION_SHARED_DEVICE_CHECK_IN);
                            } else {
                                m_logger.i("Logging out the enroller");
                                logOnOffTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                            }

                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_CHECKED_OUT_PENDING) {
                            m_logger.w("Check-out pending");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceCheckOutPending);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_CHECK_IN_FAILED) {
                            m_logger.w("Check-in failed");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceCheckInFailed);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_CHECK_OUT_FAILED) {
                            m_logger.w("Check-out failed");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceCheckOutFailed);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                            // Re-try checkout
                            logOnOffTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_ANOTHER_USER_CHECK_IN_PENDING) {
                            m_logger.w("Another user check-in pending");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceAnotherUserCheckInPending);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                        } else if (SharedDevice.getStatus(currentContext) == SHARED_DEVICE_DIFFERENT_USER_CHECKED_IN) {
                            m_logger.w("Another user checked in");
                            TellelinHelper.refreshMDMPolicies(currentContext);
                            String message = currentContext.getString(R.string.sharedDeviceAnotherUserCheckedIn);
                            Utils.displayAlertInAgent(currentContext, message, customDiagListener);
                            // Force checkout of the current user
                            logOnOffTask.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        }
                    } else {
                        // Not shared: the label set from m_SignedIn decides the action, so a stale
                        // m_SignedIn would send the opposite request.
                        logOnOffTask.execute(m_SignedIn ? ACTION_LOG_OFF : ACTION_LOG_ON);
                    }
                }

            });
        }

        // MAM_TYPE always shows the button; for the two MDM types an unshared device shows it only
        // for MAM_MDM_TYPE, while a shared device always shows it with a status-based label; any
        // other type is only logged.
        switch (m_serverType) {
            case MAM_TYPE:
                m_SignInOffButton.setVisibility(View.VISIBLE);
                break;
            case MDM_TYPE:
            case MAM_MDM_TYPE:
                int ret = SharedDevice.getStatus(getActivity().getApplicationContext());
                if (ret == SHARED_DEVICE_STATUS_NOT_SET) {
                    if (m_serverType == ServerType.MDM_TYPE) {
                        m_SignInOffButton.setVisibility(View.GONE);
                        mMenuViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.GONE);
                    } else if (m_serverType == ServerType.MAM_MDM_TYPE) {
                        m_SignInOffButton.setVisibility(View.VISIBLE);
                        mMenuViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);
                    }

                } else {
                    m_SignInOffButton.setVisibility(View.VISIBLE);
                    mMenuViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);
                    if (m_serverType == ServerType.MDM_TYPE) {
                        // Example: MDM_TYPE with status 6 keeps whatever label it has if that is
                        // Log on and switches to Log off otherwise; statuses 1, 2 pending
                        // check-out, 5 and the others not listed leave the label unchanged when
                        // not matched. This block matches the one in onPostExecute, so change both
                        // together.
                        if (ret == SHARED_DEVICE_CHECKED_IN ||
                                ret == SHARED_DEVICE_CHECK_IN_PENDING ||
                                (ret == SHARED_DEVICE_CHECK_OUT_FAILED && m_SignInOffButton.getText().toString().compareTo(getActivity().getApplicationContext().getResources().getString(R.string.strLogOn)) != 0) ||
                                ret == SHARED_DEVICE_DIFFERENT_USER_CHECKED_IN) {
                            m_SignInOffButton.setText(R.string.strLogOff);
                        } else if (ret == SHARED_DEVICE_AVAILABLE || ret == SHARED_DEVICE_CHECKED_OUT_PENDING || ret == SHARED_DEVICE_CHECK_IN_FAILED) {
                            m_SignInOffButton.setText(R.string.strLogOn);
                        }
                    } else {
                        // On a shared MAM_MDM_TYPE device the button always reads Log off whatever
                        // the status.
                        m_SignInOffButton.setText(R.string.strLogOff);
                    }
                }

                break;
            default:
                m_logger.e("Invalid server type");
                break;
        }


    }

    /**
     * Stores the choice first so initializeCallbacks can restore it; the null checks let it run
     * before the tab views are bound.
     */
    public void selectTab(boolean isApps) {
        mAppsTabSelected = isApps;
        if (mFavoritesTab != null)
            mFavoritesTab.setSelected(!isApps);
        if (mAppsTab != null)
            mAppsTab.setSelected(isApps);
    }

    /**
     * This method helps in branding the menu fragment options.
     *
     * @param aBranding        logo bitmap
     * @param aColor           background colour
     * @param aItIsAFreshLogOn whether the background colour is applied
     */
    public void setBranding(Bitmap aBranding, int aColor, boolean aItIsAFreshLogOn) {
        // The logo is replaced whenever the view exists, but the background colour only on a fresh
        // log-on, so otherwise the colour from onCreateView or the layout stays.
        ImageView imageView = (ImageView) mMenuViewRoot.findViewById(R.id.logo);
        if (imageView != null) {
            imageView.setImageBitmap(aBranding);
        }

        if (aItIsAFreshLogOn) {
            mMenuViewRoot.setBackgroundColor(aColor);
        }
    }

    @Override
    public void onAuthStateChange(AuthMan authMan, EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
        // Reads the cached status for the active store on the calling thread, then applies it
        // through the button's post so the field and label change on the UI thread together.
        final boolean signedIn = AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId());
        m_SignInOffButton.post(new Runnable() {
            @Override
            public void run() {
                m_SignedIn = signedIn;
                m_SignInOffButton.setText(
                        m_SignedIn ?
                                R.string.strLogOff :
                                R.string.strLogOn
                );
            }
        });
    }

    /**
     * Runs one action per execute call; fields set in doInBackground (action, user name, sign-in
     * intent) are read back in onPostExecute to update the menu and start follow-up screens.
     */
    private class MenuOverlayAsyncTask extends BaseAsyncTask<Integer, Void, DeliveryServicesResult> {
        /**
         * Stays -1 until doInBackground reads the action, which makes onPostExecute fall to its
         * default branch if that never happened.
         */
        private int m_action = -1;
        /**
         * Holds whichever context the caller passed: the application context for the load from
         * onResume, the activity for button clicks.
         */
        private Context m_applicationContext = null;
        private AsyncTaskEventHandler m_AsyncTaskEventHandler;
        /**
         * Set only when an authentication error needs a sign-in screen; onPostExecute uses it
         * solely for a failed ACTION_LOG_ON.
         */
        private Intent m_resultIntent;
        /**
         * Null or empty hides the user name view in onPostExecute; a non-empty value is shown as
         * is.
         */
        private String userInfo = null;

        public MenuOverlayAsyncTask(IUIActivityCallback callback,
                                    Context context,
                                    AsyncTaskEventHandler aAsyncTaskEventHandler) {
            super(callback, context, new AuthCustomArgs(true));
            this.m_applicationContext = context;
            this.m_AsyncTaskEventHandler = aAsyncTaskEventHandler;
        }

        @Override
        protected void onPreExecute() {
            m_logger.d("MenuOverlayAsyncTask : onPreExecute");

            // Only button-started tasks carry a handler; the cancel callback it receives cancels
            // this task with interruption, and the throwIfCancelled checkpoints in doInBackground
            // are where that can stop the work.
            if (m_AsyncTaskEventHandler != null) {
                m_AsyncTaskEventHandler.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                    @Override
                    public void onCancelled() {
                        MenuOverlayAsyncTask.this.cancel(true);
                    }
                }, true);
            }
        }


        @Override
        /**
         * ** Routes the input request to appropriate handler using a switch. **
         */
        protected DeliveryServicesResult doInBackground(Integer... actions) {
            DeliveryServicesResult result = new DeliveryServicesResult();
            DSClientExecutionContext executionContext = getExecutionContext();
            // -1 means no profile, and every profile step below is skipped for it.
            int profileID = m_activityCallback.getProfileId();
            final Activity currentActivity = MenuOverlayFragment.this.getActivity();
            try {
                m_action = actions[0].intValue();


                switch (m_action) {
                    // Loads the signed-in flag from the stored profile, then picks the displayed
                    // name: on a shared device the checked-in user, falling back to the enroller,
                    // else the stored username value.
                    case ACTION_LOAD: {
                        if (profileID != -1) {
                            executionContext.throwIfCancelled();
                            ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileID);
                            if (profile != null) {
                                m_SignedIn = profile.isLoggedIn();
                                // True only for MAM_TYPE with a non-empty device management
                                // service address on the profile.
                                m_MDMEnrolmentOptionalAndNotDone = (m_serverType == ServerType.MAM_TYPE && !TextUtils.isEmpty(profile.getAccountServices().m_mdmDeviceManagementServiceAddress));
                            }
                        }
                        // Populate the user name
                        if (SharedDevice.getStatus(m_applicationContext) != SHARED_DEVICE_STATUS_NOT_SET) {
                            String checkedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                            if (checkedInUsername != null)
                                userInfo = checkedInUsername;
                            else
                                userInfo = SharedDevice.getEnrollerUsername(m_applicationContext);
                        } else {
                            userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                        }
                    }
                    break;

                    case ACTION_LOG_OFF: {

                        // Workspace single sign-out runs before the profile log-off, so both are
                        // signed out when the task finishes.
                        if (WorkUtils.isWorkspaceEnabled(m_applicationContext)) {
                            WorkspaceUtility utility = new WorkspaceUtility();
                            utility.workspaceSingleSignOut(m_applicationContext);
                        }

                        doLogOffAction(executionContext, profileID);
                    }
                    break;

                    case ACTION_LOG_ON: {
                        // Offline, this throws StatusNetworkNotAvailable; the catch below records
                        // it without building a sign-in intent, so onPostExecute shows the
                        // result's error string instead.
                        if (ConnectivityUtils.isOnline(executionContext.getApplicationContext())) {

                            if (profileID != -1) {
                                executionContext.throwIfCancelled();
                                ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileID);
                                if (profile != null) {
                                    // Make the user logged In
                                    ProfileController
                                            .getInstance(m_applicationContext, profileID)
                                            .doOperation(executionContext, ProfileControllerConstants.LOG_ON);
                                    // The flag is read from the profile object fetched before the
                                    // log-on operation, and the user name is refreshed from the
                                    // stored value.
                                    m_SignedIn = profile.isLoggedIn();
                                    userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                                    executionContext.throwIfCancelled();
                                }
                            }
                        } else {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
                        }
                    }
                    break;

                    case ACTION_SHARED_DEVICE_CHECK_IN: {
                        // On MAM_MDM_TYPE a signed-in profile is logged off before check-in, so
                        // the next user does not inherit the previous session.
                        if (m_serverType == ServerType.MAM_MDM_TYPE) {
                            if (profileID != -1) {
                                ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileID);
                                if (profile != null) {
                                    m_SignedIn = profile.isLoggedIn();
                                    if (m_SignedIn) {
                                        doLogOffAction(executionContext, profileID);
                                    }
                                }
                            }

                        }
                        // Launch the Shared Device check-in activity
                        if ((m_serverType == ServerType.MDM_TYPE)
                                && (currentActivity != null)
                                && !currentActivity.isFinishing()) {
                            userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                            Intent i = new Intent(MenuOverlayFragment.this.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                            i.putExtra("typeOfServerIntentKey", m_serverType.name());
                            MenuOverlayFragment.this.getVisibleActivity().startActivity(i);
                        }
                    }
                    break;

                    case ACTION_SHARED_DEVICE_CHECK_OUT: {
                        // Becomes true only if the server call returns 409 and the status has
                        // already moved to CHECKED_OUT_PENDING (4); any other outcome leaves it
                        // false.
                        Boolean checkedOut = false;
                        final Context context = m_applicationContext.getApplicationContext();
                        String checkedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                        userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                        // With no checked-in name the server call is skipped; example: the
                        // enroller log-out from the click handler reaches here with status 1 and
                        // only the MAM_MDM_TYPE step below runs.
                        if ((checkedInUsername != null) && (!(checkedInUsername.isEmpty()))) {
                            if (SharedDeviceClient.checkOutUser(getExecutionContext(), checkedInUsername) == 409) {
                                m_logger.d("Checked out user: " + checkedInUsername);
                                if (SharedDevice.getStatus(context) == SHARED_DEVICE_CHECKED_OUT_PENDING) {
                                    TellelinHelper.refreshMDMPolicies(context);
                                    checkedOut = true;
                                }
                            } else {
                                m_logger.e("Shared user failed to check out");
                                checkedOut = false;
                            }
                        }

                        // For MAM_MDM_TYPE a confirmed check-out or an already AVAILABLE device
                        // logs off the profile's user and opens the check-in screen for the next
                        // user.
                        if ((m_serverType == ServerType.MAM_MDM_TYPE) && (checkedOut || (SharedDevice.getStatus(context) == SHARED_DEVICE_AVAILABLE))) {
                            m_logger.d("Perform MAM Logoff for Shared Device user " + userInfo);
                            SharedDeviceLogoffHelper resetHelper = new SharedDeviceLogoffHelper();
                            ProfileData profileData = resetHelper.getProfileData(profileID, m_dbHelper);
                            if (profileData != null) {
                                m_logger.d("Successfully retrieved the profile data Shared Device user " + checkedInUsername);
                                // Logoff the MAM user before launching the activitiy
                                resetHelper.logOffCheckedInUser(profileData, context);
                            }

                            if ((currentActivity != null) && !currentActivity.isFinishing()) {
                                Intent i = new Intent(MenuOverlayFragment.this.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                                i.putExtra("typeOfServerIntentKey", m_serverType.name());
                                MenuOverlayFragment.this.getVisibleActivity().startActivity(i);
                            }
                        }

                    }
                    break;
                }

            } catch (DeliveryServicesAuthenticationException authEX) {
                result.setStatus(authEX.getErrorCode());
                SignInActivityParams aParams = new SignInActivityParams(profileID, true,
                        SignInActivity.SignInMode.ONLINE_ONLY,
                        authEX.getLastLoginResult());
                m_resultIntent = SignInActivity.getLaunchIntent(executionContext.getApplicationContext(), aParams);

            } catch (DeliveryServicesException ex) {
                result.setStatus(ex.getErrorCode());
                // These four statuses also need a fresh online sign-in, but without a last login
                // result; other codes only set the status.
                if ((ex.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed) ||
                        (ex.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired) ||
                        (ex.getErrorCode() == AsyncTaskStatus.StatusSFUpdateCredentials) ||
                        (ex.getErrorCode() == AsyncTaskStatus.StatusSFFormsReceived)) {
                    SignInActivityParams aParams = new SignInActivityParams(profileID, true,
                            SignInActivity.SignInMode.ONLINE_ONLY);
                    m_resultIntent = SignInActivity.getLaunchIntent(executionContext.getApplicationContext(), aParams);
                } else if (ex.getErrorCode() == AsyncTaskStatus.StatusUnknownHostException) {
                    // Let us fetch the stashed username
                    userInfo = SharedDevice.getCheckedInUsername(m_applicationContext);
                    final Activity visibleActivity = getExecutionContext().getUICallback().getVisibleActivity();
                    if (visibleActivity != null) {
                        visibleActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Utils.displayAlertInAgent(visibleActivity, visibleActivity.getString(R.string.noInternetConnection));
                            }
                        });
                    } else {
                        m_logger.e("No activity available to display UI");
                    }
                }
            }
            return result;
        }

        /**
         * Logs the profile off, marks it signed off in WorkUtils and refreshes m_SignedIn; a
         * DeliveryServicesException is logged and not rethrown, so the caller's catch blocks never
         * see it and the result status is left untouched.
         */
        private void doLogOffAction(DSClientExecutionContext executionContext, int profileId) {
            if (profileId != -1) {
                try {
                    executionContext.throwIfCancelled();
                    ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileId);
                    if (profile != null) {
                        // Make the user logged off
                        ProfileController
                                .getInstance(m_applicationContext, profileId)
                                .doOperation(executionContext, ProfileControllerConstants.LOG_OFF);
                        WorkUtils.setUserSignedOff(true, profileId);
                        m_logger.d("User loggedoff: " + WorkUtils.getUserSignedOff(profileId));
                        m_SignedIn = profile.isLoggedIn();
                        executionContext.throwIfCancelled();
                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                    m_logger.e(e.getMessage());
                }
            }
        }


        @Override
        protected void onPostExecute(DeliveryServicesResult result) {
            // Dismisses through the fragment's handler, not the task's own field, so it runs for
            // the load task too.
            m_asyncTaskEventHandler.dismiss();

            // Status is read again here because the action may have changed it during
            // doInBackground.
            int ret = SharedDevice.getStatus(m_applicationContext);
            // Show the user name when one is known
            if (!TextUtils.isEmpty(userInfo)) {
                userInfoView.setVisibility(View.VISIBLE);
                userInfoView.setText(userInfo);
            } else {
                userInfoView.setVisibility(View.GONE);
            }

            // Touches the button only if it is already visible or the device is shared, so an
            // MDM_TYPE button hidden in initializeCallbacks stays hidden after the load.
            if (m_SignInOffButton != null && (m_SignInOffButton.getVisibility() == View.VISIBLE || ret != SHARED_DEVICE_STATUS_NOT_SET)) {
                // Unshared and not MDM_TYPE: the label follows m_SignedIn as set by the action
                // just run.
                if (m_serverType != ServerType.MDM_TYPE && ret == SHARED_DEVICE_STATUS_NOT_SET) {
                    if (m_SignedIn) {
                        m_SignInOffButton.setText(R.string.strLogOff);
                    } else {
                        m_SignInOffButton.setText(R.string.strLogOn);
                    }
                } else {
                    m_logger.d("onPostExecute -- SharedDevice Status: " + ret);
                    // Reached on an unshared device only for MDM_TYPE, where the button and its
                    // separator are hidden.
                    if (ret == SHARED_DEVICE_STATUS_NOT_SET) {
                        m_SignInOffButton.setVisibility(View.GONE);
                        mMenuViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.GONE);
                    } else {
                        m_SignInOffButton.setVisibility(View.VISIBLE);
                        mMenuViewRoot.findViewById(R.id.sign_off_separator).setVisibility(View.VISIBLE);

                        if (m_serverType == ServerType.MDM_TYPE) {
                            if (ret == SHARED_DEVICE_CHECKED_IN ||
                                    ret == SHARED_DEVICE_CHECK_IN_PENDING ||
                                    (ret == SHARED_DEVICE_CHECK_OUT_FAILED && m_SignInOffButton.getText().toString().compareTo(m_applicationContext.getResources().getString(R.string.strLogOn)) != 0) ||
                                    ret == SHARED_DEVICE_DIFFERENT_USER_CHECKED_IN) {

                                m_SignInOffButton.setText(R.string.strLogOff);
                            } else if (ret == SHARED_DEVICE_AVAILABLE || ret == SHARED_DEVICE_CHECKED_OUT_PENDING || ret == SHARED_DEVICE_CHECK_IN_FAILED) {

                                m_SignInOffButton.setText(R.string.strLogOn);
                            }
                        } else {
                            m_SignInOffButton.setText(R.string.strLogOff);
                        }
                    }
                }

                // Re-enables the button whenever it ends up visible, after the label has been
                // settled.
                if (m_SignInOffButton.getVisibility() == View.VISIBLE) {
                    m_SignInOffButton.setEnabled(true);
                }
            }

            switch (m_action) {
                case ACTION_LOAD:
                    break;

                // Log-off always returns to the sign-in screen, whatever the result status, and
                // needs a visible activity; the web view cleanup runs first so the next sign-in
                // starts without the old session's cookies.
                case ACTION_LOG_OFF:
                    // Reset the cookies (or whatever unique credentials are used)
                    WebViewBase.cleanup();

                    if ((MenuOverlayFragment.this.getVisibleActivity() != null)) {
                        SignInActivityParams aParams = new SignInActivityParams(m_activityCallback.getProfileId(), false,
                                SignInActivity.SignInMode.NOT_DEFINED);
                        Intent i = SignInActivity.getLaunchIntent(MenuOverlayFragment.this.getVisibleActivity(), aParams);
                        MenuOverlayFragment.this.startActivity(i);
                        // Finishing the visible activity after starting sign-in keeps the menu's
                        // activity off the back stack.
                        MenuOverlayFragment.this.getVisibleActivity().finish(); // back to the signin activity...
                    }
                    break;

                case ACTION_LOG_ON:
                    Activity currentActivity = MenuOverlayFragment.this.getActivity();


                    // A failed log-on prefers the sign-in intent built in doInBackground and
                    // otherwise shows the result's error text; either step is skipped if the
                    // activity is gone or finishing.
                    if (!(result.isSuccess())) {
                        if ((currentActivity != null) && !currentActivity.isFinishing()) {
                            if (m_resultIntent != null) {
                                MenuOverlayFragment.this.startActivityForResult(m_resultIntent, 10000);
                            } else {
                                String errString = result.getErrorString(m_applicationContext);
                                Utils.displayAlertInAgent(currentActivity, errString, new CustomDialog.CustomDialogListener() {

                                    @Override
                                    public void onDialogCanceled() {

                                    }

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                });
                            }
                        }
                    }
                    break;

                case ACTION_SHARED_DEVICE_CHECK_IN: {
                    String message = "";

                    // Example: MDM_TYPE with status 2 or 3 shows the checked-in message with the
                    // user name; status 1 matches no branch, so message stays empty and no alert
                    // appears.
                    ret = SharedDevice.getStatus(m_applicationContext);
                    if ((ret == SHARED_DEVICE_CHECK_IN_PENDING) ||
                            (ret == SHARED_DEVICE_CHECKED_OUT_PENDING) ||
                            (ret == SHARED_DEVICE_CHECK_IN_FAILED)) {
                        // Pending and failed states ask for a policy refresh so the status can
                        // move on.
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                    }

                    if (((ret == SHARED_DEVICE_CHECK_IN_PENDING) || (ret == SHARED_DEVICE_CHECKED_IN))
                            && (m_serverType == ServerType.MDM_TYPE)) {
                        message = String.format(m_applicationContext.getString(R.string.sharedDeviceCheckedIn),
                                SharedDevice.getCheckedInUsername(m_applicationContext));
                    } else if (ret == SHARED_DEVICE_STATUS_NOT_SET) {
                        message = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                    } else if (ret == SHARED_DEVICE_CHECK_IN_FAILED) {
                        message = m_applicationContext.getString(R.string.sharedDeviceCheckInFailed);
                    } else if (ret == SHARED_DEVICE_CHECK_OUT_FAILED) {
                        message = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                    } else if (ret == SHARED_DEVICE_ANOTHER_USER_CHECK_IN_PENDING) {
                        message = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckInPending);
                    } else if (ret == SHARED_DEVICE_DIFFERENT_USER_CHECKED_IN) {
                        message = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckedIn);
                    }

                    if (!message.isEmpty()) {
                        Utils.displayAlertInAgent(MenuOverlayFragment.this.getActivity(), message, new CustomDialog.CustomDialogListener() {

                            @Override
                            public void onDialogCanceled() {

                            }

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                    }
                }
                break;

                case ACTION_SHARED_DEVICE_CHECK_OUT: {
                    String message = "";

                    ret = SharedDevice.getStatus(m_applicationContext);
                    if ((ret == SHARED_DEVICE_CHECK_IN_PENDING) ||
                            (ret == SHARED_DEVICE_CHECKED_OUT_PENDING)) {
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                    }

                    if ((ret == SHARED_DEVICE_CHECKED_OUT_PENDING) || (ret == SHARED_DEVICE_AVAILABLE)) {
                        if (m_serverType == ServerType.MDM_TYPE) {
                            // The message is formatted before the checked-in name is cleared
                            // below, since it needs that name.
                            message = String.format(m_applicationContext.getString(R.string.sharedDeviceCheckedOut),
                                    SharedDevice.getCheckedInUsername(m_applicationContext));
                        }
                        // Clear the checked-in username
                        SharedDevice.setCheckedInUsername(m_applicationContext, null);
                        AnalyticsHelper.sendCustomEvent("Authentication", "SDCheckedOut");
                        SharedDevice.setEnrollerCheckedIn(true);
                    } else if (ret == SHARED_DEVICE_STATUS_NOT_SET) {
                        message = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                    } else if (ret == SHARED_DEVICE_CHECK_OUT_FAILED) {
                        message = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                    }

                    if (!message.isEmpty()) {
                        Utils.displayAlertInAgent(MenuOverlayFragment.this.getActivity(), message, new CustomDialog.CustomDialogListener() {

                            @Override
                            public void onDialogCanceled() {

                            }

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                    }
                }
                break;

                default:
                    break;
            }
        }
    }
}
