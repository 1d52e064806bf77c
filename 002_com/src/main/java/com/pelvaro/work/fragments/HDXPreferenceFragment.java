/*
 * A preference fragment that stores its settings in the "HDX" shared-preferences file and builds
 * the security screen when the "Key" argument is SecurityKey. It picks one of two XML layouts
 * depending on whether EMMUtil reports the device as AFW-enrolled. On each resume, a
 * MenuOverlayAsyncTask reports back, and the server type and auth flag decide whether the enroll
 * entry shows as enrolled and disabled, shows as not enrolled and clickable, or is removed.
 * Clicking that entry starts enrollment through EnrollClient.
 */
package com.pelvaro.work.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.tellelin.R;
import com.tellelin.enroll.EnrollClient;

/**
 * This fragment displays the HDX preferences
 */
public class HDXPreferenceFragment extends PreferenceFragmentUICallback {


   /**
    * This is the file name given to setSharedPreferencesName, so preferences on these screens are
    * stored under it.
    */
   public static class PreferencesHelper {
      public static final String HDX_PREF_FILE_NAME = "HDX";
   }

   private PreferenceScreen mPrefScreen;
   private ServerType mServerType;
   /**
    * The profile id and server type come from the arguments, with -1 when the id is absent. Both
    * are passed to MenuOverlayAsyncTask.
    */
   private int mProfileId = -1;

   private static final String SECURITY_PREF_SCRN_KEY = "SecurityKey";
   /**
    * ENROLL_BTN_PREF_KEY and ENROLL_BTN_SETTINGS_KEY hold the same string, so both refer to the
    * one enroll preference.
    */
   private static final String ENROLL_BTN_PREF_KEY = "enrollButtonSettingKey";
   private static final String ENROLL_BTN_SETTINGS_KEY = "enrollButtonSettingKey";
   private static final String SCREEN_CAPTURE_KEY = "screenCaptureKey";

   @Override
   public void onCreate(Bundle a_savedInstanceState) {
      super.onCreate(a_savedInstanceState);

      mServerType = (ServerType)(getArguments().getSerializable("typeOfServerIntentKey"));
      mProfileId = getArguments().getInt("accountDBRowIdIntentKey", -1);

      // This is set before addPreferencesFromResource, so the inflated preferences read and write
      // the "HDX" file.
      getPreferenceManager().setSharedPreferencesName(PreferencesHelper.HDX_PREF_FILE_NAME);

      // Any other key, or no key, leaves the fragment without preferences.
      if((getArguments() != null) && (getArguments().getString("Key") != null)){
         switch (getArguments().getString("Key")) {
            case SECURITY_PREF_SCRN_KEY:
               if(EMMUtil.isAFWEnrolled(getActivity()))
               {
                  addPreferencesFromResource(R.xml.x1_security_preferences_aw);
                  findPreference(ENROLL_BTN_SETTINGS_KEY).setIconSpaceReserved(false); //No icon for EnrollButton
               }
               else
               {
                  // Only this non-AFW branch clears the icon space of the screen-capture entry.
                  addPreferencesFromResource(R.xml.x1_security_preferences);
                  findPreference(ENROLL_BTN_SETTINGS_KEY).setIconSpaceReserved(false); //No icon for EnrollButton
                  findPreference(SCREEN_CAPTURE_KEY).setIconSpaceReserved(false); //No icon for screen capture
               }

               break;
            default:
               break;
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      mPrefScreen = getPreferenceScreen();
      // The enrollment status is refreshed only when the security screen is shown.
      if (mPrefScreen != null && mPrefScreen.getKey() != null && mPrefScreen.getKey().equals(SECURITY_PREF_SCRN_KEY))
      {
         updateEnrollPreference();
      }
   }

   private void updateEnrollPreference()
   {
      ActionBarFragmentUICallback.MenuOverlayAsyncTask mot =
         new ActionBarFragmentUICallback.MenuOverlayAsyncTask(this, getActivity().getApplicationContext(), null,
            mProfileId, mServerType, new ActionBarFragmentUICallback.MenuOverlayAsyncTask.MenuAsyncTaskResponse() {
         @Override
         public void onAsyncTaskResponse(DeliveryServicesResult result, int profileId, boolean isEnrolled,
                                         boolean isAuthRequired, String userName, Intent profileIntent) {
            // MDM and MAM_MDM always show as enrolled, ignoring isEnrolled. MAM shows as not
            // enrolled only when auth is required. Everything else, such as MAM without auth,
            // removes the entry.
            if(mServerType== ServerType.MDM_TYPE || mServerType==ServerType.MAM_MDM_TYPE) {
               showEnrolledStatus();
            } else if( mServerType== ServerType.MAM_TYPE && isAuthRequired) {
               showNotEnrolledStatus();
            } else {
               removeEnrollPreference();
            }
            // The modified screen is set again so the list reflects the added, changed or removed
            // entry.
            if(mPrefScreen!= null){
               setPreferenceScreen(mPrefScreen);
            }
         }
      });
      mot.execute(0);
   }

   private void showEnrolledStatus()
   {
      if (mPrefScreen != null && mPrefScreen.getKey() != null && mPrefScreen.getKey().equals(SECURITY_PREF_SCRN_KEY)) {
         Preference enrollPreference = mPrefScreen.findPreference(ENROLL_BTN_PREF_KEY);
         // The entry may have been removed on an earlier resume, so it is recreated with the same
         // key and title.
         if(enrollPreference == null){
            enrollPreference = new Preference(getActivity());
            enrollPreference.setKey(ENROLL_BTN_PREF_KEY);
            enrollPreference.setTitle(R.string.str_enroll_device);
            mPrefScreen.addPreference(enrollPreference);
         }
         enrollPreference.setSummary(R.string.str_device_enrolled);
         // A disabled preference gets no clicks, so an enrolled device cannot start enrollment
         // again from here.
         enrollPreference.setEnabled(false);
      }
   }

   private void showNotEnrolledStatus()
   {
      if (mPrefScreen != null && mPrefScreen.getKey() != null && mPrefScreen.getKey().equals(SECURITY_PREF_SCRN_KEY)) {
         Preference enrollPreference = mPrefScreen.findPreference(ENROLL_BTN_PREF_KEY);
         if(enrollPreference == null){
            enrollPreference = new Preference(getActivity());
            enrollPreference.setKey(ENROLL_BTN_PREF_KEY);
            enrollPreference.setTitle(R.string.str_enroll_device);
            mPrefScreen.addPreference(enrollPreference);
         }
         enrollPreference.setSummary(R.string.str_not_enrolled);
         enrollPreference.setEnabled(true);
      }
   }

   private void removeEnrollPreference()
   {
      if (mPrefScreen != null && mPrefScreen.getKey() != null && mPrefScreen.getKey().equals(SECURITY_PREF_SCRN_KEY)) {
         Preference enrollPreference = mPrefScreen.findPreference(ENROLL_BTN_PREF_KEY);
         if(enrollPreference != null){
            mPrefScreen.removePreference(enrollPreference);
         }
      }
   }

   @Override
   public boolean onPreferenceTreeClick(Preference preference) {
      // The enroll click is consumed by returning true; every other key falls through to default
      // handling.
      if (preference.getKey().equals(ENROLL_BTN_PREF_KEY))
      {
         EnrollClient.enrollPostFTU(getActivity());
         return true;
      }
         return super.onPreferenceTreeClick(preference);
   }
}
