/*
 * Shows the store name, server address and user email of the profile that the host activity names,
 * and lets the user replace the email. The first load and every save go through one background
 * task, and its parameter decides whether it only reads the profile or also sets the new email.
 * The task stores the values in the fragment's m_storeName, m_url and m_email fields on the worker
 * thread. onPostExecute then copies them into the views and always returns the screen to read-only
 * mode. The host activity supplies the profile id and removes the fragment when the user cancels.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.SettingsFragmentUICallback;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.FragmentToActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

/**
 * This fragment displays the details of the account.
 */
public class EditAccountFragment extends SettingsFragmentUICallback {

   /**
    * View references are looked up in onActivityCreated. The read-only m_EmailField and the
    * editable m_EmailEditField take turns being visible, switched by onEditEnabled and
    * onEditDisabled.
    */
   private TextView m_storeNameField;
   private TextView m_UrlField;
   private TextView m_EmailField;
   private EditText m_EmailEditField;
   private LinearLayout m_StoreChangeControls;
   private Button m_storeChangeButton;
   private Button m_storeCancelChangeButton;

   private AndroidDatabaseHelper m_dbHelper;
   private FragmentToActivityCallback preferenceHolderActivityCallback;

   /**
    * These values are written by the background task and stay null until the first load finishes;
    * onEditEnabled prefills the editor from m_email.
    */
   private String m_storeName;
   private String m_url;
   private String m_email;

   public EditAccountFragment() {
      m_storeName = null;
      m_url = null;
      m_email = null;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // If the activity does not implement FragmentToActivityCallback, this cast throws
      // ClassCastException.
      preferenceHolderActivityCallback = (FragmentToActivityCallback) activity;
   }

   @Override
   public View onCreateView(LayoutInflater a_inflater, ViewGroup a_container, Bundle a_savedInstanceState) {
      View root = null;

      root = a_inflater.inflate(R.layout.preferences_edit_account, a_container, false);
      return root;
   }

   @Override
   public void onActivityCreated(Bundle a_savedInstanceState) {
      super.onActivityCreated(a_savedInstanceState);

      m_storeNameField = (TextView)getView().findViewById(R.id.storeName);
      m_UrlField = (TextView)getView().findViewById(R.id.storeUrl);
      m_EmailField = (TextView)getView().findViewById(R.id.storeEmail);
      m_EmailEditField = (EditText)getView().findViewById(R.id.storeEmailEdit);
      m_StoreChangeControls = (LinearLayout)getView().findViewById(R.id.storeEditControls);
      m_storeChangeButton = (Button)getView().findViewById(R.id.storeSaveButton);
      m_storeCancelChangeButton = (Button)getView().findViewById(R.id.storeSaveCancelButton);

      // The background task passes this helper to ProfileManager to read the profile.
      m_dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());

      // Setup the cancel button.
      Button cancelButton = (Button)getView().findViewById(R.id.cancelButton);
      if (cancelButton != null) {
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               preferenceHolderActivityCallback.removeFragment();
            }
         });
      }

      // Setup handling clicking the account info view.
      LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.storeEmailLL);
      // Tapping the email row switches the screen into edit mode.
      if (linearLayout != null) {
         linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onEditEnabled();
            }
         });
      }

      // The screen starts read-only, with the editor and the save/cancel row hidden.
      if (m_EmailEditField != null) {
         m_EmailEditField.setVisibility(View.GONE);
      }

      if (m_StoreChangeControls != null) {
         m_StoreChangeControls.setVisibility(View.GONE);
      }

      if (m_storeChangeButton != null) {
         m_storeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Save sends the typed text to the task in update mode; the address is validated
               // there, not here.
               String emailAddress = m_EmailEditField.getText().toString();

               Context context = getActivity().getApplicationContext();
               EditAccountLoadAsyncTask asyncTask = new EditAccountLoadAsyncTask(EditAccountFragment.this, context);
               asyncTask.execute(new EditAccountLoadAsyncTaskParam(emailAddress));
            }
         });
      }

      if (m_storeCancelChangeButton != null) {
         m_storeCancelChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onEditDisabled();
            }
         });
      }

      // The first load uses the no-argument parameter, so it only reads the profile and never
      // writes an email.
      Context context = getActivity().getApplicationContext();
      EditAccountLoadAsyncTask asyncTask = new EditAccountLoadAsyncTask(this, context);
      asyncTask.execute(new EditAccountLoadAsyncTaskParam());
   }

   private void onEditEnabled() {
      // While already editing, the label is GONE, so further taps on the row do nothing and typed
      // text is not overwritten with m_email.
      if (m_EmailField.getVisibility() != View.GONE) {
         m_EmailField.setVisibility(View.GONE);
         m_EmailEditField.setText((m_email == null) ? "" : m_email);
         m_EmailEditField.setVisibility(View.VISIBLE);
         m_StoreChangeControls.setVisibility(View.VISIBLE);
      }
   }

   private void onEditDisabled() {
      m_EmailField.setVisibility(View.VISIBLE);
      m_EmailEditField.setVisibility(View.GONE);
      m_StoreChangeControls.setVisibility(View.GONE);
   }

   /**
    * The no-argument constructor means read only, with an empty address. The string constructor
    * means update with the given address, which may be empty.
    */
   private class EditAccountLoadAsyncTaskParam {
      public boolean m_updateAccount;
      public String m_newEmailAddress;

      public EditAccountLoadAsyncTaskParam() {
         m_updateAccount = false;
         m_newEmailAddress = "";
      }

      public EditAccountLoadAsyncTaskParam(String a_newEmailAddress) {
         m_updateAccount = true;
         m_newEmailAddress = a_newEmailAddress;
      }
   }

   /**
    * The task returns null on success, or a localized error message.
    */
   private class EditAccountLoadAsyncTask extends BaseAsyncTask<EditAccountLoadAsyncTaskParam, Void, String> {
      public EditAccountLoadAsyncTask(IUIActivityCallback a_activityCallback, Context a_context) {
         super(a_activityCallback, a_context);
      }

      @Override
      protected String doInBackground(EditAccountLoadAsyncTaskParam... params) {
         String errorMessage = null;

         EditAccountLoadAsyncTaskParam taskParam = params[0];
         Context context = getExecutionContext().getApplicationContext();

         // Validation runs only for a non-empty address in update mode. An empty address skips it
         // and is still handed to setUserEmail below.
         if (taskParam.m_updateAccount && !TextUtils.isEmpty(taskParam.m_newEmailAddress)) {
            // The user entered an email address, so make sure it is a valid email address.
            if (!Utils.isEmailAddress(taskParam.m_newEmailAddress)) {
               errorMessage = context.getResources().getString(R.string.strInvalidEmailError);
            }
         }

         if (errorMessage == null) {
            try {
               // A profile id of -1 is turned into a DeliveryServicesException, so a missing
               // profile reaches the same error path as other failures.
               int profileId = preferenceHolderActivityCallback.getProfileId();

               if (profileId != -1) {
                  ProfileData data = ProfileManager.getProfile(m_dbHelper, profileId);

                  m_storeName = data.getProfileStoreName();
                  m_url = data.getProfileServerAddress();

                  if (taskParam.m_updateAccount) {
                     data.setUserEmail(taskParam.m_newEmailAddress);
                  }

                  // The email is read back after any update, so m_email holds whatever the profile
                  // now returns.
                  m_email = data.getUserEmail();

               } else {
                  throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
               }
            } catch (DeliveryServicesException deliveryServicesException) {
               // DeliveryServicesResult turns the exception's status into a display string for the
               // toast.
               DeliveryServicesResult deliveryServicesResult = new DeliveryServicesResult();
               deliveryServicesResult.storeException(deliveryServicesException);
               errorMessage = deliveryServicesResult.getErrorString(getExecutionContext().getApplicationContext());
            }
         }

         return errorMessage;
      }

      @Override
      protected void onPostExecute(String a_errorMessage) {
         // An empty store name or URL leaves the previous text in place, but an empty email clears
         // the label.
         if (a_errorMessage == null) {
            if (!TextUtils.isEmpty(m_storeName)) {
               m_storeNameField.setText(m_storeName);
            }

            if (!TextUtils.isEmpty(m_url)) {
               m_UrlField.setText(m_url);
            }

            if (!TextUtils.isEmpty(m_email)) {
               m_EmailField.setText(m_email);
            } else {
               m_EmailField.setText("");
            }
         } else {
            // On error the views are left as they were and only a short toast is shown.
            Toast.makeText(getActivity(), a_errorMessage, Toast.LENGTH_SHORT).show();
         }

         // This runs after both success and failure. A failed save therefore also leaves edit
         // mode, and the next edit refills the editor from m_email.
         onEditDisabled();
      }
   }
}
