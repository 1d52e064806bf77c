/*
 * Shows read-only device, network, server and tunnel details, hiding each row whose value is
 * empty, and offers a refresh-policy button when the device is MDM enrolled and the server mode is
 * neither "MAM" nor "LEGACY_MAM". A press shows the progress dialog and starts an MDM refresh,
 * plus a MAM refresh in the non-"MDM" branch. The refreshFlag counter holds how many results are
 * still pending. The MDM result arrives through a local "SHTP_connect" broadcast to
 * MDMRefreshReceiver, and the MAM result through a RefreshPolicyCallback. Each success decrements
 * the counter, and reaching zero shows the success alert; any failure forces it to zero and shows
 * the failure alert.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.CheckServerModeChangeThread;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.featureflag.FeatureFlagJob;
import com.pelvaro.work.gui.ProgressDialogUtil;
import com.pelvaro.work.gui.ProgressDialogUtil.TransparentProgressDialog;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.ServletDef;
import com.tellelin.configuration.ReadConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceInfoFragment extends PreferenceFragmentUICallback {
    private static final Logger logger = Logger.getLogger(DeviceInfoFragment.class);
    /**
     * Set in onAttach by a cast, so hosting this fragment in any other activity type throws
     * ClassCastException there.
     */
    private PreferenceHolderActivity m_hostActivity;
    /**
     * Created in onActivityCreated before the refresh listener that shows it is attached, so a
     * press always finds it non-null.
     */
    private TransparentProgressDialog m_progressDialog;
    /**
     * Non-null while a server-mode check thread is running; it blocks a second thread from
     * starting and is cleared in that thread's onDone.
     */
    private CheckServerModeChangeThread mCheckServerModeThread;
    /**
     * Count of refresh results still outstanding; zero means idle or already reported, so late
     * results are ignored. Example: a press in the non-"MDM" branch sets 2, MAM success makes it
     * 1, a connected broadcast makes it 0 and shows success.
     */
    private AtomicInteger refreshFlag = new AtomicInteger(0);
    public static int RESET_CODE = 98;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_hostActivity = (PreferenceHolderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here; the fragment framework
        // adds the returned view to its container.
        return inflater.inflate(R.layout.pref_device_info_internal, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String msgToDisplay = m_hostActivity.getResources().getString(R.string.strConnectionDialogMsg);
        m_progressDialog = createProgressDialog(m_hostActivity, msgToDisplay);

        // The title view may be missing from this layout, hence the null check before setting its
        // text.
        if (getView().findViewById(R.id.titleText) != null) {
            ((TextView) (getView().findViewById(R.id.titleText))).setText(R.string.deviceInfo);
        }

        // Cancel asks the host activity to remove this fragment; the button is optional in the
        // layout.
        Button cancelButton = (Button) getView().findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_hostActivity.removeFragment();
                }
            });
        }

        ((TextView) getView().findViewById(R.id.deviceModel)).setText(Build.MODEL);
        ((TextView) getView().findViewById(R.id.deviceOSVersion)).setText(Build.VERSION.RELEASE);
        ((TextView) getView().findViewById(R.id.deviceAppVersion)).setText(Util.getAppVersion(m_hostActivity));
        ((TextView) getView().findViewById(R.id.deviceAppRevision)).setText(Util.getAppRevision(m_hostActivity));

        // The IMEI row is hidden entirely when the value is empty, rather than showing a blank
        // field; operator and server rows follow the same rule.
        if (!TextUtils.isEmpty(Util.getNumIMEI(m_hostActivity))) {
            ((TextView) getView().findViewById(R.id.deviceIMEI)).setText(Util.getNumIMEI(m_hostActivity));
        } else {
            ((LinearLayout) getView().findViewById(R.id.deviceIMEIRow)).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(Util.getOperator(m_hostActivity))) {
            ((TextView) getView().findViewById(R.id.deviceOperator)).setText(Util.getOperator(m_hostActivity));
        } else {
            ((LinearLayout) getView().findViewById(R.id.deviceOperatorRow)).setVisibility(View.GONE);
        }

        // 2 means the device is connected over Wi-Fi
        if (ReadConfig.stateconnect(m_hostActivity) == 2) {
            ((TextView) getView().findViewById(R.id.deviceNetwork)).setText("WIFI");
            ((TextView) getView().findViewById(R.id.deviceIPAddress)).setText(Formatter.formatIpAddress(Util
                    .getManagerWifi(m_hostActivity).getConnectionInfo().getIpAddress()));
        } else {
            ((TextView) getView().findViewById(R.id.deviceNetwork)).setText(Util.getReseau(m_hostActivity));
            // Off Wi-Fi, the IP address field shows manufacturer and device name in upper case
            // instead, e.g. "abc" and "def" give "ABC DEF".
            String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
            ((TextView) getView().findViewById(R.id.deviceIPAddress)).setText(deviceName.toUpperCase());
        }

        String HostName = TellelinHelper.getServerInfo(m_hostActivity).hostname;
        if (!HostName.isEmpty()) {
            ((TextView) getView().findViewById(R.id.serverIPAddress)).setText(HostName);
        } else {
            ((LinearLayout) getView().findViewById(R.id.serverIPAddressRow)).setVisibility(View.GONE);
        }

        // Tunnel names are collected into a HashSet, so duplicates appear once and the order is
        // unspecified; toString yields a bracketed list such as "[t1, t2]" for names t1, t1, t2.
        if (KernelService.tunnelList.size() != 0) {
            int sizeTM = KernelService.tunnelList.size();
            String nameHash;

            Set<String> hashSet = new HashSet<>();
            for (int c = 0; c < sizeTM; c++) {
                hashSet.add(KernelService.tunnelList.get(c).nameTunnel);
            }
            nameHash = hashSet.toString();
            ((TextView) getView().findViewById(R.id.appTunnels)).setText(nameHash);
        } else {
            ((LinearLayout) getView().findViewById(R.id.appTunnelsRow)).setVisibility(View.GONE);
        }

        // The refresh button is hidden, with no listener attached, for "MAM" or "LEGACY_MAM"
        // server modes or when MDM enrollment is absent.
        if ("MAM".equals(WorkUtils.getServerMode(m_hostActivity)) || "LEGACY_MAM".equals(WorkUtils.getServerMode(m_hostActivity)) || !WorkUtils.isMDMEnrolled(m_hostActivity)) {
            logger.d(String.format("Hiding refresh policy button for server mode: %s and MDM enroll status: %s", WorkUtils.getServerMode(m_hostActivity), WorkUtils.isMDMEnrolled(m_hostActivity)));
            getView().findViewById(R.id.refreshPolicy).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.refreshPolicy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    logger.i("User pressed Refresh Policy button");
                    // The dialog is shown first; every later path ends in dismissProgressDialog,
                    // either directly or through showRefreshResult.
                    m_progressDialog.show();

                    // Without a network, the handler alerts and returns before touching
                    // refreshFlag or registering the receiver.
                    if (!Utils.isNetworkAvailable(m_hostActivity)) {
                        dismissProgressDialog();
                        Utils.displayAlertInAgent(
                                m_hostActivity,
                                m_hostActivity.getString(R.string.strNeedNetworkToRefreshPolicy),
                                null);
                        return;
                    }

                    // Refresh both MDM and MAM policies.
                    logger.i("User attempted a force refresh. Refreshing MDM and MAM policies");
                    // A non-empty mode other than "MDM", without AFW enrollment, needs both MDM
                    // and MAM refreshes, so two results are awaited.
                    if (!"MDM".equals(WorkUtils.getServerMode(m_hostActivity)) && !TextUtils.isEmpty(WorkUtils.getServerMode(m_hostActivity)) && !EMMUtil.isAFWEnrolled(m_hostActivity)) {
                        logger.i("refresh policies for XME mode");
                        refreshFlag.set(2);
                        KernelService.passActivity.set(0);
                        // The receiver is registered before the MDM refresh starts so its
                        // broadcast cannot arrive unheard.
                        LocalBroadcastManager.getInstance(m_hostActivity)
                                .registerReceiver(MDMRefreshReceiver,
                                        new IntentFilter("SHTP_connect"));


                        // If the MDM refresh cannot start, the flag drops to 0 and failure is
                        // shown; the MAM refresh below still runs, but its callback then finds the
                        // flag at 0 and stays silent.
                        if (!TellelinHelper.refreshMDMPolicies(m_hostActivity)) {
                            refreshFlag.set(0);
                            logger.e("could not refresh MDM policy!");
                            showRefreshResult(false);
                        }
                        // A profile id of -1 makes refreshMAMPolicies fail at once through onFail.
                        final int profileId = m_hostActivity.getProfileId();
                        logger.d("Profile ID is: " + profileId);
                        refreshMAMPolicies(m_hostActivity, profileId, new RefreshPolicyCallback() {
                            @Override
                            public void onSuccess() {
                                logger.i("Refreshing MAM policies onSuccess()");
                                // The flag is checked before posting, and decremented on the UI
                                // thread, where MDMRefreshReceiver also changes it.
                                if (refreshFlag.get() > 0) {
                                    m_hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reaching zero means the MDM broadcast already
                                            // succeeded; otherwise the MDM result is still
                                            // pending.
                                            if (refreshFlag.decrementAndGet() == 0) {
                                                showRefreshResult(true);
                                            } else {
                                                logger.d("refresh flag is " + refreshFlag.get() + ", wait for MDM refresh");
                                            }
                                        }
                                    });
                                } else {
                                    logger.d("refresh flag is already 0, not to display dialog");
                                }
                            }

                            @Override
                            public void onFail(DeliveryServicesException e) {
                                logger.i("Refreshing MAM policies failed");
                                if (refreshFlag.get() > 0) {
                                    m_hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Zeroing here makes a later MDM broadcast skip its
                                            // result, so only one alert is shown.
                                            refreshFlag.set(0);
                                            showRefreshResult(false);
                                        }
                                    });
                                } else {
                                    logger.d("refresh flag is already 0, not to display dialog");
                                }
                            }
                        });
                    } else {
                        // In the "MDM" or AFW branch, a server-mode check may start in the
                        // background alongside the MDM refresh, which alone sets the flag to 1.
                        checkServerModeChangeFromMDMToXME(m_hostActivity.getApplicationContext());
                        logger.i("refresh MDM policies for MDM / Afw mode");
                        refreshFlag.set(1);
                        LocalBroadcastManager.getInstance(m_hostActivity)
                                .registerReceiver(MDMRefreshReceiver,
                                        new IntentFilter("SHTP_connect"));


                        // Same start-failure handling as the other branch; here no MAM callback
                        // follows.
                        if (!TellelinHelper.refreshMDMPolicies(m_hostActivity)) {
                            refreshFlag.set(0);
                            logger.e("could not refresh MDM policy!");
                            showRefreshResult(false);
                        }
                    }
                    // The one-time feature-flag job is scheduled on every press that passed the
                    // network check, whatever the refresh outcome.
                    logger.i("FeatureToggle: DeviceInfoFragment , schedule one time job");
                    //schedule 1 time job
                    FeatureFlagJob.scheduleOneTimeJob();
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering covers a press whose broadcast never arrived; LocalBroadcastManager
        // ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(m_hostActivity).unregisterReceiver(MDMRefreshReceiver);
        super.onDestroy();
    }

    /**
     * Starts the MAM refresh through MAMHelper, which reports to the given callback, and then the
     * app update check; a missing profile or context fails synchronously instead.
     */
    private void refreshMAMPolicies(Context context, int profileId, final RefreshPolicyCallback callback) {
        if (profileId != -1 && context != null) {
            MAMHelper.refreshPolicies(new DSClientExecutionContext(m_hostActivity, context), profileId, callback);
            MAMHelper.checkForAppUpdatesSafely(context);
        } else {
            logger.i(
                    "Profile ID is not found. Is device MAM enrolled?");
            // Called on the current thread, so onFail sees the flag still positive and posts the
            // failure result.
            callback.onFail(new DeliveryServicesException(new Exception("Profile ID not found. Is MAM enrolled?")));
        }
    }

    /**
     * Starts at most one background check of the server mode and launches any activity the check
     * returns; it is skipped for multi-mode enrollment.
     */
    private void checkServerModeChangeFromMDMToXME(final Context context) {
        if (WorkUtils.isMultiModeEnrolled(context)) {
            return;
        }
        // The check runs only for "MDM" mode, or when both the server mode and the app URL are
        // empty, and only if no check is already running.
        if (mCheckServerModeThread == null && ("MDM".equals(WorkUtils.getServerMode(context))
                || (TextUtils.isEmpty(WorkUtils.getServerMode(context)) && TextUtils.isEmpty(WorkUtils.getAppCURL(context))))) {
            ServletDef serverInfo = TellelinHelper.getServerInfo(context);
            // Without server info or a server address, no thread is started and nothing is
            // reported.
            if (serverInfo != null && serverInfo.getServer() != null) {
                mCheckServerModeThread = new CheckServerModeChangeThread(context,
                        serverInfo.getServer(),
                        new CheckServerModeChangeThread.CheckServerModeChangeThreadCallback() {
                            @Override
                            public void onDone(Intent intent) {
                                if (intent != null) {
                                    // NEW_TASK is needed because the activity is started from an
                                    // application context rather than an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                                // Cleared after each run so a later press can start a new check.
                                mCheckServerModeThread = null;
                            }
                        });
                mCheckServerModeThread.start();
            }
        }

    }

    /**
     * The cancel listener only dismisses the dialog; an in-flight refresh keeps running and may
     * still show its alert.
     */
    private TransparentProgressDialog createProgressDialog(Activity activity, String msgToDisplay) {
        return ProgressDialogUtil.createProgressDialog(
                activity,
                activity.getLayoutInflater(),
                msgToDisplay,

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgressDialog();
                    }
                },
                true,
                false);
    }


    /**
     * Dismisses only when the host is alive and not finishing and the dialog is actually showing,
     * so repeated calls do nothing.
     */
    private void dismissProgressDialog() {
        if (m_hostActivity != null
                && !m_hostActivity.isFinishing()
                && m_progressDialog != null
                && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
        }
    }


    /**
     * Ends a refresh: it drops the receiver so no stale broadcast is handled, dismisses the
     * dialog, then alerts the outcome.
     */
    private void showRefreshResult(boolean isSuccess) {
        LocalBroadcastManager.getInstance(m_hostActivity).unregisterReceiver(MDMRefreshReceiver);
        dismissProgressDialog();
        if (isSuccess)
            Utils.displayAlertInAgent(
                    m_hostActivity,
                    m_hostActivity.getString(R.string.strPolicyRefreshSuccess), null);
        else Utils.displayAlertInAgent(
                m_hostActivity,
                m_hostActivity.getString(R.string.strPolicyRefreshFail), null);
    }

    /**
     * Handles the MDM refresh outcome from the local "SHTP_connect" broadcast.
     */
    final BroadcastReceiver MDMRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Defaults to -1 when the extra is missing; the value is only logged, and the outcome
            // is decided below.
            final long connect_status = intent.getLongExtra("connectStatus", -1);
            logger.d("MDMRefreshReceiver : onReceive(), connect_status is " + connect_status);

            // Unregisters on the first broadcast, so each press handles at most one MDM result.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(MDMRefreshReceiver);

            // A flag of 0 means the result was already reported, so nothing is shown; that case
            // also takes the else branch and its log line.
            if (m_hostActivity != null && refreshFlag.get() > 0) {
                // Success is judged from KernelService.connectionState at receipt time, not from
                // connect_status.
                if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
                    if (refreshFlag.decrementAndGet() == 0) {
                        logger.i("MDM Refresh policy succeeded");
                        showRefreshResult(true);
                    } else {
                        logger.d("refresh flag is " + refreshFlag.get() + ", wait for MAM refresh");
                    }
                } else {
                    // Failure zeroes the flag so a pending MAM success does not show a second
                    // alert.
                    refreshFlag.set(0);
                    logger.w("MDM Refresh policy failed. Try again");
                    showRefreshResult(false);
                }
            } else {
                logger.e("m_hostActivity is null while MDMRefreshReceiver.onReceive()!!");
            }
        }
    };

    /**
     * Reports the MAM policy refresh outcome; here both methods act only while refreshFlag is
     * positive.
     */
    public interface RefreshPolicyCallback {
        public void onSuccess();

        public void onFail(DeliveryServicesException ex);
    }
}
