/*
 * Shows the first-run screen where the user types a server address, UPN or email, and hands that
 * string to the host activity through the PassServerInformation callback. Each onResume looks up
 * the views and sets up the info banner and input field. Which setup runs depends on whether
 * stored auth info exists. The screen may then start authentication by itself, from stored auth
 * info, zero-touch arguments or a saved provided URL. The last typed address is kept in the
 * "FileConn" preferences so the field can be refilled on a later resume. A Report button appears
 * only while an error is shown and runs a support task on the host.
 */
package com.pelvaro.work.x1fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UI.HideKeyboardOnGesture;
import com.pelvaro.work.activities.CosuActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.customviews.EditTextCustomListener;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.xmhl.XmhlApi;
import com.pelvaro.xmhl.SecureStorage;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * Fragment whose host must implement PassServerInformation, and must also implement
 * IUIActivityCallback for error reports to work.
 */
public class ServerFragments extends Fragment {
    /**
     * Only width is assigned here, by setupLayout, as the display width in pixels.
     */
    int value, height, width;
    TopInfoCustom info;
    /**
     * Stays null if the host cast in onAttach fails, so every use checks for null first.
     */
    private SharedPreferences settings = null;
    Context context;
    EditTextCustom serverField;
    ScrollView viewArea;
    FrameLayout contain;
    TextView error,report;
    Button next;
    /**
     * Host callback set in onAttach; every path that submits an address goes through it.
     */
    PassServerInformation message;

    private final com.pelvaro.work.log.Logger logger = Logger.getLogger(ServerFragments.class.getSimpleName());

    /**
     * Callback by which the fragment passes the entered or provided address string to the host.
     */
    public interface PassServerInformation {
        public void sendServerInformation(String info);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // The cast comes first, so on ClassCastException message, context and settings all stay
        // null.
        try {
            // the host activity receives the server information through this interface
            message = (PassServerInformation) context;
            this.context = context;
            // Private preferences file that holds the last address the user submitted.
            settings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        } catch (ClassCastException e) {
            Log.d("Error", e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftu_serveremail, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new HideKeyboardOnGesture(this);
    }

    /**
     * Runs on every resume, so listeners and field state are rebuilt each time the fragment
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(getActivity());
        Logger.d(ServerFragments.class.getSimpleName(), "getAuthInfo()");

        // Needs getView() to be non-null, which holds after onCreateView has returned.
        setupLayout();
        info = getView().findViewById(R.id.logoInfo);
        error = getView().findViewById(R.id.errorTxt);
        next = getView().findViewById(R.id.next);
        report = getView().findViewById(R.id.report);
        // With stored credentials, tapping the banner icon shows the stored server and user in an
        // alert.
        if (authInfo != null) {
            final String alertMessage = "UPN, Email or Server: " + authInfo.server + "\n" + "Username: " + authInfo.user;
            info.setText(R.string.frontdoor_receiver_has_provided_credentials);
            info.setDrawableEnd(R.drawable.ico_auth_info,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.displayAlertWithTitleInAgent(v.getContext(),
                                    getString(R.string.frontdoor_workspace_configuration), alertMessage, null);
                        }
                    });
        } else {
            // Without credentials, the banner icon shows example inputs built from the
            // example_format string with three example strings.
            info.setText(R.string.credentials_message);
            info.setDrawableEnd(R.drawable.ico_auth_info,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.displayAlertWithTitleInAgent(v.getContext(),
                                    v.getContext().getString(R.string.strExamples),
                                    String.format(v.getContext().getString(R.string.example_format),
                                            v.getContext().getString(R.string.example1), v.getContext().getString(R.string.example2),
                                            v.getContext().getString(R.string.example3)), null);
                        }
                    });
        }

        // The listener reads serverField only at click time, after it is looked up further down in
        // this method.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                logger.i("Next button clicked");
                authenticateWithServer(serverField.getText());
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                logger.i("Report button clicked");
                sendErrorReport();
            }
        });

        // The field must be found before the branches below, which all configure it.
        serverField = getView().findViewById(R.id.test);
        // Provided credentials fill the field and lock it so the user cannot change the server.
        if(authInfo != null){
            serverField.setText(authInfo.server);
            serverField.disable();
        }
        else{
            serverField.changeFirstIcon(getResources().getDrawable(R.drawable.url));
            serverField.changeSecondIcon(getResources().getDrawable(R.drawable.greyx));
            serverField.setHint(R.string.upnOrEmailOrServerHint);
            serverField.enable();

            // Refills the field with the last submitted address and styles Next as active, the
            // same way enableNextField does.
            if (settings != null) {
                String s = settings.getString("oringinalUserInputAddress", null);
                if (s != null) {
                    serverField.setText(s);
                    next.setEnabled(true);
                    next.setBackgroundColor(getResources().getColor(R.color.teal50));
                    next.setTextColor(getResources().getColor(R.color.white));
                }
            }
            // The grey clear icon empties the field and removes any error being shown.
            serverField.setSecondIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serverField.setText("");
                    if (error.getVisibility() == View.VISIBLE) {
                        clearError();
                    }
                }
            });

            // Sets the starting state from the current text; for example, an empty field disables
            // Next and hides the clear icon.
            if (serverField.getText().length() > 0) {
                enableNextField();
            } else {
                disableNextField();
            }
            // Keeps Next in step with the text on every edit, and any edit removes a visible
            // error.
            serverField.addTextChangedListener(new EditTextCustomListener() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        enableNextField();
                    } else {
                        disableNextField();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (error.getVisibility() == View.VISIBLE) {
                        clearError();
                    }
                }
            });
        }
        // With stored credentials the server is sent to the host on every resume without waiting
        // for Next.
        if (authInfo != null) {
            message.sendServerInformation(authInfo.server);
        }

        // Holds the address that may trigger automatic authentication below.
        String serverUrl = null;
        if (getArguments() != null) {
            // -1 is the default when no error was requested; any non-negative value is used as a
            // string resource id.
            int displayErrMsgId = getArguments().getInt(
                    "FTUActivity.EXTRA_ERR_MSG_ID", -1);
            if (displayErrMsgId >= 0) {
                this.logger
                        .i("Requested to display error message with ID: " + displayErrMsgId);
                displayError(this.getString(displayErrMsgId));
            }

            // A zero-touch address is saved through CosuActivity, shown in the field, and
            // submitted at once.
            UserInputData userInputData = getArguments()
                    .getParcelable("zero_touch_input_data");
            if (userInputData != null) {
                serverUrl = userInputData.getServerUrlOrEmailAddress();
            }
            if (serverUrl != null) {
                this.logger
                        .i("Requested to use server url or email for enrollment: "
                                + serverUrl);
                CosuActivity.saveProvidedServerUrl(this.getActivity(), serverUrl);
                serverField.setText(serverUrl);
                authenticateWithServer(serverUrl);
            }
        } else if (!TextUtils.isEmpty(CosuActivity
                .getProvidedServerUrl(this.getActivity()))) {
            serverUrl = CosuActivity.getProvidedServerUrl(this.getActivity());
            this.logger
                    .i("Probably coming after hitting back. Start enrollment with: "
                            + serverUrl);
            serverField.setText(serverUrl);
            authenticateWithServer(serverUrl);
        }
    }

    /**
     * Locks the field and hides the error and Report views before submitting. The field stays
     * disabled until displayError or enableServerField turns it back on.
     */
    private void authenticateWithServer(String naturalServerAddrOrEmail) {
        this.logger
                .i("Authenticating with server or email: " + naturalServerAddrOrEmail);

        serverField.disable();
        error.setVisibility(View.GONE);
        report.setVisibility(View.GONE);

        if (settings != null) {
            // save original user input address
            SharedPreferences.Editor editor = settings.edit();
            // The key is read back in onResume to refill the field; the raw input is stored as
            // typed.
            editor.putString("oringinalUserInputAddress",
                    naturalServerAddrOrEmail);
            // apply() writes the preference in the background without blocking the UI thread.
            editor.apply();
        }

        authenticate(naturalServerAddrOrEmail);
    }

    /**
     * Only forwards the string to the host through message; nothing in this method contacts a
     * server.
     */
    public void authenticate(String server) {
        message.sendServerInformation(server);
    }

    /**
     * Called from outside as well as from onResume, so it returns early when no activity is
     * attached rather than touching resources.
     */
    public void displayError(String errorStr) {
        if (getActivity() == null || !isAdded()) {
            // If the activity has not been created yet or fragment is not
            // attached to any parent activity yet, we don't display any error
            return;
        }
        this.logger.i("Displaying error with message: " + errorStr);

        // The red clear icon marks the error, and re-enabling the field lets the user correct the
        // address that authenticateWithServer locked.
        serverField.changeSecondIcon(getResources().getDrawable(R.drawable.redx));
        serverField.setSecondIconVisibility(View.VISIBLE);
        serverField.enable();

        error.setText(errorStr);
        error.setVisibility(View.VISIBLE);
        // Report is shown only together with an error, and clearError and authenticateWithServer
        // hide it again.
        report.setVisibility(View.VISIBLE);

        next.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses displayError's icon, text and Report button, but leaves the field's enabled state
     * and the Next button unchanged.
     */
    public void clearError(){

        serverField.changeSecondIcon(getResources().getDrawable(R.drawable.greyx));
        error.setText("");
        error.setVisibility(View.GONE);
        report.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the attached context is an FTUActivity. On success it starts the intent
     * returned by the task, and a failure is ignored.
     */
    public void sendErrorReport(){
        if (context != null && context instanceof FTUActivity) {
            SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback onDoneCallback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback() {

                @Override
                public void onSuccess(Intent intent) {
                    context.startActivity(intent);
                }

                @Override
                public void onFailure() {
                }
            };

            SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
            params.m_supportEmail = WorkUtils.getSupportEmail(context);
            params.m_packageName = null;
            params.m_appName = context.getString(R.string.app_name);
            // The context is cast to IUIActivityCallback, so the host must implement that
            // interface or this line throws.
            SupportActionsAsyncTask supportActionsAsyncTask = new SupportActionsAsyncTask(
                    (IUIActivityCallback) context,
                    context,
                    3, onDoneCallback,
                    WorkUtils.getServerType(context),
                    -1);
            // Runs on the shared thread pool rather than the default serial executor, so other
            // AsyncTasks do not delay it.
            supportActionsAsyncTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Re-applies the width after rotation, because the display width that setupLayout uses
     * changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLayout();
    }
    /**
     * Tablets get a fixed stripe width from resources on a white background. Phones get the full
     * display width on a transparent background; for example, a phone 1080 px wide gives the
     * scroll view a width of 1080.
     */
    private void setupLayout() {
        viewArea = (ScrollView) getView().findViewById(R.id.ftu_scrollview);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            int dimensionWidth = getResources()
                    .getDimensionPixelSize(R.dimen.solid_stripe_width);
            viewArea.getLayoutParams().width = dimensionWidth;
            viewArea.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            viewArea.getLayoutParams().width = width;
            viewArea.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    public void enableServerField(){
        serverField.enable();
    }

    /**
     * Enabling Next also shows the clear icon, so both follow whether the field has text.
     */
    public void enableNextField(){
        next.setEnabled(true);
        next.setBackgroundColor(getResources().getColor(R.color.teal50));
        next.setTextColor(getResources().getColor(R.color.white));
        serverField.setSecondIconVisibility(View.VISIBLE);
    }

    /**
     * Greys out Next and hides the clear icon, which onResume's text listener does whenever the
     * field becomes empty.
     */
    public void disableNextField(){
        next.setEnabled(false);
        next.setBackgroundColor(getResources().getColor(R.color.gray30));
        next.setTextColor(getResources().getColor(R.color.gray60));
        serverField.setSecondIconVisibility(View.GONE);
    }

}
