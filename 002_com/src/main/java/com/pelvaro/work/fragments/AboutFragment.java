/*
 * Shows an About screen with three external links, the app version and an optional cancel button.
 * onAttach keeps the host activity as a FragmentToActivityCallback, which onActivityCreated uses
 * to build the version text and to remove the fragment on cancel. The link views share one click
 * listener. It maps the view id to a URL and opens it in a browser, or shows a toast when no app
 * can handle it. On Android 8.0 phones in landscape the links' bottom margins switch to a
 * landscape value, both when the view is created and again on every configuration change.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.activities.FragmentToActivityCallback;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.DeviceUtils;
import com.tellelin.R;
import com.tellelin.Util;

public class AboutFragment extends PreferenceFragmentUICallback
{
    private final static Logger m_logger = Logger.getLogger(AboutFragment.class);
    private static final String CITRIX_URL = "https://www.company.example";
    private static final String THIRD_PARTY_NOTICE_URL = "https://www.company.example/buy/licensing/open-source.html";
    /**
     * Set in onAttach and null before that; the cancel listener and onActivityCreated check it.
     */
    private FragmentToActivityCallback    m_hostActivity;

    public AboutFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.about_internal, container, false);

        //Set click listener on links
        TextView  citrixLinkTextView = (TextView)rootView.findViewById(R.id.citrixLink);
        // mOnClickListener is assigned by an instance field initializer, so it already has a value
        // when onCreateView runs, even though it is declared further down.
        citrixLinkTextView.setOnClickListener(mOnClickListener);

        TextView copyRightLinkTextView = (TextView)rootView.findViewById(R.id.copyRightLink);
        copyRightLinkTextView.setOnClickListener(mOnClickListener);
        TextView privacyPolicyLinkTextView = (TextView)rootView.findViewById(R.id.privacyPolicyLink);
        privacyPolicyLinkTextView.setOnClickListener(mOnClickListener);

        RelativeLayout.LayoutParams copyRightLayoutParams = (RelativeLayout.LayoutParams)copyRightLinkTextView.getLayoutParams();
        RelativeLayout.LayoutParams privacyPolicyLayoutParams = (RelativeLayout.LayoutParams)privacyPolicyLinkTextView.getLayoutParams();

        //Adjust link margins on Android 8 phones in landscape
        if(!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Applies only when the device is a phone, SDK_INT is exactly 26 (so 27 is excluded)
            // and the orientation is landscape; otherwise the margins from the layout file stay.
            // getDimension returns pixels as a float, and the cast drops the fraction.
            copyRightLayoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_copy_rights_link_marginBottomApi26Landscape);
            privacyPolicyLayoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_copy_rights_link_marginBottomApi26Landscape);
        }


        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement
        // FragmentToActivityCallback.
        m_hostActivity = (FragmentToActivityCallback) activity;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button cancelButton = (Button) getView().findViewById(R.id.cancelButton);
        // The layout may have no cancel button, hence the null check.
        if(cancelButton != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_hostActivity != null)
                    {
                        m_hostActivity.removeFragment();
                    }
                }
            });
        }


        if(m_hostActivity != null)
        {
            TextView version = (TextView) getView().findViewById((R.id.version));
            String appVersion = Util.getAppVersion((Context) m_hostActivity);
            String revisionNumber = Util.getAppRevision((Context) m_hostActivity);
            // The version and revision are joined with a dot before being formatted into
            // versionInfo; for example, "5.1" and "20" give "5.1.20".
            version.setText(getResources().getString(R.string.versionInfo, appVersion + "." + revisionNumber));
        }


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Any of these views may be missing from the layout, so each is checked for null before
        // its margin is changed.
        View copyRightsLinkTextView = getView().findViewById(R.id.copyRightLink);
        View allRightsReservedTextView = getView().findViewById(R.id.allRightsReserved);
        View citrixLinkTextView = getView().findViewById(R.id.citrixLink);
        View privacyPolicyLinkTextView = getView().findViewById(R.id.privacyPolicyLink);

        if(privacyPolicyLinkTextView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)privacyPolicyLinkTextView.getLayoutParams();

            //Adjust link margins on Android 8 phones in landscape
            if(!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Unlike onCreateView, both branches set a value here. Turning an Android 8.0
                // phone back to portrait therefore restores the normal margin instead of keeping
                // the landscape one.
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.about_copy_rights_link_marginBottomApi26Landscape);
            }
            else
            {
                layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_copy_rights_link_marginBottom);
            }
        }

        if(copyRightsLinkTextView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)copyRightsLinkTextView.getLayoutParams();

            //Adjust link margins on Android 8 phones in landscape
            if(!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.about_copy_rights_link_marginBottomApi26Landscape);
            }
            else
            {
                layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_copy_rights_link_marginBottom);
            }
        }

        if(allRightsReservedTextView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)allRightsReservedTextView.getLayoutParams();
            // These two views get the same margin in every orientation.
            layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_all_rights_reserved_marginBottom);
        }

        if(citrixLinkTextView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)citrixLinkTextView.getLayoutParams();
            layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.about_citrix_link_marginBottom);
        }

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ids other than the three links leave url null, and the click does nothing.
            String url = null;
            if(v.getId() == R.id.citrixLink)
            {
                url = CITRIX_URL;
            }
            else if(v.getId() == R.id.copyRightLink)
            {
                url = THIRD_PARTY_NOTICE_URL;
            }
            else if(v.getId() == R.id.privacyPolicyLink)
            {
                // The privacy policy address comes from a string resource, so unlike the two
                // constant URLs it can vary with the resource configuration.
                url = getString(R.string.privacyPolicyUrl);
            }

            if(url != null)
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returns null when no installed app handles the VIEW intent.
                // startActivity would then throw ActivityNotFoundException, so a toast is shown
                // and the URL is logged instead.
                if (webIntent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(webIntent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.nobrowseravailable), Toast.LENGTH_LONG).show();
                    m_logger.e("Failed to launch about page link " + url);
                }
            }
        }
    };
}
