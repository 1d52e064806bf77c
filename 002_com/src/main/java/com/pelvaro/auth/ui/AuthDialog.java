/*
 * Shows an authentication form to the user and blocks the calling thread until the user submits or
 * cancels, the dialog fails, or 180 seconds pass. showDialog first cancels any earlier pending
 * request and obtains a hosting AuthDialogActivity and a DialogBuilder. It then posts dialog
 * creation to the main looper while the caller waits on a CountDownLatch, and each callback stores
 * an AuthDialogResponse in a shared AtomicReference before counting the latch down. The activity,
 * builder and dialog are cached across calls, and dispose cancels the pending caller and clears
 * all three. showDialog must not run on the main thread, or the posted dialog creation cannot run
 * until the wait times out.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.pelvaro.auth.CredentialMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthDialog implements AuthDialogManager, AuthDialogActivity.CancelListener {

    /**
     * An instance constant: 180 seconds, three minutes, before showDialog gives up with
     * TIMEOUT_OCCURRED.
     */
    public final int DIALOG_TIMEOUT_SECONDS = 180;

    public static final String[] SupportedLabelTypes =
            {"heading", "heading2", "confirmation", "plain", "warning", "error", "information", "none", "image",
                    "hyperlink"};
    public static final String[] SupportedCredentialTypes =
            {"username", "password", "passcode", "pin", "none",
                    "newpassword", "textcredential", "domain", "realm", "savecredentials"};

    /**
     * The same ten credential types as SupportedCredentialTypes plus "webview", eleven entries in
     * all.
     */
    public static final String[] SupportedCredentialTypesAndWebView =
            {"username", "password", "passcode", "pin", "none",
                    "newpassword", "textcredential", "domain", "realm", "savecredentials",
                    "webview"};

    private final Context mContext;
    private volatile Dialog mDialog;
    private final DialogBuilderFactory mDialogBuilderFactory;
    private volatile AuthDialogActivity mActivity;
    private volatile DialogBuilder mDialogBuilder;
    private volatile DialogBuilder.DialogCallback mDialogCallback;
    private final Handler mHandler;

    public AuthDialog(Context context) {
        this(context, (DialogBuilderFactory) null);
    }

    /**
     * A non-null builder is returned for every activity; with a null builder each create call
     * returns a new DialogBuilderImpl bound to the activity passed in.
     */
    public AuthDialog(Context context, DialogBuilder builder) {
        this(context, new DialogBuilderFactory() {
            @Override
            public DialogBuilder create(Activity activity) {
                if (builder != null) {
                    return builder;
                }

                return new DialogBuilderImpl(activity);
            }
        });
    }

    public AuthDialog(Context context, final DialogBuilderFactory dialogBuilderFactory) {
        mContext = context;
        // Bound to the main looper, so dialog and spinner work posted from any calling thread runs
        // on the UI thread.
        mHandler = new Handler(context.getMainLooper());

        mDialogBuilderFactory = dialogBuilderFactory != null ? dialogBuilderFactory : new DialogBuilderFactory() {
            @Override
            public DialogBuilder create(Activity activity) {
                return new DialogBuilderImpl(activity);
            }
        };
    }

    @Override
    public AuthDialogResponse showDialog(final AuthDialogParams authDialogParams) {
        // Any exception thrown during setup or the wait becomes an APPLICATION_ERROR_OCCURRED
        // response instead of propagating to the caller.
        try {
            // make sure a previous cancellation callback is not still around.  Dismiss previous progress spinners.
            makeCancellationCallback();
            hideProgressSpinner();

            // create an Activity to host the Authentication UI
            if (createGetActivity() == null) {
                // Returned when AuthDialogActivity.getActivity yields null, for example when the
                // activity does not reach onPostResume within its 10 second setup wait.
                return AuthDialogResponse.createFailure(DialogResponseType.COULD_NOT_CREATE_ACTIVITY);
            }

            // create the UI Builder to construct the UI.
            createUIBuilder();

            // delivery response back to the current thread.
            final CountDownLatch latch = new CountDownLatch(1);
            // Each callback sets this before counting down the latch, so once await returns true a
            // response is present to read.
            final AtomicReference<AuthDialogResponse> responseReference = new AtomicReference<AuthDialogResponse>();

            final SingleDialogCallbackWrapper callbackWrapper = new SingleDialogCallbackWrapper(
                    new DialogBuilder.DialogCallback() {
                        @Override
                        public void onCancelClicked() {
                            // set the response in reference object
                            responseReference.set(AuthDialogResponse.createFailure(DialogResponseType.USER_CANCEL));
                            // trigger the countdown latch object
                            latch.countDown();
                        }

                        @Override
                        public void onFormSubmitted(CredentialMap credentialMap) {
                            //get the results of what the user entered in the dialog sent to our callback
                            responseReference.set(AuthDialogResponse.createSuccess(credentialMap));
                            //we show a progress spinner now since auth takes a long time
                            AuthDialog.this.showProgressSpinner();
                            latch.countDown();
                        }

                        @Override
                        public void onError(Exception e) {
                            responseReference.set(AuthDialogResponse.createFailure(
                                    DialogResponseType.DIALOG_CALLBACK_EXCEPTION, e));
                            latch.countDown();
                        }
                    });

            //this sets the current callback to the SingleDialogCallbackWrapper
            setCallback(callbackWrapper);

            // Create the Dialog on the associated Activities UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Make sure we kill any previous Dialog's if they exist.
                        if (mDialog != null) {
                            // Dismissing the previous dialog fires its own dismiss listener, which
                            // reports cancellation on that earlier request's callback.
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        // Create the Dialog for the Activity and cache it.
                        Dialog dialog = mDialogBuilder.createAuthDialog(
                                mActivity,
                                authDialogParams.getRequirements(),
                                authDialogParams.getCancelText(),
                                callbackWrapper);

                        // cache the dialog
                        mDialog = dialog;

                        // Treat a dismissal as a cancel so the waiting thread is unblocked.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A dismiss from dispose or from the next showDialog also arrives
                                // here, so the callback is told the request was cancelled and its
                                // waiting thread wakes up.
                                callbackWrapper.onCancelClicked();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        // Show the dialog on screen.
                        dialog.show();
                    } catch (Exception e) {
                        // Creation errors go through the same reference and latch, so the caller
                        // gets DIALOG_CREATION_FAILED at once instead of waiting out the 180
                        // second timeout.
                        responseReference.set(AuthDialogResponse.createFailure(
                                DialogResponseType.DIALOG_CREATION_FAILED, e));
                        latch.countDown();
                    }
                }
            });

            // Block the calling thread until a response arrives or the timeout expires.
            try {
                // await returns false only when 180 seconds pass with no countdown from any
                // callback or from the creation runnable.
                if (!latch.await(DIALOG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    return AuthDialogResponse.createFailure(DialogResponseType.TIMEOUT_OCCURRED);
                }
            } catch (InterruptedException e) {
                return AuthDialogResponse.createFailure(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
            }

            // Cache the last of what came out of call backs.
            AuthDialogResponse resp = responseReference.get();
            // Falls back to an application error if the latch was released without a response
            // having been stored.
            if (resp == null) {
                resp = AuthDialogResponse.createFailure(DialogResponseType.APPLICATION_ERROR_OCCURRED,
                        new Exception("no responseReference set? Logic failure."));
            }

            // Return the Response to the callers.  Either cancellation or a credential map of what was entered.
            return resp;
        }
        catch (Exception e) {
            return AuthDialogResponse.createFailure(
                    DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
        }
    }

    /**
     * Caches the first activity obtained and registers this object as its cancel listener.
     * Destroying that activity then cancels the pending request through onActivityCancelled.
     */
    private Activity createGetActivity() {
        if (mActivity == null) {
            mActivity = AuthDialogActivity.getActivity(mContext);
            if (mActivity != null) {
                mActivity.setCancelListener(this);
            }
        }
        return mActivity;
    }

    /**
     * Created once against the cached activity and reused until dispose clears it.
     */
    private void createUIBuilder() {
        if (mDialogBuilder == null) {
            mDialogBuilder = mDialogBuilderFactory.create(mActivity);
        }
    }

    /**
     * Shares the object lock with makeCancellationCallback, so a cancel sees either the old
     * callback or the new one, never a swap in progress.
     */
    private synchronized void setCallback(DialogBuilder.DialogCallback callback) {

        mDialogCallback = callback;
    }

    /**
     * The stored callback is not cleared after cancelling, so a later call invokes onCancelClicked
     * on that same callback again.
     */
    private synchronized void makeCancellationCallback() {
        if (mDialogCallback != null) {
            mDialogCallback.onCancelClicked();
        }
    }

    @Override
    public void onActivityCancelled() {
        makeCancellationCallback();
    }


    private void showProgressSpinner() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread because dispose may clear mActivity between posting and
                // running.
                if (mActivity != null) {
                    mActivity.showProgressSpinner();
                }
            }
        });
    }

    private void hideProgressSpinner() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    // Uses the checked hide, which dismisses only while the registered activity is
                    // alive and not finishing.
                    mActivity.hideProgressSpinnerWithCheck();
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Cancels first, so a thread still blocked in showDialog is released before the activity
        // and dialog are torn down.
        makeCancellationCallback();

        if (mActivity != null) {
            mActivity.finish();
            mActivity = null;
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Clearing the builder along with mActivity makes the next showDialog obtain a new
        // activity and build the UI against it.
        mDialogBuilder = null;
    }
}
