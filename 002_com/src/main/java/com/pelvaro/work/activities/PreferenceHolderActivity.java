/*
 * Hosts a stack of settings screens inside one activity and shows the top screen's title in a
 * custom header. The first screen comes from an int extra holding a menu id, which getFragment
 * maps to a new fragment. Later screens are pushed by switchFragment, addFragment, or the
 * preference library through onPreferenceStartFragment. Each push records a title as the back
 * stack entry name, and a back stack listener copies the top name into the header, finishing the
 * activity once the stack empties. When DeviceUtils.isTablet() is true, the window is resized on
 * resume and on configuration change. A device reset result is recorded in the secret vault.
 */
package com.pelvaro.work.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.work.AuthControlledUICallbackActivity;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.fragments.AboutFragment;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.fragments.HelpPreferenceFragment;
import com.pelvaro.work.fragments.TopLevelPreferenceFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.CustomTextView;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.tellelin.R;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.samsungmdm.Check;

public class PreferenceHolderActivity extends AuthControlledUICallbackActivity implements FragmentToActivityCallback, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{

    /**
     * Argument key for a string naming the screen, such as the help key or a preference's key.
     */
    public static final String FRAG_KEY = "Key";
    /**
     * Argument key for a string resource id, resolved with getString when the entry is pushed.
     */
    public static final String FRAG_TITLE = "Title";
    private static final Logger m_logger = Logger.getLogger(PreferenceHolderActivity.class);
    /**
     * Stays -1 when the intent lacks the extra; it is passed to the auth handler and copied into
     * fragment arguments.
     */
    private int m_profileId = -1;
    /**
     * Overwritten in onCreate; getSerializableExtra gives null when the extra is absent.
     */
    private ServerType mServerType = ServerType.INAVLID;
    private ImageView mBackButton;
    private CustomTextView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_profileId = getIntent().getIntExtra("accountDBRowIdIntentKey", -1);
        initializeAuthHandler(m_profileId);
        mServerType = (ServerType) getIntent().getSerializableExtra("typeOfServerIntentKey");
        setContentView(R.layout.preference_holder);

        mTitleView = (CustomTextView) findViewById(R.id.titleText);
        mBackButton = (ImageView) findViewById(R.id.customback);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the superclass back handling, which pops the top entry; once the stack is
                // empty, the listener finishes the activity.
                PreferenceHolderActivity.super.onBackPressed();
            }
        });

        ActionBar actionBar = this.getActionBar();
        if(null!=actionBar)
                actionBar.hide();

        // Registered before the first commit, so the initial push also sets the header title.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        // Defaults to -1, which getFragment answers with null.
        int fragmentID = getIntent().getIntExtra("preferenceActivityFragementKey", -1);
        // Only a fresh start adds the first screen. On recreation the fragment manager restores
        // its own stack, and the header shows the restored top entry's title.
        if (savedInstanceState == null)
        {

            Fragment fragment = getFragment(fragmentID);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            // The entry name is the resolved title text; for R.id.about it is the text of
            // R.string.about. The listener later shows this name.
            ft.addToBackStack((fragment.getArguments() != null) ? getString(fragment.getArguments().getInt(FRAG_TITLE, -1)) : "");
            ft.commit();
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
            {
                // The stack was restored, so the header only needs the top entry's name.
                updateFragmentTitle(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            }
            else
            {
                // Nothing was restored, so the starting screen is pushed again.
                switchFragment(fragmentID);
            }
        }
    }

    /**
     * The window's width and height are each a fraction of the display, capped by a dimension when
     * that dimension is above zero. For a 1920x1200 landscape display with a height fraction of
     * 0.8, the height is 960; a cap of 800 lowers it to 800.
     */
    private void setupWindowSize() {
        if (DeviceUtils.isTablet()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            TypedValue outValue = new TypedValue();
            // Only width strictly greater than height counts as landscape; a square display takes
            // the portrait branch.
            if (screenSize.x > screenSize.y) {
                int maxHeight = getResources().getDimensionPixelSize(R.dimen.pref_dialog_land_max_height);
                int maxWidth = getResources().getDimensionPixelSize(R.dimen.pref_dialog_land_max_width);
                // The fraction is read raw through TypedValue and scaled by the display height.
                getResources().getValue(R.fraction.pref_overlay_land_height_frac, outValue, false);
                params.height = (int)(outValue.getFloat() * (float)screenSize.y);
                if (maxHeight > 0 && params.height > maxHeight) {
                    params.height = maxHeight;
                }

                getResources().getValue(R.fraction.pref_overlay_land_width_frac, outValue, false);
                params.width = (int)(outValue.getFloat() * (float)screenSize.x);
                if (maxWidth > 0 && params.width > maxWidth) {
                    params.width = maxWidth;
                }
            } else {
                int maxHeight = getResources().getDimensionPixelSize(R.dimen.pref_dialog_port_max_height);
                int maxWidth = getResources().getDimensionPixelSize(R.dimen.pref_dialog_port_max_width);
                getResources().getValue(R.fraction.pref_overlay_port_height_frac, outValue, false);
                params.height = (int)(outValue.getFloat() * (float)screenSize.y);
                if (maxHeight > 0 && params.height > maxHeight) {
                    params.height = maxHeight;
                }

                getResources().getValue(R.fraction.pref_overlay_port_width_frac, outValue, false);
                params.width = (int)(outValue.getFloat() * (float)screenSize.x);
                if (maxWidth > 0 && params.width > maxWidth) {
                    params.width = maxWidth;
                }
            }
            // The new size is applied only after both dimensions are set.
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same fade pair is applied on resume and on pause, so entering and leaving look
        // alike.
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        setupWindowSize();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // The home button behaves exactly like the back key.
                onBackPressed();
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    // Keeps the title in sync with the top back stack entry and closes the activity when the stack empties
    private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener()
    {

        @Override
        public void onBackStackChanged()
        {
            FragmentManager fm = getSupportFragmentManager();
            if ((fm != null) && fm.getBackStackEntryCount() > 0)
            {
                updateFragmentTitle(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            }
            else
                if ((fm != null) && fm.getBackStackEntryCount() == 0)
                {
                    // An empty stack means the last screen was popped, so the activity closes
                    // instead of showing an empty container.
                    finish();
                }
        }
    };

    public int getProfileId()
    {
        return m_profileId;
    }

    /**
     * Returns a new fragment with its arguments for a known menu id, or null for a negative or
     * unmatched id. Arguments always carry FRAG_TITLE, and some screens also get the profile id
     * and server type.
     */
    private Fragment getFragment(int fragmentID)
    {
        Fragment fragment = null;
        Bundle args = new Bundle();
        int titleID = -1;
        if (fragmentID >= 0)
        {
            switch (fragmentID)
            {
                case R.id.about:
                {
                    fragment = new AboutFragment();
                    titleID = R.string.about;
                    break;
                }

                case R.id.pref:
                {
                    fragment = new TopLevelPreferenceFragment();
                    titleID = R.string.str_preferences;
                    args.putSerializable("typeOfServerIntentKey", mServerType);
                    break;
                }

                case R.id.help:
                {
                    fragment = new HelpPreferenceFragment();
                    titleID = R.string.nav_menu_help;
                    // Help is the only screen here that also gets the profile id and a fixed
                    // FRAG_KEY.
                    args.putInt("accountDBRowIdIntentKey", m_profileId);
                    args.putSerializable("typeOfServerIntentKey", mServerType);
                    args.putString(FRAG_KEY, "HelpSettingsKey");
                    break;
                }

                default:
                {
                }
            }
            // The title stays -1 for unmatched ids, but then no fragment gets these arguments.
            args.putInt(FRAG_TITLE, titleID);
            if (fragment != null)
            {
                fragment.setArguments(args);
            }
        }
        return fragment;
    }

    /**
     * Replaces the visible screen and pushes it, so back restores the previous one; unknown ids do
     * nothing.
     */
    public void switchFragment(int id)
    {
        Fragment fragment = getFragment(id);
        if (fragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.addToBackStack((fragment.getArguments() != null) ? getString(fragment.getArguments().getInt(FRAG_TITLE, -1)) : "");
            ft.commit();
        }
    }

    public void removeFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is queued, so the count read next still includes the entry being popped.
        // Closing on the final pop comes from the back stack listener.
        fm.popBackStack();
        if (fm.getBackStackEntryCount() == 0)
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupWindowSize();
    }

    private void updateFragmentTitle(String title)
    {
        // A null name leaves the current header text unchanged.
        if ((mTitleView != null) && (title != null))
        {
            mTitleView.setText(title);
        }
    }

    @Override
    public ServerType getServerType()
    {
        return null;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
    {
        // The preference's key becomes FRAG_KEY unless its extras already set one.
        Bundle args = pref.getExtras();
        if (!args.containsKey(FRAG_KEY))
        {
            args.putString(FRAG_KEY, pref.getKey());
        }

        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        args = pref.getExtras();
        args.putInt("accountDBRowIdIntentKey", m_profileId);
        args.putSerializable("typeOfServerIntentKey", mServerType);
        // A preference without a title pushes an empty name, which blanks the header.
        addFragment(fragment, (pref.getTitle() != null) ? pref.getTitle().toString() : "");
        // Returning true tells the preference library that navigation was handled here.
        return true;
    }

    /**
     * Replaces the current screen and records the given title as the entry name, which the
     * listener then shows.
     */
    public void addFragment(Fragment fragment, String title)
    {

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction trans = fm.beginTransaction();

        trans.replace(R.id.fragment_container, fragment);
        trans.addToBackStack(title);
        trans.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        m_logger.i("onActivityResult() : " + requestCode + ", " + resultCode);

        // Reset results are handled only when the Samsung API is present and the SDK is above
        // O_MR1, that is, API 28 or newer.
        if (requestCode == DeviceInfoFragment.RESET_CODE && Check.haveSamsungAPI(this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
        {
            EnterpriseDeviceManager.getInstance(this);
            new ComponentName(this, AdminFunction.class);
            if (resultCode == Activity.RESULT_OK)
            {
                m_logger.i("Successfully update reset password token.");
                this.updateUserDefinedProperty3(this, true);
            }
            else
            {
                // Any result other than RESULT_OK deletes the stored token and clears the flag.
                m_logger.w("user did not enter his right credentials & canceled the operation.");
                GenericSecretVault.deleteItem(this, "resetDevicePasswordToken");
                this.updateUserDefinedProperty3(this, false);
            }
        }

        // The superclass sees every result, including reset results, so other request codes still
        // reach it.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private void updateUserDefinedProperty3(Context context, boolean isTokenCreated)
    {
        // The flag is stored as a single byte: 1 when a token was created, 0 otherwise.
        GenericSecretVault.setValue(context, "isPasswordTokenCreated", new byte[] { (byte) (isTokenCreated ? 1 : 0) });
    }

    /**
     * Callback carrying a result string, the params string and a reauth flag.
     */
    public interface AsyncTaskResult
    {

        void onCompletion(String result, String params, Boolean reauth);
    }
}
