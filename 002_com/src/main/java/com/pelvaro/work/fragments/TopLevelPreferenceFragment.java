/*
 * Builds the top-level settings screen from an XML preference resource, trims entries by server
 * type, and can overlay a delete-account button. onCreate reads the server type from the arguments
 * and, for MDM-only servers, removes the account and apps/desktops entries. onCreateView decides
 * whether to wrap the list with the button, based on enrollment type, server type, the re-enroll
 * flag, shared-device state and device-owner status. The button asks for confirmation, then
 * re-enrolls through the PreferenceHolderActivity captured in onAttach.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.enroll.EnrollClient;

public class TopLevelPreferenceFragment extends PreferenceFragmentUICallback
{
    private static Logger logger = Logger.getLogger(TopLevelPreferenceFragment.class);

	/**
	 * The account, security and device-info keys must exist in the XML resource, because onCreate
	 * dereferences their findPreference results directly.
	 */
	public static final String APPS_DESKTOP_SETTING_KEY = "appsDesktopsSettingKey";
	public static final String ACCOUNT_SETTING_KEY = "Accountkey";
	public static final String SECURITY_SETTING_KEY = "SecurityKey";
	public static final String DEVICE_INFO_KEY = "DeviceInfoKey";

	private PreferenceScreen mPrefScreen;
	/**
	 * Holds this placeholder until onCreate reads the real type from the arguments.
	 */
	private ServerType mServerType = ServerType.INAVLID;
	private PreferenceHolderActivity mActivity;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mServerType = (ServerType) getArguments().getSerializable("typeOfServerIntentKey");
		addPreferencesFromResource(R.xml.x1_preferences_toplevel);
		mPrefScreen = getPreferenceScreen();

		findPreference(ACCOUNT_SETTING_KEY).setIconSpaceReserved(false);
		findPreference(SECURITY_SETTING_KEY).setIconSpaceReserved(false);
		findPreference(DEVICE_INFO_KEY).setIconSpaceReserved(false);

		// MDM-only servers get neither the account nor the apps/desktops entry; removePreference
		// skips keys that are absent.
		if (mServerType == ServerType.MDM_TYPE)
		{
			removePreference(ACCOUNT_SETTING_KEY);
			removePreference(APPS_DESKTOP_SETTING_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// IdP enrollment on MDM with re-enroll allowed shows the button regardless of device-owner
		// or shared-device state.
		if(WorkUtils.isEnrollmentTypeIdp(getActivity()) && (mServerType == ServerType.MDM_TYPE && DiscoveryManager.getShowReEnroll(getActivity())))
		{
			view = addDeleteAccountButton(view);
		}
		// Show the delete account button for MDM or a checked-in shared device, unless this is a device owner or IdP enrollment
		else if(((mServerType == ServerType.MDM_TYPE && DiscoveryManager.getShowReEnroll(getActivity()) && SharedDevice.getStatus(getActivity()) == 0) ||
				(SharedDevice.isEnrollerCheckedIn() && mServerType == ServerType.MAM_MDM_TYPE)) && !EMMUtil.isDeviceOwner(getActivity())
				&& !WorkUtils.isEnrollmentTypeIdp(getActivity()))
		{
			view = addDeleteAccountButton(view);
		}
		return view;
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = (PreferenceHolderActivity) activity;
	}

	/**
	 * Wraps the preference root and a full-width button pinned to the bottom in a new
	 * RelativeLayout. The button's layout params are read only after addView, which is what gives
	 * them the RelativeLayout type the cast needs.
	 */
	private View addDeleteAccountButton(View rootView)
	{
		RelativeLayout layout = new RelativeLayout(rootView.getContext());
		layout.addView(rootView);
		Button button = new Button(rootView.getContext());
		button.setText(R.string.deleteAccount);
		button.setAllCaps(false);
		layout.addView(button);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
		layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
		layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener()
				{
					@Override
					public void onDialogCanceled()
					{
						logger.i("User cancelled delete account operation");
					}

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// If user pressed "Yes", re-enroll
						logger.i("User pressed delete account button");
						// Only the positive "Yes, delete" button re-enrolls and dismisses the
						// dialog; other buttons are ignored.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							EnrollClient.reEnroll(mActivity);
							// When the app is device or profile owner, the host removes this
							// fragment and navigates back after re-enrollment starts.
							if(EMMUtil.isDeviceOwner(getActivity()) || EMMUtil.isProfileOwner(getActivity()))
							{
									logger.i("Destroying this fragment....");
									if(null != mActivity)
									{
										mActivity.removeFragment();
										mActivity.onBackPressed();
									}
							}
							dialog.dismiss();
						}
					}
				};
				Utils.displayAlert(mActivity,
						mActivity.getApplicationContext().getString(R.string.reEnrollDialogTitle),
						mActivity.getApplicationContext().getString(R.string.reEnrollConfirmation),
						R.string.str_yes_delete, -1, R.string.cancel, dialogListener, false);
			}
		});
		return layout;
	}

	/**
	 * Keys that are absent from the screen are silently skipped.
	 */
	private void removePreference(String prefKey)
	{
		Preference pref = findPreference(prefKey);
		if (pref != null)
			mPrefScreen.removePreference(pref);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		return super.onPreferenceTreeClick(preference);
	}

}
