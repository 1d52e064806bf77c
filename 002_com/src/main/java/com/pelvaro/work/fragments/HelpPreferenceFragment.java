/*
 * Builds either the main help screen or the IT help desk sub-screen, depending on the "Key"
 * argument. It then starts a SupportPrepAsyncTask, which reports the support phone, the support
 * email and whether GoToAssist is available through onCompletion. onCompletion removes or labels
 * entries to match those results. Clicks go to the support task again, to an email composer, to
 * the feedback email, or to the send-logs activity. On the main screen, the list is wrapped
 * together with an extra button that opens the support website.
 */
package com.pelvaro.work.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.pelvaro.work.support.asynctasks.SupportPrepAsyncTask;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.work.util.feedbackprovider.FeedbackProvider;
import com.tellelin.R;

public class HelpPreferenceFragment extends PreferenceFragmentUICallback implements PreferenceHolderActivity.AsyncTaskResult {

	/**
	 * These keys match the preference keys in the inflated XML screens.
	 */
	public final static String HELP_SETTINGS_KEY = "HelpSettingsKey";
	private final static String HELPDESK_KEY = "ITHelpDeskkey";
	private final static String HELPDESK_PHONE_KEY = "ITHelpDeskPhonekey";
	private final static String HELPDESK_EMAIL_KEY = "ITHelpDeskEmailkey";
	private final static String GOTOASSIST_KEY = "GotoAssistkey";
	private final static String SENDFEEDBACK_KEY = "SendFeedbackKey";
	private final static String SENDLOGS_KEY = "SendLogsKey";

	private static final String CITRIX_SUPPORT_URL = "https://support.pelvaro.com";
	private static final Logger m_logger = Logger.getLogger(HelpPreferenceFragment.class);

	/**
	 * mPrefScreen is assigned only when a "Key" argument is present. onCreateView and onCompletion
	 * read its key, so the fragment expects that argument.
	 */
	private PreferenceScreen mPrefScreen;
	private int mProfileId = -1;
	private ServerType mServerType = ServerType.INAVLID;
	/**
	 * These are filled only by onCompletion. Until the task reports, they are null, and clicks on
	 * the help desk entries do nothing but return true.
	 */
	private String mSupportPhoneNum;
	private String mSupportEmail;

	@Override
	public void onCreate(Bundle a_savedInstanceState) {
		super.onCreate(a_savedInstanceState);

		if(getArguments()!= null && getArguments().getString("Key") != null) {
			String key = getArguments().getString("Key");
			if(key.equals(HELP_SETTINGS_KEY)){
				addPreferencesFromResource(R.xml.x1_help_preferences);
				findPreference(SENDLOGS_KEY).setIconSpaceReserved(false); //No icon for Send Logs
				findPreference(SENDFEEDBACK_KEY).setIconSpaceReserved(false); //No icon for Send Feedback
			} else if(key.equals(HELPDESK_KEY)){
				addPreferencesFromResource(R.xml.x1_ithelp_desk_preferences);
				findPreference(HELPDESK_KEY).setIconSpaceReserved(false); //No icon for IT Help Desk
				findPreference(HELPDESK_EMAIL_KEY).setIconSpaceReserved(false); //No icon for IT Help Desk
				findPreference(HELPDESK_PHONE_KEY).setIconSpaceReserved(false); //No icon for IT Help Desk
			}
			// The profile id and server type are read before the task starts, because the task
			// receives them.
			mProfileId = getArguments().getInt("accountDBRowIdIntentKey", -1);
			mServerType = (ServerType)(getArguments().getSerializable("typeOfServerIntentKey"));
			mPrefScreen = this.getPreferenceScreen();

			// The initial fetch passes -1 as the last argument. Clicks later rerun the same task
			// with 1 or 2.
			SupportPrepAsyncTask taskCallback = new SupportPrepAsyncTask(this, getActivity().getApplicationContext(),
					mProfileId, mServerType, -1);
			taskCallback.execute();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Button btn;
		// Only the main help screen gets the extra support button.
		if(mPrefScreen.getKey().equals(HELP_SETTINGS_KEY)) {
			View root = super.onCreateView(inflater, container, savedInstanceState);
			// The preference list is added first and the button second, so the button sits above
			// the list, pinned to the bottom.
			RelativeLayout relativeLayout = new RelativeLayout(root.getContext());
			relativeLayout.addView(root);
			btn = new Button(root.getContext());
			btn.setText(R.string.citrix_support_link);
			btn.setTextColor(getResources().getColor(R.color.white));
			//To enable the text as it is without transforming into upper case.
			btn.setAllCaps(false);
			btn.setBackgroundResource(R.drawable.rectanglefilled);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CITRIX_SUPPORT_URL));
					// resolveActivity returns null when no installed app handles the view intent,
					// so a toast and a log line replace the launch.
					if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), getString(R.string.nobrowseravailable), Toast.LENGTH_LONG).show();
						m_logger.e("Failed to launch support link ");
					}

				}
			});
			relativeLayout.addView(btn);
			// The button was added without layout params, so RelativeLayout gave it params of its
			// own type and the cast holds.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.leftMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
			params.rightMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
			params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pref_button_margin);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			return relativeLayout;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCompletion(String supportPhone, String supportEmail, Boolean gotoAssistSupported) {
		m_logger.d("Got available help options");
		mSupportPhoneNum = supportPhone;
		mSupportEmail = supportEmail;

		// On the main screen, if both contacts are empty the help desk entry is removed. If
		// exactly one is present, it becomes the summary; for example, phone "555" with no email
		// shows "555". If both are present, the summary is left unchanged.
		if (mPrefScreen.getKey().equals(HELP_SETTINGS_KEY)) {
			Preference helpKeyPref =  findPreference(HELPDESK_KEY);
			if (TextUtils.isEmpty(mSupportPhoneNum) && TextUtils.isEmpty(mSupportEmail)) {
				//Remove the Help Pref Screen item from the list
				mPrefScreen.removePreference(helpKeyPref);
			} else if (!TextUtils.isEmpty(mSupportPhoneNum) && TextUtils.isEmpty(mSupportEmail)) {
				helpKeyPref.setSummary(mSupportPhoneNum);
			} else if (TextUtils.isEmpty(mSupportPhoneNum) && !TextUtils.isEmpty(mSupportEmail)) {
				helpKeyPref.setSummary(mSupportEmail);
			}
			// A null Boolean here would fail on unboxing; false removes the GoToAssist entry.
			if (!gotoAssistSupported) {
				Preference gotoAssistKeyPref =  findPreference(GOTOASSIST_KEY);
				mPrefScreen.removePreference(gotoAssistKeyPref);
			}
		} else if(mPrefScreen.getKey().equals(HELPDESK_KEY)){
			Preference supportEmailPref = findPreference(HELPDESK_EMAIL_KEY);
			supportEmailPref.setSummary(mSupportEmail);
			Preference supportPhonePref = findPreference(HELPDESK_PHONE_KEY);
			supportPhonePref.setSummary(mSupportPhoneNum);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
      // With exactly one contact, the click acts on it directly: phone runs callITHelpDesk, email
      // opens the composer. With both contacts, the click is left to default handling. With
      // neither, nothing happens.
      if (preference.getKey().equals(HELPDESK_KEY)) {
			m_logger.d(HELPDESK_KEY);
			//Get phone/email and hand off to the phone/email dialer
			if (TextUtils.isEmpty(mSupportPhoneNum) || TextUtils.isEmpty(mSupportEmail)) {
				if (!TextUtils.isEmpty(mSupportPhoneNum)) {
					callITHelpDesk();
				} else if (!TextUtils.isEmpty(mSupportEmail)) {
					emailITHelpDesk();
				}
			} else {
				return super.onPreferenceTreeClick(preference);
			}
			return true;
      } else if (preference.getKey().equals(HELPDESK_PHONE_KEY)) {
         if (!TextUtils.isEmpty(mSupportPhoneNum)) {
            callITHelpDesk();
         }
         return true;
      } else if (preference.getKey().equals(HELPDESK_EMAIL_KEY)) {
         if (!TextUtils.isEmpty(mSupportEmail)) {
            emailITHelpDesk();
         }
         return true;
      } else if (preference.getKey().equals(GOTOASSIST_KEY)) {
			m_logger.d(GOTOASSIST_KEY);
			// GoToAssist reuses the support task with 2 as the last argument.
			SupportPrepAsyncTask taskCallback = new SupportPrepAsyncTask(this, getActivity().getApplicationContext(),
					mProfileId, mServerType, 2);
			taskCallback.execute();
			return true;

      } else if (preference.getKey().equals(SENDFEEDBACK_KEY)) {
			m_logger.d(SENDFEEDBACK_KEY);
         EmailUtils.sendFeedbackEmail(getActivity());
         return true;
      } else if (preference.getKey().equals(SENDLOGS_KEY)) {
			m_logger.d(SENDLOGS_KEY);
			Intent intent = SendLogsActivity.getSendLogsIntent(getActivity(), mProfileId, mServerType);
			startActivity(intent);
         return true;
      }

		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * The phone action runs the support task with 1 as the last argument; the task decides what
	 * happens next.
	 */
	private void callITHelpDesk() {
		SupportPrepAsyncTask taskCallback = new SupportPrepAsyncTask(this, getActivity().getApplicationContext(),
				mProfileId, mServerType, 1);
		taskCallback.execute();
	}

	/**
	 * The email has an empty subject and a single recipient. Its body comes from FeedbackProvider
	 * with false passed to getFeedbackInformationString.
	 */
	private void emailITHelpDesk() {
		String mSubject = "";
		String[] mEmails = {mSupportEmail};
		String mEmailBodyString = new FeedbackProvider(getActivity()).getFeedbackInformationString(false);
		EmailUtils.startEmailActivity(getActivity(),mSubject, mEmails, "", mEmailBodyString,null);
	}
}
