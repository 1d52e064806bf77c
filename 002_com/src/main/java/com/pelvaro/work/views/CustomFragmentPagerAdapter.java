/*
 * Serves a fixed set of pager pages from a five-slot fragment array, of which getCount exposes the
 * first four and the fifth always stays null. The constructor fills the slots, and initialize
 * refills slots 0 and 3 whenever m_initialized is false. That flag starts false and is cleared
 * again by notifyDataSetChanged. getItemPosition reports every page as gone, so after a data
 * change the pager asks getItem again and receives the newly created fragments.
 */
package com.pelvaro.work.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvaro.work.fragments.SupportFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragmentHoneyComb;
import com.pelvaro.work.log.Logger;

/**
 * FragmentStatePagerAdapter class that serves the support and app grid fragments.
 * 
 */
public class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {
    public static final int INFINITE_SCROLLING_PAGE_START = 0;
    private static final Logger m_logger = Logger.getLogger(CustomFragmentPagerAdapter.class);
    /**
     * This four-slot array is replaced by the constructor's five-slot array before any other
     * member reads it.
     */
    private Fragment[] m_fragments = new Fragment[4];
    private boolean m_initialized = false;
    private Context m_Context = null;
    public static final int SUPPORT_FRAGMENT = 2;
    public static final int WEBSTORE_LAUCH_AND_APPGRID_FRAGMENT = 1;
    public static final int DOCUMENTS_FRAGMENT = 3;

    public CustomFragmentPagerAdapter(Context ctx, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.m_Context = ctx.getApplicationContext();
        // The last slot stays empty and is not counted as a page
        m_fragments = new Fragment[5];
        m_fragments[0] = new SupportFragment();
        // Slots 1 and 3 hold the grid fragment, and slots 0 and 2 hold support fragments.
        m_fragments[1] = getWebstoreAndAppsGridFragment();
        m_fragments[2] = new SupportFragment();
        m_fragments[3] = getWebstoreAndAppsGridFragment();
        m_fragments[4] = null;
    }

    /**
     * Chooses the HoneyComb grid variant when the running SDK is at least HONEYCOMB, and the plain
     * grid fragment otherwise.
     */
    private Fragment getWebstoreAndAppsGridFragment() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new WebstoreAndAppsGridFragmentHoneyComb()
                : new WebstoreAndAppsGridFragment();
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // Clearing the flag makes the next getItem rebuild slots 0 and 3.
            m_initialized = false;
            super.notifyDataSetChanged();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With the five-slot array, count is 4, so this nulls slot 4 and replaces slots 3 and 0. The
     * first getItem after construction also does this, because the flag starts false.
     */
    private void initialize() {
        if(!m_initialized) {
            int count = this.getCount();
            m_fragments[count] = null;
            m_fragments[count-1] = getWebstoreAndAppsGridFragment();
            m_fragments[0] = new SupportFragment();
            m_initialized = true;
        }
    }

    @Override
    public int getItemPosition (final Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        initialize();
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return m_fragments.length-1;
    }

    public Fragment getFragment(int position)
    {
        Fragment fragment = null;

        // Positions at or past the array length give null, and position 4 also gives null because
        // that slot is kept empty.
        if (position < m_fragments.length) {
            fragment = m_fragments[position];
        }

        return fragment;
    }
}
