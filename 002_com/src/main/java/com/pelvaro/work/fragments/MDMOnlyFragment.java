/*
 * Shows a home screen for MDM-type accounts whose single add-apps button opens either an app store
 * URL or a workspace app. When the activity is created, the fragment looks up the store URL,
 * polling on a background thread if it is not yet available, and checks whether an installed app
 * can view it. It also reads whether workspace mode is on. Either check can make the button
 * visible, and m_isWorkspaceModeEnabled decides at click time which launch path runs. m_pollThread
 * is interrupted in onDestroy so polling stops with the fragment.
 */
package com.pelvaro.work.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.pelvaro.work.xmhl.XmhlApi;
import com.pelvaro.xmhl.Info;
import com.tellelin.R;

public class MDMOnlyFragment extends ActionBarFragmentUICallback implements View.OnClickListener
{
    private final static Logger m_logger = Logger.getLogger(MDMOnlyFragment.class);

    /** AppStore.getUrl() could return null if not ready, so wait a little bit for it.
     */
    private static final int WAIT_TIME_SLICE = 200;
    /**
     * Polling gives up after MAX_WAIT_COUNT sleeps of WAIT_TIME_SLICE ms, so it waits at most 300
     * × 200 ms = 60 seconds.
     */
    private static final int MAX_WAIT_COUNT = 300;

    /**
     * Set only once an ACTION_VIEW intent for the URL resolves to an installed app; while it stays
     * null, launchMDMStore does nothing.
     */
    private String m_appStoreUrl;
    private boolean m_isWorkspaceModeEnabled;
    /**
     * Null unless the URL was unavailable at first lookup; kept so onDestroy can interrupt it.
     */
    private Thread m_pollThread;

    /**
     * Packs the title, account row id and server type into the arguments Bundle; onCreate rejects
     * any server type other than MDM_TYPE.
     */
    public static MDMOnlyFragment newInstance(int accountRowId, ServerType serverType) {
        MDMOnlyFragment mdmOnlyFragment = new MDMOnlyFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_title_id", R.string.nav_menu_home);
        args.putInt("accountDBRowIdIntentKey", accountRowId);
        args.putSerializable("server_type", serverType);
        mdmOnlyFragment.setArguments(args);

        return mdmOnlyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Sanity check.
        if(mServerType != ServerType.MDM_TYPE) {
            // Creating this fragment for a non-MDM server type ends here with an AssertionError.
            throw new AssertionError();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mdm_only, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.fragment_mdmonly_add_apps).setOnClickListener(this);
		
		// Called after the listener is set and the view exists; both detections may show the
		// button, and the store check may finish later on the poll thread.
		detectMDMStore();
        detectWorkspaceMode();
	}

    @Override
	public void onResume() {
        super.onResume();
    }

	@Override
	public void onDestroy() {
		if (m_pollThread != null) {
		    // Interrupting makes the poll thread's sleep throw, so its loop returns without
		    // reaching isMDMStoreLaunchable; if the flag is set during getUrl, the next sleep
		    // throws at once.
		    m_pollThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_mdmonly_add_apps) {
		    // The flag is read at click time, so workspace mode takes precedence over the store
		    // even when a store URL was found.
		    if (m_isWorkspaceModeEnabled) {
		        launchWorkspaceApp();
		    } else {
		        launchMDMStore();
		    }
        }
	}

	private void detectMDMStore() {
        if (WorkUtils.isMAMAccountMissing(getActivity())) {
            m_logger.i("isMAMAccountMissing() true, store is not available for MDM mode");
            return;
        }

        m_logger.d("detectMDMStore...");

        // Sometimes, AppStore.getUrl() may not return the ready enroll url,
        // wait until it becomes available.
        final String url = com.tellelin.configuration.AppStore.getUrl(mActivity);
        if (url != null) {
            isMDMStoreLaunchable(url);
        } else {
            // Wait till mdm store is ready.
            m_pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = null;
                    for (int i = 0; i < MAX_WAIT_COUNT; i++) {
                        try {
                            Thread.sleep(WAIT_TIME_SLICE);
                        } catch(InterruptedException e1) {
                            // An interrupt stops the polling.
                            e1.printStackTrace();
                            return;
                        }

                        url = com.tellelin.configuration.AppStore.getUrl(mActivity);
                        if (url != null) {
                            m_logger.i("waited " + i * WAIT_TIME_SLICE + " milliseconds for MDM store url " + url);
                            break;
                        }
                    }

                    // url is still null here when all 300 tries failed, and then the button is not
                    // shown by this path.
                    if (url != null) {
                        isMDMStoreLaunchable(url);
                    }
                }
            });
            m_pollThread.start();
        }
	}

	private void detectWorkspaceMode() {
	    m_isWorkspaceModeEnabled = WorkUtils.isWorkspaceEnabled(getActivity());

        if (m_isWorkspaceModeEnabled) {
            View addAppsButton = getView().findViewById(R.id.fragment_mdmonly_add_apps);
            addAppsButton.setVisibility(View.VISIBLE);
        }
	}

    private boolean isMDMStoreLaunchable(String appStoreUrl) {
        if (appStoreUrl == null) {
            m_logger.e("No MDM store");
            return false;
        }

        m_logger.i("appStoreUrl=" + appStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appStoreUrl));

        boolean isLaunchable = PackageManagerUtils.isIntentCallable(mActivity, intent);
        // getActivity() is null when the fragment was detached while polling, and then the URL is
        // neither stored nor shown.
        if (isLaunchable && getActivity() != null) {
            m_appStoreUrl = appStoreUrl;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The view may already be destroyed by the time the posted runnable runs.
                    if (getView() == null) {
                        return;
                    }
                    View addAppsButton = getView().findViewById(R.id.fragment_mdmonly_add_apps);
                    addAppsButton.setVisibility(View.VISIBLE);
                }
            });

            return true;
        }

        m_logger.e("MDM store not launchable: " + appStoreUrl);
        return false;
    }

    private void launchMDMStore() {
        if (m_appStoreUrl == null) {
            return;
        }

        m_logger.i("launch MDM store: " + m_appStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(m_appStoreUrl));

        // Not always resolvable, e.g. when no browser app is installed.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            mActivity.startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.nobrowseravailable), Toast.LENGTH_LONG).show();
            m_logger.e("No browser app found in work container.");
        }
    }

    private void launchWorkspaceApp() {
        if (!isAdded()) {
            m_logger.w("Fragment is not attached to its activity, not launching Citrix Workspace.");
            return;
        }

        Context context = getActivity();
        Info.ReceiverInfo receiverInfo = XmhlApi.getReceiverInfo(context);
        if (receiverInfo == null) {
            m_logger.e("Received null ReceiverInfo object.");
            return;
        }

        // A missing app sends the user to the store listing instead of launching it; a null
        // launcher intent ends the click without any message.
        if (!receiverInfo.isInstalled) {
            XmhlApi.goToPlayStoreForReceiver(context);
        } else {
            // Launch Workspace if its launcher Intent could be obtained.
            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
            Intent intent = workspaceUtility.getWorkspaceLauncherIntent(getActivity());

            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }
}
