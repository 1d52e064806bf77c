/*
 * Base fragment that puts a custom action bar on AllInOneActivity hosts and keeps its log on or
 * log off menu entry in step with shared device status, server type and sign-in state. onCreate
 * reads the arguments, and onActivityCreated builds either the phone title view or the tablet tab
 * bar with its dropdown menu. It must run before onResume and before any click, because those read
 * mActivity, mActionBar, the task event handler and the response wrapper it sets. On tablets each
 * resume runs MenuOverlayAsyncTask with ACTION_LOAD, and dropdown log clicks run the same task
 * with a log or shared device action; doInBackground does the profile and shared device work, then
 * onPostExecute hands the result to MenuAsyncTaskResponseWrapper. The wrapper sets the user name,
 * rebuilds the log entry and shows alerts or starts activities for that action, while AuthMan
 * state changes arrive through onAuthStateChange and rebuild the same entry.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.WeakAuthManListener;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.fragments.TiffanyStoreFragment;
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
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.CustomDropDownMenu;
import com.pelvaro.work.views.CustomTextView;
import com.pelvaro.work.webview.WebViewBase;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.monitor.Monitor;

import java.util.EnumSet;

/**
 * Implements AuthMan.Listener so onAuthStateChange can swap the dropdown's log on and log off
 * entries when sign-in state changes; AuthMan reaches it through m_weakAuthManListener.
 */
public class ActionBarFragmentUICallback extends FragmentUICallback implements AuthMan.Listener
{
    private Logger                                                      m_logger                                =
                                                                                    Logger.getLogger(
                                                                                            ActionBarFragmentUICallback.class
                                                                                                    );

    /**
     * Argument key whose int value is a string resource id; onResume compares it with
     * R.string.nav_menu_favorites, nav_menu_apps and nav_menu_home to choose the title and the
     * selected tab.
     */
    public static final String                                          FRAG_TITLE_ID                           =
                                                                                    "fragment_title_id";
    /**
     * Item ids handed to CustomDropDownMenu and switched on in mDropDownMenuCallBack; the log off
     * and log on ids are kept exclusive because each add helper removes the other id before adding
     * its own.
     */
    private static final int                                            DROP_DOWN_MENU_ID_PREF                  =
                                                                                    1;
    private static final int                                            DROP_DOWN_MENU_ID_ABOUT                 =
                                                                                    2;
    private static final int                                            DROP_DOWN_MENU_ID_LOG_OFF               =
                                                                                    3;
    private static final int                                            DROP_DOWN_MENU_ID_LOG_ON                =
                                                                                    4;
    /**
     * Argument key for a Serializable ServerType, read back in onCreate with getSerializable and a
     * cast.
     */
    public static final String                                          SERVER_TYPE                             =
                                                                                    "server_type";

    // Instance Vars
    private AsyncTaskEventHandler                                       m_asyncTaskEventHandler;
    /**
     * Created in the constructor but only starts delivering callbacks once
     * customizeTabletActionBar calls listen, after the dropdown menu exists for onAuthStateChange
     * to edit.
     */
    private WeakAuthManListener                                         m_weakAuthManListener;
    protected Activity                                                  mActivity;
    protected ActionBar                                                 mActionBar;
    /**
     * -1 means no title was given; onResume skips all title and tab handling while the value is
     * negative, and onActivityCreated overrides it on shared devices.
     */
    private int                                                         mFragmentTitleId                        =
                                                                                    -1;
    /**
     * Profile id from the "accountDBRowIdIntentKey" argument, passed to every
     * MenuOverlayAsyncTask; at -1 the task skips its profile lookups, log on and log off.
     */
    private int                                                         mProfileId                              =
                                                                                    -1;
    /**
     * The tablet tab, selector, help, dropdown, name and badge views are only looked up in
     * customizeTabletActionBar, so they stay null on phones and on hosts that are not
     * AllInOneActivity.
     */
    private ConstraintLayout                                            mTabletFavorTab;
    private View                                                        mTabletFavorTabSelector;
    private ConstraintLayout                                            mTabletAppsTab;
    private View                                                        mTabletAppsTabSelector;
    private ImageView                                                   mTabletHelpIcon;
    private CustomDropDownMenu                                          mDropDownMenu;
    private RelativeLayout                                              mTabletDropDown;
    /**
     * Filled by MenuAsyncTaskResponseWrapper with the user name the task reports, or a default
     * string when that name is empty.
     */
    private CustomTextView                                              mUserName;
    /**
     * Null when the arguments carry no server type; the task and WorkUtils checks receive it as
     * is.
     */
    protected ServerType                                                mServerType;
    /**
     * Phone-only custom title view; onResume checks it for null because tablets never create it.
     */
    private CustomTextView                                              mPhoneTitleText;
    private ImageView                                                   mTabletAppUpdatesBadgeView;
    /**
     * Looked up in the host activity's layout, not in the inflated title view, and only when the
     * host is an AllInOneActivity.
     */
    private Button                                                      mAppUpdatesButton;
    /**
     * Created in onActivityCreated for AllInOneActivity hosts only and passed to every
     * MenuOverlayAsyncTask; on other hosts it stays null and the task reports nothing back.
     */
    private MenuOverlayAsyncTask.MenuAsyncTaskResponse                  mMenuAsyncTaskCallback;

    public ActionBarFragmentUICallback()
    {
        // Binds the singleton AuthMan to this fragment through a weak wrapper; no callbacks arrive
        // until listen is called in customizeTabletActionBar.
        m_weakAuthManListener = new WeakAuthManListener(AuthManagerSingleton.get(), this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Arguments are optional: without them the title id and profile id stay -1 and mServerType
     * stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // Fragment is created with argument.
            mFragmentTitleId = args.getInt(FRAG_TITLE_ID, -1);
            // Uses the same key that the help and preference intents below put the profile id
            // under.
            mProfileId = args.getInt("accountDBRowIdIntentKey", -1);
            mServerType = (ServerType) args.getSerializable(SERVER_TYPE);
        }
    }

    /**
     * Picks the tablet or phone bar from the R.bool.is_tablet resource, installs it, and only then
     * asks the activity to apply branding, so branding lands on the new custom view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This handler is only passed to the tasks built in handleLogOnOFFClick; the load task
        // from onResume gets null and so shows no progress UI.
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getActivity());

        mActivity = getActivity();
        if (mActivity instanceof AllInOneActivity)
        {
            mActionBar = ((AllInOneActivity) mActivity).getSupportActionBar();
            if (mActionBar != null)
            {
                if (getResources().getBoolean(R.bool.is_tablet))
                {
                    customizeTabletActionBar();
                }
                else
                {
                    customizePhoneActionBar();
                }
                ((AllInOneActivity) mActivity).setBranding();
            }

            // One wrapper instance is shared by every task this fragment starts, so each response
            // edits the same menu and name view.
            mMenuAsyncTaskCallback = new MenuAsyncTaskResponseWrapper();

        }

        // Shared devices always start on the favorites view
        if (SharedDevice.getStatus(mActivity) != SharedDevice.STATUS_NOT_SHARED)
        {
            // Runs after the action bar is built, so the override only changes what onResume
            // selects: shared devices land on favorites whatever title was passed.
            mFragmentTitleId = R.string.nav_menu_favorites;
        }

    }

    /**
     * Phones show or hide the bar and set the title text per view; tablets highlight a tab.
     * Example: on a phone with mFragmentTitleId equal to R.string.nav_menu_apps and a newer server
     * UI the bar is hidden, but the title text is still set for when it is shown again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!getResources().getBoolean(R.bool.is_tablet) && mFragmentTitleId >= 0)
        {
            if (mFragmentTitleId == R.string.nav_menu_favorites)
            {
                if (mActionBar != null && !mActionBar.isShowing())
                {
                    mActionBar.show();
                }
                if (mPhoneTitleText != null)
                {
                    mPhoneTitleText.setText(getResources().getString(R.string.nav_title_favorites));
                    // Only the favorites view refreshes the phone app updates button; apps and
                    // home leave it as it was.
                    customizePhoneActionBarForAppUpdates();
                }
            }
            else if (mFragmentTitleId == R.string.nav_menu_apps)
            {
                // Older server UIs keep the bar visible on the apps view; newer ones hide it
                // there, presumably because that view shows its own header, so keep both branches
                // when changing this.
                if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(mServerType, mProfileId))
                {

                    if (mActionBar != null && !mActionBar.isShowing())
                    {
                        mActionBar.show();
                    }
                }
                else
                {
                    if (mActionBar != null && mActionBar.isShowing())
                    {
                        mActionBar.hide();
                    }
                }

                if (mPhoneTitleText != null)
                {
                    mPhoneTitleText.setText(getResources().getString(R.string.nav_title_apps));
                }
            }
            else if (mFragmentTitleId == R.string.nav_menu_home)
            {
                if (mActionBar != null && !mActionBar.isShowing())
                {
                    mActionBar.show();
                }
                if (mPhoneTitleText != null)
                {
                    mPhoneTitleText.setText(getResources().getString(R.string.nav_title_home));
                }
            }
        }
        else if (getResources().getBoolean(R.bool.is_tablet) && mFragmentTitleId >= 0)
        {

            // Tablet Portion
            if (mActivity instanceof AllInOneActivity)
            {
                if (mFragmentTitleId == R.string.nav_menu_favorites)
                {
                    // Each tab and its selector view are toggled as a pair so exactly one of the
                    // two tabs reads as selected.
                    mTabletFavorTab.setSelected(true);
                    mTabletFavorTabSelector.setSelected(true);
                    mTabletAppsTab.setSelected(false);
                    mTabletAppsTabSelector.setSelected(false);
                }
                else if (mFragmentTitleId == R.string.nav_menu_apps)
                {
                    mTabletAppsTab.setSelected(true);
                    mTabletAppsTabSelector.setSelected(true);
                    mTabletFavorTab.setSelected(false);
                    mTabletFavorTabSelector.setSelected(false);
                }

                // The badge is refreshed on every tablet resume, even when the title id matches
                // neither tab.
                customizeTabletActionBarForAppUpdates();
            }

        }

        if (getResources().getBoolean(R.bool.is_tablet))
        {
            // Reloads the user name and sign-in state on every tablet resume; the null handler
            // means no progress dialog, and the shared wrapper applies the result to the menu and
            // name view.
            new MenuOverlayAsyncTask(
                    this, getActivity().getApplicationContext(), null, mProfileId, mServerType, mMenuAsyncTaskCallback
            )
                    .execute(MenuOverlayAsyncTask.ACTION_LOAD);
        }
        if (mActivity instanceof AllInOneActivity)
        {
            // Starts a check for app updates each time an AllInOneActivity host resumes; the flag
            // it feeds is what the two customize-for-updates methods read.
            MAMHelper.checkForAppUpdatesSafely(mActivity.getApplicationContext());
        }

    }

    /**
     * Shows the phone app updates button when WorkUtils reports updates are available, else
     * removes it from layout; requires customizePhoneActionBar to have found the button first.
     */
    public void customizePhoneActionBarForAppUpdates()
    {
        if (WorkUtils.getAppUpdatesAreAvailable(this.getActivity().getApplicationContext()))
        {
            mAppUpdatesButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mAppUpdatesButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tablet counterpart of the phone method: toggles the badge image found in
     * customizeTabletActionBar from the same WorkUtils flag.
     */
    public void customizeTabletActionBarForAppUpdates()
    {
        if (WorkUtils.getAppUpdatesAreAvailable(this.getActivity().getApplicationContext()))
        {
            mTabletAppUpdatesBadgeView.setVisibility(View.VISIBLE);
        }
        else
        {
            mTabletAppUpdatesBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the phone bar: a centred title view as the only custom content, a background chosen
     * by server UI age, and the navigation icon set on the enclosing Toolbar.
     */
    private void customizePhoneActionBar()
    {
        Drawable navIcon = this.getResources().getDrawable(R.drawable.ico_nav);
        // Inflated with no parent so setCustomView can attach it; the view is kept in
        // mPhoneTitleText for onResume to set its text.
        mPhoneTitleText =
                (CustomTextView) LayoutInflater.from(this.getActivity()).inflate(R.layout.custom_actionbar_title, null);
        if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(mServerType, mProfileId))
        {
            // On older server UIs a TiffanyStoreFragment subclass gets the bordered background and
            // every other subclass a flat gray60 colour.
            if (this instanceof TiffanyStoreFragment)
            {
                mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_w_border));
            }
            else
            {
                mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray60)));
            }

        }
        else
        {
            Drawable background = this.getResources().getDrawable(R.drawable.action_bar_bg);
            // SRC_ATOP paints white only over the drawable's existing pixels, so the shape and
            // transparency of action_bar_bg are kept while its colour becomes white.
            background.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            mActionBar.setBackgroundDrawable(background);
        }
        ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER
        );
        mActionBar.setCustomView(mPhoneTitleText, actionBarLayoutParams);
        // setDisplayOptions with a single flag replaces all display options, so title, home and
        // logo are switched off and only the custom view shows.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The parent is only known after setCustomView has attached the view; the navigation icon
        // is set on that Toolbar because the custom-only display options hide the bar's own home
        // icon.
        ViewParent navViewParent = mPhoneTitleText.getParent();
        if (navViewParent != null && navViewParent instanceof Toolbar)
        {
            Toolbar toolbar = (Toolbar) navViewParent;
            toolbar.setNavigationIcon(navIcon);

        }

        if (this.mActivity instanceof AllInOneActivity)
        {
            mAppUpdatesButton = (Button) this.mActivity.findViewById(R.id.app_updates_btn);
        }

    }

    /**
     * Does nothing when the button was never found, such as on tablets or non-AllInOneActivity
     * hosts, or when the listener is null.
     */
    public void setAppUpdatesOnClickListener(View.OnClickListener listenerCallback)
    {
        if (mAppUpdatesButton != null && listenerCallback != null)
        {
            mAppUpdatesButton.setOnClickListener(listenerCallback);
        }
    }

    /**
     * Builds the tablet bar: reuses a RelativeLayout custom view already on the action bar or
     * inflates a new one, wires the tabs, help and dropdown, then adds the log entry that fits the
     * server type and shared device status.
     */
    private void customizeTabletActionBar()
    {
        RelativeLayout customNav = null;

        // Reuse lets a fragment that replaces another keep the same bar view instead of stacking a
        // fresh inflation.
        if (mActionBar.getCustomView() != null && mActionBar.getCustomView() instanceof RelativeLayout)
        {
            customNav = (RelativeLayout) mActionBar.getCustomView();
        }
        else
        {
            customNav =
                    (RelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.custom_actionbar, null);
        }

        // MATCH_PARENT in both directions so the custom layout spans the whole bar.
        ActionBar.LayoutParams actionBarLayoutParams =
                new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Only older server UIs recolour the bar; newer ones keep whatever background the layout
        // defines.
        if (WorkUtils.isBackwardSupportTitanOrOlderServerUI(mServerType, mProfileId))
        {

            if (this instanceof TiffanyStoreFragment)
            {
                customNav.setBackgroundResource(R.drawable.actionbar_bg_w_border);
            }
            else
            {
                customNav.setBackgroundColor(getResources().getColor(R.color.gray60));
            }

        }
        mActionBar.setCustomView(customNav, actionBarLayoutParams);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        ViewParent navViewParent = customNav.getParent();
        if (navViewParent != null && navViewParent instanceof Toolbar)
        {
            Toolbar toolbar = (Toolbar) navViewParent;
            // Zero content insets plus zero side padding let the custom view reach both edges; top
            // and bottom padding are kept as they were.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setPadding(0, toolbar.getPaddingTop(), 0, toolbar.getPaddingBottom());
        }

        mTabletFavorTab = (ConstraintLayout) customNav.findViewById(R.id.favorites);
        mTabletFavorTabSelector = customNav.findViewById(R.id.favoritesTabSelector);
        mTabletAppsTab = (ConstraintLayout) customNav.findViewById(R.id.apps);
        mTabletAppsTabSelector = customNav.findViewById(R.id.appsTabSelector);
        mTabletHelpIcon = (ImageView) customNav.findViewById(R.id.help);
        mTabletDropDown = (RelativeLayout) customNav.findViewById(R.id.dropdown_container);
        mUserName = (CustomTextView) customNav.findViewById(R.id.username);
        mTabletAppUpdatesBadgeView = (ImageView) customNav.findViewById(R.id.tablet_app_updates_badge);

        // All four views share one listener, which routes by view id.
        mTabletFavorTab.setOnClickListener(mTabletOnClickListener);
        mTabletAppsTab.setOnClickListener(mTabletOnClickListener);
        mTabletHelpIcon.setOnClickListener(mTabletOnClickListener);
        mTabletDropDown.setOnClickListener(mTabletOnClickListener);

        // Builds a fresh menu with only Preferences and About before the switch adds a log entry,
        // so any entries from a previous call are dropped.
        setupDropDownMenu();

        // mServerType must be non-null here, since switching on a null enum throws. A MAM_TYPE
        // server leaves just the two fixed items, and a later task response or auth change adds
        // its log entry.
        switch (mServerType)
        {
        case MAM_TYPE:
            break;
        case MDM_TYPE:
            customNav.findViewById(R.id.tabs_container).setVisibility(View.INVISIBLE);
            // falls through: MDM servers also get the shared device menu handling
        case MAM_MDM_TYPE:
        {
            Context context = this.mActivity.getApplicationContext();
            int sdStatus = SharedDevice.getStatus(context);

            // Shared device status codes: 0 unshared, 1-6 check-in/out states, 98/99 another user
            if (sdStatus == SharedDevice.STATUS_NOT_SHARED && mServerType == ServerType.MDM_TYPE)
            {
                // Only a plain MDM server on an unshared device gets no log entry. A MAM_MDM
                // server on an unshared device takes the else branch, but NOT_SHARED matches
                // neither status list, so it also gets no entry here.
                removeLogOnOffFromDropDownMenu();
            }
            else
            {
                if (sdStatus != SharedDevice.STATUS_NOT_SHARED)
                {
                    // Shared devices hide the apps tab, which matches onActivityCreated forcing
                    // the favorites view.
                    customNav.findViewById(R.id.apps).setVisibility(View.GONE);
                }
                // && binds tighter than ||, so the hasItem test only qualifies CHECK_OUT_FAILED:
                // that status gets log off unless log on is already present, while CHECKED_IN,
                // CHECK_IN_PENDING and ANOTHER_USER_CHECKED_IN always get log off.
                if (sdStatus == SharedDevice.STATUS_CHECKED_IN
                || sdStatus == SharedDevice.STATUS_CHECK_IN_PENDING
                || sdStatus == SharedDevice.STATUS_CHECK_OUT_FAILED && !mDropDownMenu.hasItem(DROP_DOWN_MENU_ID_LOG_ON)
                || sdStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN)
                {
                    addLogOffToDropDownMenu();
                }
                else if (sdStatus == SharedDevice.STATUS_CHECKED_OUT
                || sdStatus == SharedDevice.STATUS_CHECK_OUT_PENDING
                || sdStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                {
                    // For checked-out-like states the server type is read again from
                    // WorkUtils.getServerType rather than mServerType; MAM_MDM shows log off, any
                    // other type shows log on.
                    if (WorkUtils.getServerType(context) == ServerType.MAM_MDM_TYPE)
                        addLogOffToDropDownMenu();
                    else
                        addLogOnToDropDownMenu();
                }
            }
            break;
        }
        default:
            m_logger.e("Invalid server type");
        }

        // Listening starts only after the menu exists, since onAuthStateChange edits it; this
        // method is the only place that starts listening, so phone bars get no auth callbacks.
        m_weakAuthManListener.listen(false);
    }

    /**
     * Applies branding to the installed bar. On tablets it sets the logo bitmap and, if
     * changeColour is true, the custom view's background; on phones it can only replace the bar
     * background and the image is not shown.
     */
    public void setBranding(final Bitmap image, final int backgroundColour, boolean changeColour,
            int logoBackgroundResId, boolean swipeToUnlockColours)
    {

        // Nothing to brand before onActivityCreated has found an action bar.
        if (mActionBar == null) return;

        View customView = null;
        ColorDrawable cd;

        // Tablet here comes from DeviceUtils.isTablet(), while the other methods read the
        // R.bool.is_tablet resource.
        boolean isTablet = DeviceUtils.isTablet();

        if (isTablet) // action bar layout changes for tablet
        {
            customView = mActionBar.getCustomView();
            // A tablet bar without a custom view has no logo to set, so the colour change is
            // skipped as well.
            if (customView == null) return;
            ImageView logo = (ImageView) customView.findViewById(R.id.logo);
            if (logo != null)
            {
                logo.setImageBitmap(image);
            }

            // if change is allowed - set custom background colour
            if (changeColour)
            {
                customView.setBackgroundColor(backgroundColour);
            }
        }
        else
        // for other than tablet device
        {
            // if change is allowed - set custom background colour
            if (changeColour)
            {
                cd = new ColorDrawable(backgroundColour);
                mActionBar.setBackgroundDrawable(cd);
            }
        }
    }

    /**
     * Tablet bar clicks: the two tabs switch the AllInOneActivity fragment, help opens
     * PreferenceHolderActivity on its help page, and the dropdown container opens the menu.
     */
    View.OnClickListener mTabletOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent;
            switch (v.getId())
            {

            case R.id.apps:
                if (mActivity instanceof AllInOneActivity)
                {
                    ((AllInOneActivity) mActivity).setTiffanyStoreFragment();
                }

                break;
            case R.id.favorites:
                if (mActivity instanceof AllInOneActivity)
                {
                    ((AllInOneActivity) mActivity).setMyAppsFragment();
                }
                break;
            case R.id.help:
                intent = new Intent(mActivity, PreferenceHolderActivity.class);
                // The help page is selected by passing R.id.help under the fragment key; profile
                // id and server type are added only when the host can supply them.
                intent.putExtra(
                        "preferenceActivityFragementKey", R.id.help
                );
                if (mActivity instanceof AllInOneActivity)
                {
                    intent.putExtra(
                            "accountDBRowIdIntentKey",
                            ((AllInOneActivity) mActivity).getProfileId()
                    );
                    intent.putExtra(
                            "typeOfServerIntentKey",
                            ((AllInOneActivity) mActivity).getServerType()
                    );
                }
                startActivity(intent);
                break;
            case R.id.dropdown_container:
                // Marks the container selected while the menu is open;
                // mDropDownMenuOnDismissCallBack clears it when the popup closes.
                v.setSelected(true);
                // The menu is anchored to the arrow inside the container, not the container
                // itself.
                mDropDownMenu.showMenu(v.findViewById(R.id.dropdown_arrow));
                break;
            default:
                break;
            }
        }
    };

    // This listner is called when clicked on dropdown menu fro tablet view
    private CustomDropDownMenu.CustomDropDownMenuItemClickListener mDropDownMenuCallBack =
                                                                  new CustomDropDownMenu.CustomDropDownMenuItemClickListener()
                                                                  {

                                                                      // The casts need an AllInOneActivity host, which
                                                                      // holds because this menu is only built from
                                                                      // customizeTabletActionBar, itself reached only for
                                                                      // such hosts.
                                                                      @Override
                                                                      public void onDropDownMenuItemClick(int itemId)
                                                                      {
                                                                          Intent intent;
                                                                          switch (itemId)
                                                                          {
                                                                          case DROP_DOWN_MENU_ID_PREF:
                                                                              intent =
                                                                                      new Intent(
                                                                                              getActivity(),
                                                                                              PreferenceHolderActivity.class
                                                                                      );
                                                                              intent.putExtra(
                                                                                      "accountDBRowIdIntentKey",
                                                                                      ((AllInOneActivity) getActivity())
                                                                                              .getProfileId()
                                                                              );
                                                                              // Preferences and About open the same activity and
                                                                              // differ only in the id passed under the fragment
                                                                              // key.
                                                                              intent.putExtra(
                                                                                      "preferenceActivityFragementKey",
                                                                                      R.id.pref
                                                                              );
                                                                              intent.putExtra(
                                                                                      "typeOfServerIntentKey",
                                                                                      ((AllInOneActivity) getActivity())
                                                                                              .getServerType()
                                                                              );
                                                                              startActivity(intent);
                                                                              break;
                                                                          case DROP_DOWN_MENU_ID_ABOUT:
                                                                              intent =
                                                                                      new Intent(
                                                                                              getActivity(),
                                                                                              PreferenceHolderActivity.class
                                                                                      );
                                                                              intent.putExtra(
                                                                                      "accountDBRowIdIntentKey",
                                                                                      ((AllInOneActivity) getActivity())
                                                                                              .getProfileId()
                                                                              );
                                                                              intent.putExtra(
                                                                                      "preferenceActivityFragementKey",
                                                                                      R.id.about
                                                                              );
                                                                              intent.putExtra(
                                                                                      "typeOfServerIntentKey",
                                                                                      ((AllInOneActivity) getActivity())
                                                                                              .getServerType()
                                                                              );
                                                                              startActivity(intent);
                                                                              break;
                                                                          case DROP_DOWN_MENU_ID_LOG_OFF:
                                                                          case DROP_DOWN_MENU_ID_LOG_ON:
                                                                              // Both log items go to one handler; on shared
                                                                              // devices it decides from the shared device status,
                                                                              // and the item id only matters on unshared devices.
                                                                              handleLogOnOFFClick(itemId);
                                                                              break;
                                                                          }
                                                                      }
                                                                  };

    // This callback is called when dropDown menu is dismissed
    private PopupWindow.OnDismissListener mDropDownMenuOnDismissCallBack = new PopupWindow.OnDismissListener()
                                                     {

                                                         @Override
                                                         public void onDismiss()
                                                         {
                                                             // Clears the selected state set when the container
                                                             // opened the menu, so the arrow styling returns to
                                                             // normal.
                                                             mTabletDropDown.setSelected(false);
                                                         }

                                                     };

    /**
     * This may be called off the UI thread. The logon status is read on the calling thread and
     * only the menu change is posted. The change flags are ignored: every change resets the entry
     * from the active store's cached status, except that an unshared device on a plain MDM server
     * gets no entry.
     */
    @Override
    public void onAuthStateChange(AuthMan authman, EnumSet<AuthMan.StateChangeFlags> changes)
    {
        final String activeStoreId = AuthManagerSingleton.getActiveStoreId();
        // Any cached status other than LoggedOn, including null, counts as signed out and leads to
        // the log on entry.
        final boolean signedIn =
                AuthManagerSingleton.get().getCachedLogonStatusForStore(activeStoreId) == AuthMan.LogonStatus.LoggedOn;
        mActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // Unlike the sign-in flag, the shared device status is read inside the posted
                // runnable, so it reflects the state at the time the UI thread runs it.
                if (SharedDevice.getStatus(mActivity.getApplicationContext()) == SharedDevice.STATUS_NOT_SHARED
                && mServerType == ServerType.MDM_TYPE)
                {
                    removeLogOnOffFromDropDownMenu();
                }
                else if (signedIn)
                {
                    addLogOffToDropDownMenu();
                }
                else
                {
                    addLogOnToDropDownMenu();
                }
            }
        });
    }

    /**
     * Creates the tablet menu with its two fixed items and attaches the click and dismiss
     * callbacks; the log items are added later by the helpers below.
     */
    private void setupDropDownMenu()
    {
        mDropDownMenu = new CustomDropDownMenu(mActivity);
        mDropDownMenu.addMenuItem(
                mActivity.getString(R.string.nav_menu_preferences), DROP_DOWN_MENU_ID_PREF
        );
        mDropDownMenu.addMenuItem(mActivity.getString(R.string.about), DROP_DOWN_MENU_ID_ABOUT);
        mDropDownMenu.setOnItemClickListener(mDropDownMenuCallBack);
        mDropDownMenu.setOnDismissListener(mDropDownMenuOnDismissCallBack);
    }

    /**
     * Removes log off before adding log on so the two never appear together; the null check makes
     * calls harmless before the tablet menu exists or on phones where it is never built.
     */
    private void addLogOnToDropDownMenu()
    {
        if (mDropDownMenu != null)
        {
            mDropDownMenu.removeMenuItem(DROP_DOWN_MENU_ID_LOG_OFF);
            mDropDownMenu.addMenuItem(
                    mActivity.getString(R.string.strLogOn), DROP_DOWN_MENU_ID_LOG_ON
            );
        }
    }

    /**
     * Mirror of addLogOnToDropDownMenu: drops log on, then adds log off, with the same null guard.
     */
    private void addLogOffToDropDownMenu()
    {
        if (mDropDownMenu != null)
        {
            mDropDownMenu.removeMenuItem(DROP_DOWN_MENU_ID_LOG_ON);
            mDropDownMenu.addMenuItem(
                    mActivity.getString(R.string.strLogOff), DROP_DOWN_MENU_ID_LOG_OFF
            );
        }
    }

    /**
     * Removes both log items, leaving only Preferences and About; used for unshared devices on
     * plain MDM servers.
     */
    private void removeLogOnOffFromDropDownMenu()
    {
        if (mDropDownMenu != null)
        {
            mDropDownMenu.removeMenuItem(DROP_DOWN_MENU_ID_LOG_ON);
            mDropDownMenu.removeMenuItem(DROP_DOWN_MENU_ID_LOG_OFF);
        }
    }

    /**
     * On shared devices the action depends only on the shared device status: checked in leads to a
     * checkout task, checked out to checkout or check-in, and pending or failed states refresh MDM
     * policies and show an alert. On unshared devices the item id picks log on or log off.
     */
    private void handleLogOnOFFClick(int itemId)
    {
        Context context = this.mActivity;

        // Built before the status checks because most branches run it; an AsyncTask can be
        // executed only once, and each branch below calls execute at most once.
        MenuOverlayAsyncTask menuOverlayTask = new MenuOverlayAsyncTask(
                this, getActivity().getApplicationContext(), m_asyncTaskEventHandler, mProfileId, mServerType,
                mMenuAsyncTaskCallback
        );

        int sharedDeviceStatus = SharedDevice.getStatus(context);
        if (sharedDeviceStatus != SharedDevice.STATUS_NOT_SHARED)
        {
            m_logger.d("SharedDevice Status: " + SharedDevice.getStatus(context));
            // The alerts are informational only, so this listener does nothing on cancel or click.
            CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener()
            {
                public void onDialogCanceled()
                {
                }

                public void onClick(DialogInterface dialog, int which)
                {
                }
            };

            if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECKED_IN)
            {
                m_logger.i("Checking out current user");
                menuOverlayTask.execute(MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_OUT);
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_IN_PENDING)
            {
                m_logger.w("Check-in pending");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(context, context.getString(R.string.sharedDeviceCheckInPending), dialogListener);
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECKED_OUT)
            {
                // With no checked-in user on a MAM_MDM server, the click checks out instead,
                // logging off the enroller; otherwise a checked-out device starts a new user's
                // check-in.
                if (SharedDevice.getCheckedInUsername(context) == null && this.mServerType == ServerType.MAM_MDM_TYPE)
                {
                    m_logger.i("Logging out the enroller");
                    menuOverlayTask.execute(MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_OUT);
                }
                else
                {
                    m_logger.i("Checking in a new user");
                    menuOverlayTask.execute(MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_IN);
                }
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_OUT_PENDING)
            {
                m_logger.w("Check-out pending");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(
                        context, context.getString(R.string.sharedDeviceCheckOutPending), dialogListener
                );
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_IN_FAILED)
            {
                m_logger.w("Check-in failed");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(
                        context, context.getString(R.string.sharedDeviceCheckInFailed), dialogListener
                );
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_CHECK_OUT_FAILED)
            {
                m_logger.w("Check-out failed");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(
                        context, context.getString(R.string.sharedDeviceCheckOutFailed), dialogListener
                );
                // A failed checkout shows its alert and then tries the checkout again.
                menuOverlayTask.execute(MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_OUT);
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING)
            {
                m_logger.w("Another user check-in pending");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(
                        context, context.getString(R.string.sharedDeviceAnotherUserCheckInPending), dialogListener
                );
            }
            else if (SharedDevice.getStatus(context) == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN)
            {
                m_logger.w("Another user checked in");
                TellelinHelper.refreshMDMPolicies(context);
                Utils.displayAlertInAgent(
                        context, context.getString(R.string.sharedDeviceAnotherUserCheckedIn), dialogListener
                );
                // When another user is checked in, the alert is shown and a checkout is started as
                // well; the pending variant above only shows its alert.
                menuOverlayTask.execute(MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_OUT);
            }
        }
        else
        {
            // Facilitate normal login/logout if we are not doing sharing
            if (mServerType != ServerType.MDM_TYPE || WorkUtils.isWorkspaceEnabled(context))
            {
                // A plain MDM server without workspace runs no task at all, so the click does
                // nothing there.
                menuOverlayTask.execute(
                        itemId == DROP_DOWN_MENU_ID_LOG_OFF ? MenuOverlayAsyncTask.ACTION_LOG_OFF
                                : MenuOverlayAsyncTask.ACTION_LOG_ON
                );
            }
        }
    }
    /**
     * Runs on the UI thread from onPostExecute: sets the user name, rebuilds the log entry from
     * shared device status and server type, then handles the finished action.
     */
    private class MenuAsyncTaskResponseWrapper implements
                                      com.pelvaro.work.ActionBarFragmentUICallback.MenuOverlayAsyncTask.MenuAsyncTaskResponse
    {

        @Override
        public void onAsyncTaskResponse(DeliveryServicesResult result, int taskAction, boolean isSignedIn,
                boolean isMDMEnrollmentOptionAndNotDone, String userName, Intent resultIntent)
        {

            // Null or empty names both fall back to the default user name string.
            if (!TextUtils.isEmpty(userName))
            {
                mUserName.setText(userName);
            }
            else
            {
                mUserName.setText(R.string.nav_menu_user_name_default);
            }

            String szLogString = "";
            int sdStatus = SharedDevice.getStatus(mActivity.getApplicationContext());
            // Unshared devices choose log on or off from the task's isSignedIn for non-MDM servers
            // and show no log entry on MDM servers.
            if (sdStatus == SharedDevice.STATUS_NOT_SHARED)
            {
                if (mServerType != ServerType.MDM_TYPE)
                {
                    if (isSignedIn)
                    {
                        addLogOffToDropDownMenu();
                    }
                    else
                    {
                        addLogOnToDropDownMenu();
                    }
                }
                else
                {
                    removeLogOnOffFromDropDownMenu();
                }
            }
            else
            {
                if (mServerType == ServerType.MDM_TYPE)
                {
                    // Same precedence as in customizeTabletActionBar: the hasItem test only
                    // qualifies CHECK_OUT_FAILED. Unlike that method, checked-out states always
                    // get log on here, and a shared MAM_TYPE server leaves the menu as it is.
                    if (sdStatus == SharedDevice.STATUS_CHECKED_IN
                    || sdStatus == SharedDevice.STATUS_CHECK_IN_PENDING
                    || sdStatus == SharedDevice.STATUS_CHECK_OUT_FAILED
                    && !mDropDownMenu.hasItem(DROP_DOWN_MENU_ID_LOG_ON)
                    || sdStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN)
                    {
                        addLogOffToDropDownMenu();
                    }
                    else if (sdStatus == SharedDevice.STATUS_CHECKED_OUT
                    || sdStatus == SharedDevice.STATUS_CHECK_OUT_PENDING
                    || sdStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                    {
                        addLogOnToDropDownMenu();
                    }
                }
                else if (mServerType == ServerType.MAM_MDM_TYPE)
                {
                    // On MAM_MDM shared devices log off is shown for every status.
                    addLogOffToDropDownMenu();
                }
            }

            switch (taskAction)
            {
            case MenuOverlayAsyncTask.ACTION_LOAD:
                break;
            case MenuOverlayAsyncTask.ACTION_LOG_ON:
                // A failed log on with a sign-in intent from doInBackground opens that intent for
                // a result; without one the error string for the result's status is shown. Both
                // are skipped while the activity is finishing.
                if (!result.isSuccess())
                {
                    if (mActivity != null && !mActivity.isFinishing())
                    {
                        if (resultIntent != null)
                        {
                            startActivityForResult(resultIntent, 10000);
                        }
                        else
                        {
                            String szErrorString = result.getErrorString(mActivity.getApplicationContext());
                            Utils.displayAlertInAgent(
                                    mActivity, szErrorString, new CustomDialog.CustomDialogListener()
                                    {
                                        @Override
                                        public void onDialogCanceled()
                                        {
                                        }

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }
                            );
                        }
                    }
                }
                break;

            case MenuOverlayAsyncTask.ACTION_LOG_OFF:
                // Log off clears web view state, opens sign-in for the same profile and finishes
                // the visible activity, so the user lands on the sign-in screen; with no visible
                // activity only the cleanup runs.
                WebViewBase.cleanup();
                if (getVisibleActivity() != null)
                {
                    SignInActivityParams signInActivityParams =
                            new SignInActivityParams(mProfileId, false, SignInActivity.SignInMode.NOT_DEFINED);
                    final Intent loginIntent = SignInActivity.getLaunchIntent(getVisibleActivity(), signInActivityParams);

                    startActivity(loginIntent);
                    getVisibleActivity().finish();
                }
                break;

            case MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_IN:
                // Status is read again because the background work may have changed it since the
                // menu was rebuilt above.
                sdStatus = SharedDevice.getStatus(mActivity.getApplicationContext());
                if (sdStatus == SharedDevice.STATUS_CHECK_IN_PENDING
                || sdStatus == SharedDevice.STATUS_CHECK_OUT_PENDING
                || sdStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                {
                    TellelinHelper.refreshMDMPolicies(mActivity.getApplicationContext());
                }
                // A checked-in message is only built for MDM servers. Example: a MAM_MDM device
                // that is CHECKED_IN matches none of the branches, so szLogString stays empty and
                // no alert appears.
                if ((sdStatus == SharedDevice.STATUS_CHECK_IN_PENDING || sdStatus == SharedDevice.STATUS_CHECKED_IN)
                && mServerType == ServerType.MDM_TYPE)
                {
                    szLogString =
                            String.format(
                                    mActivity.getApplicationContext().getString(R.string.sharedDeviceCheckedIn),
                                    SharedDevice.getCheckedInUsername(mActivity.getApplicationContext())
                            );
                }
                else if (sdStatus == SharedDevice.STATUS_NOT_SHARED)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceNotShared);
                }
                else if (sdStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceCheckInFailed);
                }
                else if (sdStatus == SharedDevice.STATUS_CHECK_OUT_FAILED)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceCheckOutFailed);
                }
                else if (sdStatus == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING)
                {
                    szLogString =
                            mActivity.getApplicationContext().getString(R.string.sharedDeviceAnotherUserCheckInPending);
                }
                else if (sdStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceAnotherUserCheckedIn);
                }

                // An empty string means no state worth reporting, so no alert is shown.
                if (!szLogString.isEmpty())
                {
                    Utils.displayAlertInAgent(
                            mActivity, szLogString, new CustomDialog.CustomDialogListener()
                            {
                                @Override
                                public void onDialogCanceled()
                                {
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }
                    );
                }
                break;

            case MenuOverlayAsyncTask.ACTION_SHARED_DEVICE_CHECK_OUT:
                sdStatus = SharedDevice.getStatus(mActivity.getApplicationContext());
                // Pending states trigger a policy refresh so the check-out state can move on.
                if (sdStatus == SharedDevice.STATUS_CHECK_IN_PENDING
                || sdStatus == SharedDevice.STATUS_CHECK_OUT_PENDING)
                {
                    TellelinHelper.refreshMDMPolicies(mActivity.getApplicationContext());
                }

                if (sdStatus == SharedDevice.STATUS_CHECKED_OUT
                || sdStatus == SharedDevice.STATUS_CHECK_OUT_PENDING)
                {
                    if (mServerType == ServerType.MDM_TYPE)
                    {
                        // The username must be read for the message before it is cleared below,
                        // else the message would show no name; only MDM servers get this message.
                        szLogString =
                                String.format(
                                        mActivity.getApplicationContext().getString(R.string.sharedDeviceCheckedOut),
                                        SharedDevice.getCheckedInUsername(mActivity.getApplicationContext())
                                );
                    }
                    // After a checkout completes or is pending, the checked-in name is cleared, an
                    // analytics event is sent and the enroller is marked checked in again.
                    SharedDevice.setCheckedInUsername(mActivity.getApplicationContext(), null);
                    AnalyticsHelper.sendCustomEvent(
                            "Authentication", "SDCheckedOut"
                    );
                    SharedDevice.setEnrollerCheckedIn(true);
                }
                else if (sdStatus == SharedDevice.STATUS_NOT_SHARED)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceNotShared);
                }
                else if (sdStatus == SharedDevice.STATUS_CHECK_OUT_FAILED)
                {
                    szLogString = mActivity.getApplicationContext().getString(R.string.sharedDeviceCheckOutFailed);
                }

                if (!szLogString.isEmpty())
                {
                    Utils.displayAlertInAgent(
                            mActivity, szLogString, new CustomDialog.CustomDialogListener()
                            {
                                @Override
                                public void onDialogCanceled()
                                {
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }
                    );
                }
                break;
            }
        }
    };

    /**
     * Static nested task, so it keeps no hidden reference to the fragment; the action code arrives
     * as the first execute parameter, and doInBackground stores its outcome in fields that
     * onPostExecute passes to the callback.
     */
    public static class MenuOverlayAsyncTask extends BaseAsyncTask<Integer, Void, DeliveryServicesResult>
    {
        public final static int          ACTION_LOAD                       = 0;
        public final static int          ACTION_LOG_OFF                    = 1;
        public final static int          ACTION_LOG_ON                     = 2;
        public final static int          ACTION_SHARED_DEVICE_CHECK_IN     = 3;
        public final static int          ACTION_SHARED_DEVICE_CHECK_OUT    = 4;

        /**
         * Stays -1 until doInBackground reads the action, then is reported back as the action
         * type.
         */
        private int                      m_action                          = -1;
        private Context                  m_applicationContext              = null;
        /**
         * User name reported to the callback; it stays null for actions that never set it, and the
         * wrapper then shows the default name.
         */
        private String                   userInfo                          = null;
        private Logger                   m_logger                          = Logger.getLogger(MenuOverlayAsyncTask.class);
        private int                      m_profileId                       = -1;
        private ServerType               m_serverType                      = ServerType.INAVLID;
        private AsyncTaskEventHandler    m_AsyncTaskEventHandler;
        private IUIActivityCallback      m_IUIActivityCallback;
        private MenuAsyncTaskResponse    m_callback;
        private Intent                   m_resultIntent;
        /**
         * Written during doInBackground and read in onPostExecute; actions that do not touch the
         * profile report false.
         */
        boolean                          m_SignedIn                        = false;
        /**
         * Static, so it is shared by every task and set once by the first constructor that finds
         * it null.
         */
        private static AndroidDatabaseHelper       m_dbHelper                        = null;
        boolean                          m_MDMEnrolmentOptionalAndNotDone  = false;
        private Activity                 m_Activity;

        /**
         * Receives the result, the action code, the sign-in and MDM flags, the user name and an
         * optional sign-in intent, all on the UI thread.
         */
        public interface MenuAsyncTaskResponse
        {
            public void onAsyncTaskResponse(DeliveryServicesResult result, int actionType, boolean isSignedIn,
                    boolean isMDMEnrollmentOptionAndNotDone, String userName, Intent resultIntent);
        }

        public MenuOverlayAsyncTask(IUIActivityCallback callback, Context applicationContext,
                AsyncTaskEventHandler asyncTaskEventHandler, int profileId, ServerType serverType,
                MenuAsyncTaskResponse menuAsyncTaskCallback)
        {
            super(callback, applicationContext, new AuthCustomArgs(true));
            this.m_applicationContext = applicationContext;
            this.m_AsyncTaskEventHandler = asyncTaskEventHandler;
            this.m_profileId = profileId;
            this.m_IUIActivityCallback = callback;
            this.m_serverType = serverType;
            this.m_callback = menuAsyncTaskCallback;
            // The activity is only known when the callback is a Fragment; the first construction
            // needs it, since the database helper is built from that activity's context.
            if (m_IUIActivityCallback instanceof Fragment)
            {
                m_Activity = ((Fragment) m_IUIActivityCallback).getActivity();
            }
            else
            {
                m_logger.w("Callback is not a fragment!");
            }

            if (m_dbHelper == null)
            {
                m_dbHelper = AndroidDatabaseHelper.getHelper(m_Activity.getApplicationContext());
            }
        }

        @Override
        protected void onPreExecute()
        {
            m_logger.d("MenuOverlayAsyncTask : onPreExecute");
            // With a handler, progress UI is shown and its cancel callback cancels this task; the
            // load task from onResume passes no handler and runs without it.
            if (m_AsyncTaskEventHandler != null)
            {
                m_AsyncTaskEventHandler.onAysncTaskPreExecute(
                        this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
                        {
                            @Override
                            public void onCancelled()
                            {
                                // cancel(true) may interrupt the worker; doInBackground also
                                // checks for cancellation at fixed points through
                                // throwIfCancelled.
                                cancel(true);
                            }
                        }, true
                );
            }
        }

        @Override
        protected DeliveryServicesResult doInBackground(Integer... params)
        {
            // Starts as a default result; caught exceptions only set its status, so the task
            // always returns a result for the callback.
            DeliveryServicesResult loadResult = new DeliveryServicesResult();
            DSClientExecutionContext context = this.getExecutionContext();

            try {
                // execute must be given exactly one action code; it is kept in m_action for
                // onPostExecute.
                m_action = params[0];
                switch(m_action)
                {
                case ACTION_LOAD:
                    if (m_profileId != -1)
                    {
                        context.throwIfCancelled();
                        ProfileData profile = ProfileManager.getProfile(m_dbHelper, m_profileId);

                        if (profile != null)
                        {
                            m_SignedIn = profile.isLoggedIn();
                            // True only for a MAM_TYPE server whose profile has a non-empty MDM
                            // device management service address.
                            m_MDMEnrolmentOptionalAndNotDone = (m_serverType == ServerType.MAM_TYPE) &&
                                    !TextUtils.isEmpty(profile.getAccountServices().m_mdmDeviceManagementServiceAddress);
                        }
                    }

                    // On shared devices the name shown is the checked-in user, or the enroller
                    // when no one is checked in; unshared devices use the "username" entry in the
                    // secret vault.
                    if (SharedDevice.getStatus(m_applicationContext) != SharedDevice.STATUS_NOT_SHARED)
                    {
                        String szCheckedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                        if (szCheckedInUsername != null)
                        {
                            userInfo = szCheckedInUsername;
                        }
                        else
                        {
                            userInfo = SharedDevice.getEnrollerUsername(m_applicationContext);
                        }
                    }
                    else
                    {
                        userInfo =
                                GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                    }

                    break;

                case ACTION_LOG_ON:
                    // Offline log on fails at once with a network status, which the wrapper turns
                    // into an error alert.
                    if (!ConnectivityUtils.isOnline(context.getApplicationContext()))
                    {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
                    }

                    if (m_profileId != -1)
                    {
                        context.throwIfCancelled();

                        ProfileData profile = ProfileManager.getProfile(m_dbHelper, m_profileId);

                        if (profile != null)
                        {
                            ProfileController controller = ProfileController.getInstance(m_applicationContext,
                                    m_profileId);

                            // Sign-in state is read from the profile after the controller's log
                            // on, and cancellation is checked again before returning.
                            controller.doOperation(context, ProfileControllerConstants.LOG_ON);

                            m_SignedIn = profile.isLoggedIn();

                            userInfo =
                                    GenericSecretVault.getStringValue(Monitor.getAppContext(),
                                            "username");

                            context.throwIfCancelled();
                        }
                    }
                    break;

                case ACTION_LOG_OFF:
                    // With workspace enabled its single sign-out runs before the profile log off.
                    if (WorkUtils.isWorkspaceEnabled(m_applicationContext))
                    {
                        WorkspaceUtility xmhlUtility = new WorkspaceUtility();
                        xmhlUtility.workspaceSingleSignOut(m_applicationContext);
                    }
                    doLogOffAction(context, m_profileId);
                    break;

                case ACTION_SHARED_DEVICE_CHECK_IN:
                    // On MAM_MDM servers a signed-in profile is logged off before check-in; only
                    // MDM servers open the check-in screen here.
                    if (m_serverType == ServerType.MAM_MDM_TYPE && m_profileId != -1)
                    {
                        ProfileData profile = ProfileManager.getProfile(m_dbHelper, m_profileId);
                        if (profile != null)
                        {
                            m_SignedIn = profile.isLoggedIn();

                            if (m_SignedIn)
                            {
                                doLogOffAction(context, m_profileId);
                            }
                        }
                    }

                    if (m_serverType == ServerType.MDM_TYPE && m_Activity != null && !m_Activity.isFinishing())
                    {
                        userInfo =
                                GenericSecretVault.getStringValue(Monitor.getAppContext(),
                                        "username");
                        Intent checkInIntent = new Intent(m_IUIActivityCallback.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                        checkInIntent.putExtra("typeOfServerIntentKey", m_serverType.name());
                        // The check-in activity is started from the worker thread through the
                        // callback's visible activity, passing the server type by enum name.
                        m_IUIActivityCallback.getVisibleActivity().startActivity(checkInIntent);
                    }
                    break;

                case ACTION_SHARED_DEVICE_CHECK_OUT:
                    // Requires m_Activity, so this action needs a task built with a Fragment
                    // callback.
                    Context activityContext = m_Activity.getApplicationContext();
                    boolean loggedUserOff = false;

                    String szCheckedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                    userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");

                    if (szCheckedInUsername != null && !szCheckedInUsername.isEmpty())
                    {
                        // Only a return of 409 is treated as a successful checkout; any other
                        // value is logged as a failure and the code continues to the MAM_MDM step.
                        if (SharedDeviceClient.checkOutUser(this.getExecutionContext(), szCheckedInUsername) == 409)
                        {
                            m_logger.d("Checked out user: " + szCheckedInUsername);
                            if (SharedDevice.getStatus(activityContext) == SharedDevice.STATUS_CHECK_OUT_PENDING)
                            {
                                TellelinHelper.refreshMDMPolicies(activityContext);
                                loggedUserOff = true;
                            }
                        }
                        else
                        {
                            m_logger.e("Shared user failed to check out");
                        }
                    }

                    // MAM_MDM servers log off the profile and open the check-in screen after a
                    // checkout that left the status pending, or when the status is already
                    // CHECKED_OUT. Example: no checked-in name and CHECKED_OUT status skips the
                    // server call but still logs off and opens check-in.
                    if (m_serverType == ServerType.MAM_MDM_TYPE)
                    {
                        if (loggedUserOff
                        || SharedDevice.getStatus(activityContext) == SharedDevice.STATUS_CHECKED_OUT)
                        {
                            m_logger.d("Perform MAM Logoff for Shared Device user: " + userInfo);

                            SharedDeviceLogoffHelper logoffHelper = new SharedDeviceLogoffHelper();

                            ProfileData profile = logoffHelper.getProfileData(m_profileId, m_dbHelper);

                            if (profile != null)
                            {
                                m_logger.d("Successfully retrieved the profile data Shared Device user "
                                        + szCheckedInUsername);

                                logoffHelper.logOffCheckedInUser(profile, m_Activity.getApplicationContext());
                            }

                            if (m_Activity != null && !m_Activity.isFinishing())
                            {
                                Intent checkInIntent = new Intent(m_IUIActivityCallback.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                                checkInIntent.putExtra("typeOfServerIntentKey", m_serverType.name());
                                m_IUIActivityCallback.getVisibleActivity().startActivity(checkInIntent);
                            }
                        }
                    }
                    break;

                }
            }
            catch (DeliveryServicesAuthenticationException e)
            {
                // Authentication failures keep their error code and prepare an online-only sign-in
                // intent carrying the last login result; the wrapper only opens it after a failed
                // log on.
                loadResult.setStatus(e.getErrorCode());

                SignInActivityParams signInParams = new SignInActivityParams(m_profileId, true,
                        SignInActivity.SignInMode.ONLINE_ONLY, e.getLastLoginResult());
                m_resultIntent = SignInActivity.getLaunchIntent(context.getApplicationContext(), signInParams);
            }

            catch (DeliveryServicesException e)
            {
                loadResult.setStatus(e.getErrorCode());

                // These four statuses also prepare an online-only sign-in intent; any other status
                // keeps only the error code.
                if (e.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed
                || e.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired
                || e.getErrorCode() == AsyncTaskStatus.StatusSFUpdateCredentials
                || e.getErrorCode() == AsyncTaskStatus.StatusSFFormsReceived)
                {
                    SignInActivityParams signInParams = new SignInActivityParams(m_profileId, true,
                            SignInActivity.SignInMode.ONLINE_ONLY);
                    m_resultIntent = SignInActivity.getLaunchIntent(context.getApplicationContext(), signInParams);
                }
                else if (e.getErrorCode() == AsyncTaskStatus.StatusUnknownHostException)
                {

                    // On an unknown host error the name falls back to the checked-in user, and the
                    // alert is posted to the UI thread because this code runs on the worker.
                    userInfo = SharedDevice.getCheckedInUsername(m_applicationContext);

                    Activity visibleActivity = this.getExecutionContext().getUICallback().getVisibleActivity();
                    if (visibleActivity != null)
                    {
                        final Activity activity = visibleActivity;
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                Utils.displayAlertInAgent(
                                        activity, activity.getString(R.string.noInternetConnection)
                                );
                            }
                        });
                    }
                    else
                    {
                        m_logger.e("No activity available to display UI");
                    }
                }
            }
            // Returned on success and on caught errors alike; the callback reads its status.
            return loadResult;
        }

        /**
         * Logs off the profile through its controller and marks it signed off, then rereads the
         * sign-in flag; errors are only logged, so callers carry on and the result status is
         * unchanged.
         */
        private void doLogOffAction(DSClientExecutionContext context, int profileId)
        {
            if (profileId != -1)
            {
                try
                {
                    context.throwIfCancelled();

                    ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileId);

                    if (profile != null)
                    {
                        ProfileController controller = ProfileController.getInstance(m_applicationContext, profileId);

                        controller.doOperation(context, ProfileControllerConstants.LOG_OFF);

                        WorkUtils.setUserSignedOff(true, profileId);

                        m_logger.d("User logged off: " + WorkUtils.getUserSignedOff(profileId));

                        m_SignedIn = profile.isLoggedIn();

                        context.throwIfCancelled();

                    }
                } catch (DeliveryServicesException e)
                {
                    e.printStackTrace();
                    m_logger.e(e.getMessage());
                }
            }
        }

        /**
         * Dismisses any progress UI first, then reports every stored field to the callback in one
         * call.
         */
        @Override
        protected void onPostExecute(DeliveryServicesResult loadResult)
        {
            if (m_AsyncTaskEventHandler != null)
            {
                m_AsyncTaskEventHandler.dismiss();
            }

            if (m_callback != null)
            {
                m_callback.onAsyncTaskResponse(
                        loadResult, m_action, m_SignedIn, m_MDMEnrolmentOptionalAndNotDone, userInfo, m_resultIntent
                );
            }
        }
    }
}
