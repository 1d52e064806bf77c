/*
 * Builds and shows a dialog from the custom_dialog layout, with an optional title and icon, an
 * optional message, up to three buttons and an optional text field. The convenience constructors
 * turn string resource ids into strings, with -1 meaning null, and all pass their values to the
 * full constructor, which only stores them. Views are looked up and filled only in onCreate, so
 * every setter that affects layout must be called before the dialog is first shown. Button clicks
 * go through onClick to the CustomDialogListener, which onStop clears together with the context.
 */
package com.pelvaro.work.customviews;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.x1fragments.ServerFragments;
import com.pelvaro.work.xmhl.XmhlApi;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * Creates a custom dialog that extends the default Dialog
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
    /**
     * Values for the state argument of setupFrontDoorDialogViews; each picks the label and the
     * action of the workspace button.
     */
    public static final int FRONTDOOR_GO_TO_WORKSPACE = 1;
    public static final int FRONTDOOR_SET_UP_WORKSPACE = 2;
    public static final int FRONTDOOR_UPDATE_WORKSPACE = 3;
    /* Dialog params */
    private String mTitleMsg;
    private String mDialogMsg;
    private String mPositiveBtnMsg;
    private String mNegativeBtnMsg;
    private String mNeutralBtnMsg;
    private boolean mIsErrorDialog;
    private int mTitleIconId;
    /**
     * Assigned in onCreate, so getUserTempo can only be called after the dialog has been created.
     */
    private EditText userTempo;

    public String getUserTempo() {
        return userTempo.getText().toString();
    }

    /**
     * setupButtons reads this flag only once, during onCreate, so changing it after the dialog is
     * shown has no effect.
     */
    public void setShowUserTempo(boolean showUserTempo) {
        this.showUserTempo = showUserTempo;
    }

    private boolean showUserTempo = false;
    /* Utility attributes */
    private Context mContext;
    private CUSTOM_DIALOG_LAYOUT_OPTION mCustomDialogLayoutOption = CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT;
    private Button mPositiveBtn;
    private Button mNeutralBtn;
    private Button mNegativeBtn;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private CustomDialogListener mCustomDialogListener;
    private final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Creates custom dialog
     *
     * @param context                   is the context where dialog will be shown
     * @param titleMsg                  title message for dialog
     * @param dialogMsg                 body message for dialog
     * @param positiveBtnMsg            message for positive button
     * @param neutralBtnMsg             message for neutral button
     * @param negativeBtnMsg            message for negative button
     * @param titleIconId               id resource for icon to show as the title icon, no icon is used if -1 is specified.
     * @param customDialogLayoutOptions the custom layout option for the dialog being created.
     * @param customDialogListener      listener for button responses
     * @param isErrorDialog             whether or not this dialog is displaying an error to the user
     */
    public CustomDialog(Context context, String titleMsg, String dialogMsg, String positiveBtnMsg,
                        String neutralBtnMsg, String negativeBtnMsg, int titleIconId,
                        CUSTOM_DIALOG_LAYOUT_OPTION customDialogLayoutOptions,
                        CustomDialogListener customDialogListener, boolean isErrorDialog) {
        super(context);
        this.mContext = context;

        this.mTitleMsg = titleMsg;
        this.mDialogMsg = dialogMsg;
        this.mIsErrorDialog = isErrorDialog;
        this.mPositiveBtnMsg = positiveBtnMsg;
        this.mNeutralBtnMsg = neutralBtnMsg;
        this.mNegativeBtnMsg = negativeBtnMsg;
        this.mCustomDialogListener = customDialogListener;
        this.mCustomDialogLayoutOption = customDialogLayoutOptions;
        this.mTitleIconId = titleIconId;
    }

    /**
     * @see CustomDialog#CustomDialog(Context, String, String, String, String, String, int,
     * CUSTOM_DIALOG_LAYOUT_OPTION, CustomDialogListener, boolean)
     */
    public CustomDialog(Context context, String titleMsg, String dialogMsg, int positiveBtnMsg,
                        int neutralBtnMsg, int negativeBtnMsg, int titleIconId,
                        CustomDialogListener customDialogListener, boolean isErrorDialog) {
        // A resource id of -1 becomes a null label, and setupButtons hides any button whose label
        // is null; for example, passing -1 as neutralBtnMsg gives a dialog with no neutral button.
        this(context, titleMsg, dialogMsg, (positiveBtnMsg == -1 ? null : context.getString(positiveBtnMsg)),
                (neutralBtnMsg == -1 ? null : context.getString(neutralBtnMsg)),
                (negativeBtnMsg == -1 ? null : context.getString(negativeBtnMsg))
                , titleIconId, CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, customDialogListener, isErrorDialog);
    }

    /**
     * @see CustomDialog#CustomDialog(Context, String, String, String, String, String, int,
     * CUSTOM_DIALOG_LAYOUT_OPTION, CustomDialogListener, boolean)
     */
    public CustomDialog(Context context, int titleMsg, int dialogMsg, int positiveBtnMsg,
                        int neutralBtnMsg, int negativeBtnMsg, int titleIconId,
                        CustomDialogListener customDialogListener, boolean isErrorDialog) {

        // The title and message follow the same -1 rule as the buttons, so a -1 title hides the
        // whole title row and a -1 message hides the message view.
        this(context, titleMsg == -1 ? null : context.getString(titleMsg),
                dialogMsg == -1 ? null : context.getString(dialogMsg),
                positiveBtnMsg == -1 ? null : context.getString(positiveBtnMsg),
                neutralBtnMsg == -1 ? null : context.getString(neutralBtnMsg),
                negativeBtnMsg == -1 ? null : context.getString(negativeBtnMsg), titleIconId,
                CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, customDialogListener, isErrorDialog);
    }

    /**
     * @see CustomDialog#CustomDialog(Context, String, String, String, String, String, int,
     * CUSTOM_DIALOG_LAYOUT_OPTION, CustomDialogListener, boolean)
     */
    public CustomDialog(Context context, String titleMsg, String dialogMsg, int positiveBtnMsg, int negativeBtnMsg,
                        CustomDialogListener customDialogListener, boolean isErrorDialog) {
        // Passes -1 for both the neutral button and the title icon, so the dialog has no neutral
        // button and a centred title with no icon.
        this(context, titleMsg, dialogMsg, positiveBtnMsg, -1, negativeBtnMsg, -1, customDialogListener,
                isErrorDialog);
    }

    /**
     * @see CustomDialog#CustomDialog(Context, String, String, String, String, String, int,
     * CUSTOM_DIALOG_LAYOUT_OPTION, CustomDialogListener, boolean)
     */
    public CustomDialog(Context context, String dialogMsg, int positiveBtnMsg,
                        CustomDialogListener customDialogListener) {
        // Gives a single-button dialog: no title, no neutral or negative button, no icon and no
        // error colour; for example (ctx, "Saved", R.string.ok, listener) shows only the message
        // and one positive button.
        this(context, null, dialogMsg, positiveBtnMsg, -1, -1, -1, customDialogListener, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; the dialog draws its own
        // title row from the layout instead.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.custom_dialog);

        // Some layout options require access to specific views being declared in the dialog xml. To accommodate this
        // layout option must be specified in the calling methods.
        switch (mCustomDialogLayoutOption) {
            // Each option only makes visible a section that the layout already contains.
            case SECURITY_CERT_INFO_LAYOUT:
                findViewById(R.id.custom_dialog_security_cert_info_layout).setVisibility(View.VISIBLE);
                break;
            case MAM_DOWNLOADING_PROGRESS_LAYOUT:
                findViewById(R.id.custom_dialog_mam_downloading_progress_layout).setVisibility(View.VISIBLE);
                break;
            case FRONTDOOR_GO_TO_WORKSPACE_LAYOUT:
                findViewById(R.id.custom_dialog_workspace_layout).setVisibility(View.VISIBLE);
                // The front-door section is wired with no ServerFragments, so its dismiss link
                // only closes the dialog; callers can call setupFrontDoorDialogViews again with
                // another server or state.
                setupFrontDoorDialogViews(null, FRONTDOOR_GO_TO_WORKSPACE);
                break;
            default:
                // DEFAULT_LAYOUT has no case of its own, so it also ends up here and logs this
                // warning while keeping the base layout.
                logger.w("Unknown layout option to create dialog: " + mCustomDialogLayoutOption);
                break;
        }

        // Initialize all variables to control dialog layout

        mPositiveBtn = (Button) findViewById(R.id.positive_btn);
        mNeutralBtn = (Button) findViewById(R.id.neutral_btn);
        mNegativeBtn = (Button) findViewById(R.id.negative_btn);
        mTitleTextView = (TextView) findViewById(R.id.dialog_title);
        mMessageTextView = (TextView) findViewById(R.id.msg);
        userTempo = (EditText) findViewById(R.id.usernameTempo);
        // Runs after every view field has been assigned, because the setup methods use those
        // fields directly.
        initDialogView();

        // Passes the dialog window and the application context to WorkUtils to set how screen
        // capture is handled for this dialog.
        WorkUtils.setScreenCaptureState(getWindow(), getContext().getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Once the dialog has stopped, onClick finds no listener and only dismisses.
        mContext = null;
        mCustomDialogListener = null;
    }

    /**
     * pressedKey is one of the DialogInterface BUTTON_ constants; onDialogCanceled is called only
     * from onClick, for a view id that is not one of the three buttons.
     */
    public interface CustomDialogListener {
        void onClick(DialogInterface dialog, int pressedKey);

        void onDialogCanceled();
    }

    public enum CUSTOM_DIALOG_LAYOUT_OPTION {
        DEFAULT_LAYOUT, SECURITY_CERT_INFO_LAYOUT, MAM_DOWNLOADING_PROGRESS_LAYOUT,
        FRONTDOOR_GO_TO_WORKSPACE_LAYOUT
    }

    /**
     * server may be null, in which case the dismiss link only closes the dialog. A state outside
     * the three FRONTDOOR_ values leaves the button with its layout text and no click listener set
     * by this method.
     */
    public void setupFrontDoorDialogViews(ServerFragments server, int state) {
        TextView dismiss = (TextView) findViewById(R.id.frontdoor_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the server fields back on before the dialog closes.
                if (server != null) {
                    server.enableServerField();
                    server.enableNextField();
                }
                dismiss();
            }
        });

        Button getWorkspace = findViewById(R.id.frontdoor_get_workspace_button);
        switch (state) {
            case FRONTDOOR_GO_TO_WORKSPACE:
                getWorkspace.setText(mContext.getString(R.string.frontdoor_install_workspace));
                getWorkspace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss runs only if launchWorkspaceApp does not throw; if
                        // ActivityNotFoundException is thrown, it is logged and the dialog stays
                        // open.
                        try {
                            launchWorkspaceApp();
                            dismiss();
                        } catch (ActivityNotFoundException ex) {
                            Logger.e("WorkspaceUtility", ex.getMessage(), ex);
                        }
                    }
                });
                break;
            // The label differs from FRONTDOOR_GO_TO_WORKSPACE, but the click does the same thing:
            // it launches the workspace app.
            case FRONTDOOR_SET_UP_WORKSPACE:
                getWorkspace.setText(mContext.getString(R.string.frontdoor_set_up_workspace));
                getWorkspace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            launchWorkspaceApp();
                            dismiss();
                        } catch (ActivityNotFoundException ex) {
                            Logger.e("WorkspaceUtility", ex.getMessage(), ex);
                        }
                    }
                });
                break;
            case FRONTDOOR_UPDATE_WORKSPACE:
                getWorkspace.setText(mContext.getString(R.string.frontdoor_update_workspace));
                getWorkspace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The context is passed to XmhlApi here instead of a launch intent
                            // being built; as in the other states, the dialog closes only when no
                            // ActivityNotFoundException is thrown.
                            XmhlApi.goToPlayStoreForReceiver(mContext);
                            dismiss();
                        } catch (ActivityNotFoundException ex) {
                            Logger.e("WorkspaceUtility", ex.getMessage(), ex);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Starts the activity only when Utils returns an intent and the package manager can resolve
     * it. Otherwise it logs and returns normally, so the caller's dismiss still runs.
     */
    private void launchWorkspaceApp() {
        Intent intent = Utils.getClassicReceiverLaunchIntent(mContext);
        if (intent != null && intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        } else {
            logger.d("Unable to launch intent for Workspace.");
        }
    }

    /**
     * Initializes dialog
     */
    private void initDialogView() {
        // Order does not matter for correctness here, since each step reads only the stored fields
        // and its own views.
        setupTitleMessage();
        setupDialogMessage();
        setupButtons();


    }

    /**
     * Set title message of dialog
     */
    private void setupTitleMessage() {
        // A null title hides the whole title row, including the icon, not just the text.
        if (mTitleMsg == null) {
            LinearLayout customDialogTitleLayout = (LinearLayout) findViewById(R.id.custom_dialog_title_layout);
            customDialogTitleLayout.setVisibility(View.GONE);
        } else {
            mTitleTextView.setText(mTitleMsg);
            ImageView titleIcon = (ImageView) findViewById(R.id.custom_dialog_icon);
            // -1 means no icon; the title is then centred and its left margin, which normally
            // leaves room for the icon, is set to 0.
            if (mTitleIconId != -1) {
                titleIcon.setImageResource(mTitleIconId);
            } else {
                mTitleTextView.setGravity(Gravity.CENTER);
                ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) mTitleTextView.getLayoutParams();
                titleLayoutParams.leftMargin = 0;
                titleIcon.setVisibility(View.GONE);
            }

            // Only the title colour changes for an error dialog; the message and buttons keep
            // their normal style.
            if (mIsErrorDialog) {
                mTitleTextView.setTextColor(mContext.getResources().
                        getColor(R.color.custom_dialog_error_text_color));
            }

        }
    }

    /**
     * Shows the icon and left-aligns the title. Any exception, such as when the views have not
     * been looked up yet, is swallowed, and the call then does nothing.
     */
    public void setIcon(Drawable myDr) {

        try {
            ImageView titleIcon = (ImageView) findViewById(R.id.custom_dialog_icon);
            titleIcon.setImageDrawable(myDr);
            titleIcon.setVisibility(View.VISIBLE);
            mTitleTextView.setGravity(Gravity.LEFT);

        } catch (Exception exp) {
            return;
        }
    }

    public void setIcon(int myDrId) {

        try {
            // The id is stored before the views are touched. If the view update fails before
            // onCreate, setupTitleMessage still uses this id when the dialog is created.
            this.mTitleIconId = myDrId;
            ImageView titleIcon = (ImageView) findViewById(R.id.custom_dialog_icon);
            titleIcon.setImageResource(mTitleIconId);
            titleIcon.setVisibility(View.VISIBLE);
            mTitleTextView.setGravity(Gravity.LEFT);

        } catch (Exception exp) {
            return;
        }
    }


    /**
     * Set body message of dialog
     */
    private void setupDialogMessage() {
        if (mDialogMsg == null) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setText(mDialogMsg);
            // With the title row hidden, the message gets the title's top margin so it does not
            // sit against the top edge of the dialog.
            if (mTitleMsg == null) {
                ViewGroup.MarginLayoutParams messageTextViewParams = (ViewGroup.MarginLayoutParams) mMessageTextView.getLayoutParams();
                messageTextViewParams.topMargin = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.custom_dialog_title_margin_top);
            }
        }
    }

    /**
     * Set buttons of dialog
     */
    private void setupButtons() {

        // A button with a null label is hidden and gets no listener, so onClick is only reached
        // from buttons that are shown.
        if (mPositiveBtnMsg == null) {
            mPositiveBtn.setVisibility(View.GONE);
        } else {
            // Sets click listener for positive button
            mPositiveBtn.setText(mPositiveBtnMsg);
            mPositiveBtn.setOnClickListener(this);
        }
        if (mNeutralBtnMsg == null) {
            mNeutralBtn.setVisibility(View.GONE);
        } else {
            // Sets click listener for neutral button
            mNeutralBtn.setText(mNeutralBtnMsg);
            mNeutralBtn.setOnClickListener(this);
            // When the neutral button is the top visible button, it takes the positive button's
            // top margin; for example, with labels (null, "Later", "Cancel"), only the neutral
            // button gets the margin.
            if (mPositiveBtnMsg == null) {
                ViewGroup.MarginLayoutParams notNowBtnParams = (ViewGroup.MarginLayoutParams) mNeutralBtn.getLayoutParams();
                notNowBtnParams.topMargin = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.custom_dialog_positive_btn_margin_top);

            }
        }
        if (mNegativeBtnMsg == null) {
            mNegativeBtn.setVisibility(View.GONE);
        } else {
            mNegativeBtn.setText(mNegativeBtnMsg);
            mNegativeBtn.setOnClickListener(this);
            // This checks only the neutral label. With a positive and a negative button but no
            // neutral one, the negative button also gets the top margin.
            if (mNeutralBtnMsg == null) {
                ViewGroup.MarginLayoutParams cancelBtnParams = (ViewGroup.MarginLayoutParams) mNegativeBtn.getLayoutParams();
                cancelBtnParams.topMargin = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.custom_dialog_positive_btn_margin_top);
            }
        }
        // The text field is shown only when setShowUserTempo(true) was called before onCreate.
        if (showUserTempo) {
            userTempo.setVisibility(View.VISIBLE);
        } else {
            userTempo.setVisibility(View.GONE);
        }
    }

    /**
     * The positive and negative buttons dismiss the dialog after notifying the listener. The
     * neutral button does not, so the listener decides whether the dialog stays open. Any other
     * view id counts as a cancel.
     */
    @Override
    public void onClick(View view) {
        if (mCustomDialogListener != null) {
            switch (view.getId()) {
                case R.id.positive_btn:
                    mCustomDialogListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                    break;
                case R.id.neutral_btn:
                    mCustomDialogListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
                    break;
                case R.id.negative_btn:
                    mCustomDialogListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                    break;
                default:
                    mCustomDialogListener.onDialogCanceled();
                    dismiss();
                    break;
            }
        } else {
            dismiss();
        }
    }
}
