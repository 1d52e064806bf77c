/*
 * Follows one application's download and install and mirrors it onto the app grid cell whose view
 * holder matches the app's package. The cell's progress bar, mask and "more" button are cached in
 * fields. Each progress callback first looks up the grid fragment again through the current
 * activity. Until a matching cell has been found, progress values only retry that lookup; after
 * that, changed values are drawn on the bar. Most view changes are posted to the main looper. The
 * adapter can swap or clear the cached views through updateUIReference and removeUIReference as
 * cells are recycled.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.R;

public class AppDownloadProgressHandler implements IAppInstallProgressCallback {

    private static final Logger logger = Logger.getLogger(AppDownloadProgressHandler.class.getSimpleName());

    private Application mApplication;

    /**
     * These lifecycle states are instance fields, not static constants; they are stored only
     * through setDownloadState and read through getDownloadState.
     */
    public final int DOWNLOAD_NOT_STARTED = 0;
    public final int DOWNLOAD_STARTED = 1;
    public final int DOWNLOAD_IN_PROGRESS = 2;
    public final int DOWNLOAD_COMPLETED = 3; // Means download just completed and install has not started
    public final int INSTALL_COMPLETED = 4; // Means both download and install are complete

    /**
     * Delay between attempts to find the grid fragment while the app is installing but no fragment
     * is available.
     */
    private final int APP_DOWNLOAD_RETRY_DURATION_MS = 200;

    /**
     * Becomes true only once a grid cell for this package has been bound; until then updateUI
     * draws nothing and only retries the binding.
     */
    boolean mIsUIReadyToReceiveProgress = false;
    /**
     * Starts at -1 so that a first value of 0 already counts as a change.
     */
    int mPreviousValue = -1;
    WebstoreAndAppsGridFragment mFragment = null;

    private int mDownloadState = DOWNLOAD_NOT_STARTED;
    private ProgressBar mDownloadingProgressBar = null;
    private View mDownloadingMask = null;
    private CustomTextView mMoreText = null;
    private int mResolvedTextColor = Color.WHITE;


    /**
     * Tries to bind the cell at once; if that fails, the first progress update retries it.
     */
    public AppDownloadProgressHandler(Application app) {
        mApplication = app;
        getAppsGridFragment();
        if (mFragment != null && mFragment instanceof WebstoreAndAppsGridFragment) {
            mIsUIReadyToReceiveProgress = waitForDownloadToStart();
        }
    }

    public int getmPreviousValue() {
        return mPreviousValue;
    }

    public void setResolvedTextColor(int color) {
        mResolvedTextColor = color;
    }

    /**
     * Replaces mFragment only when the current activity is an AllInOneActivity; otherwise the
     * previous fragment reference is kept rather than cleared.
     */
    private void getAppsGridFragment() {
        Activity currentActivity = ActivitiesManager.getInstance().getCurrentActivity();
        if (currentActivity != null && currentActivity instanceof AllInOneActivity) {
            mFragment = ((AllInOneActivity) currentActivity).getMyAppsFragment();
        }
    }

    @Override
    public void onUpdateDataProgessValue(Integer progress) {
        // The state becomes DOWNLOAD_COMPLETED even when no fragment is found below, so the state
        // does not depend on the grid being shown.
        if (progress == 100) {
            mDownloadState = DOWNLOAD_COMPLETED;
        }
        getAppsGridFragment();
        if (mFragment != null && mFragment instanceof WebstoreAndAppsGridFragment) {
            updateUI(progress);
        }
    }

    /**
     * Example trace: 0 arrives while unbound, so binding is attempted and nothing is drawn; a
     * second 0 equals mPreviousValue and is skipped; 45 is drawn; 100 is not drawn but clears the
     * ready flag, so a later value triggers a fresh binding. mPreviousValue is stored on every
     * path.
     */
    private void updateUI(Integer progress) {
        if (!mIsUIReadyToReceiveProgress) {
            mIsUIReadyToReceiveProgress = waitForDownloadToStart();
        } else if (mPreviousValue != progress) {
            if (progress == 100) {
                mIsUIReadyToReceiveProgress = false;
            } else {
                setDownloadState(DOWNLOAD_STARTED);
                updateProgress(progress);// Update the progress bar value
            }
        }
        mPreviousValue = progress;
    }

    /**
     * Does anything only while the app is flagged as installing, and returns true only when a
     * matching cell was found and its views cached.
     */
    public boolean waitForDownloadToStart() {
        if (mApplication != null && mApplication.m_isInstalling) {
            // The retry re-resolves the fragment and calls this method again every 200 ms until a
            // fragment appears or installing ends. Its result is discarded, so a retry caches
            // views but leaves mIsUIReadyToReceiveProgress unchanged.
            if (mFragment == null) {
                // Retry once the fragment may be available
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAppsGridFragment();
                        waitForDownloadToStart();
                    }
                }, APP_DOWNLOAD_RETRY_DURATION_MS);
                return false;
            }
            if (mFragment.getmAppsGridView() != null) {
                // Only the child views currently attached to the grid are searched, so an app
                // scrolled out of view is not bound here.
                for (int index = 0; index < mFragment.getmAppsGridView().getChildCount(); index++) {
                    ViewGroup itemView =
                            (ViewGroup) mFragment.getmAppsGridView().getChildAt(index);
                    // Each child is cast to a ViewGroup whose tag is expected to be the adapter's
                    // ViewHolder; children with no holder or no package name are skipped.
                    AppsGridAdapter.ViewHolder viewHolder =
                            (AppsGridAdapter.ViewHolder) itemView.getTag();
                    // Package names are compared without regard to case.
                    if (viewHolder != null && viewHolder.packageName != null
                            && viewHolder.packageName.equalsIgnoreCase(mApplication.m_mamPackage)) {
                        mDownloadingMask = viewHolder.downloadMask;
                        mDownloadingProgressBar = viewHolder.progressBar;
                        mMoreText = viewHolder.moreButton;
                        doUIchangesOnStartDownload();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Puts the cell into its downloading look: bar hidden and reset to 0, mask shown, "more"
     * button grayed and not clickable.
     */
    private void doUIchangesOnStartDownload() {
        if (mFragment == null || mFragment.getActivity() == null) {
            getAppsGridFragment();
        }
        if (mFragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadingProgressBar != null) {
                        mDownloadingProgressBar.setVisibility(View.INVISIBLE);
                        mDownloadingProgressBar.setProgress(0);
                        mDownloadingProgressBar.setIndeterminate(false);
                    }
                    if (mDownloadingMask != null) {
                        mDownloadingMask.setVisibility(View.VISIBLE);
                    }
                    setMoreButtonTextColor(mMoreText, false);
                    if (mMoreText != null) {
                        mMoreText.setClickable(false);
                    }
                }
            });
        }
    }

    /**
     * The cached bar is read when the posted task runs, so a bar cleared by removeUIReference in
     * the meantime is left alone.
     */
    public void updateProgress(final int progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadingProgressBar != null) {
                    mDownloadingProgressBar.setVisibility(View.VISIBLE);
                    mDownloadingProgressBar.setIndeterminate(false);
                    mDownloadingProgressBar.setProgress(progress);
                }
            }
        });
    }

    /**
     * Resets the bar to a full, hidden state, sets DOWNLOAD_COMPLETED and refreshes the adapter on
     * the main thread.
     */
    public void stopDownload() {
        if (mFragment == null || mFragment.getActivity() == null) {
            getAppsGridFragment();
        }
        if (mFragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadingProgressBar != null) {
                        mDownloadingProgressBar.setIndeterminate(false);
                        mDownloadingProgressBar.setProgress(100);
                        mDownloadingProgressBar.setVisibility(View.INVISIBLE);
                    }
                    setDownloadState(DOWNLOAD_COMPLETED);
                    if (mFragment.getmAdapter() != null) {
                        mFragment.getmAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        // If the download got completed, even if the install fails, mark the
        // package as installed.
        mApplication.m_isInstalled = true;
    }

    @Override
    public void onDownloadCompleted(boolean downloadSuccess) {
    }

    /**
     * A failed install of a required app puts it back to installing and rebinds the cell. Any
     * other outcome clears the installing flag. Only success marks the app installed and
     * unregisters its callback, so a failed optional app ends neither installing nor installed.
     * Both branches persist the change through update().
     */
    @Override
    public void onInstallCompleted(final boolean installSuccess) {
        if (mFragment == null || mFragment.getActivity() == null) {
            getAppsGridFragment();
        }
        if (mFragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mApplication != null) {
                        if (!installSuccess && mApplication.isRequired()) {
                            // Set the state so that screen will not show as installed
                            // till entire process is complete
                            setDownloadState(AppDownloadProgressHandler.this.DOWNLOAD_NOT_STARTED);
                            mApplication.m_isInstalling = true;
                            mApplication.update();
                            // Just refresh the UI
                            waitForDownloadToStart();
                        } else {
                            // Reset the progress flag; mark as installed only on success
                            mApplication.m_isInstalling = false;
                            if (installSuccess) {
                                mApplication.m_isInstalled = true;
                                // Remove the callback when install is completed to avoid any leaks
                                AppDownloadTracker.unregisterAppDownloadCallback(mApplication.getMAMPkgName());
                            }
                            mApplication.update();
                        }
                    }
                    if (mFragment.getmAdapter() != null) {
                        mFragment.getmAdapter().notifyDataSetChanged();
                    }
                    // This task already runs on the main looper, so runOnUiThread runs the reload
                    // right away instead of queueing it.
                    if (mFragment.getActivity() != null) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reload the grid content
                                mFragment.reloadGridContent();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Clears every cached reference and the last value before rebinding. The ready flag stays
     * false whatever the lookup returns, so the next progress update binds again.
     */
    public void refreshUI() {
        // Reset the fragment and UI references, then look them up again
        mFragment = null;
        getAppsGridFragment();
        mIsUIReadyToReceiveProgress = false;
        mPreviousValue = -1;
        mDownloadingProgressBar = null;
        mDownloadingMask = null;
        mMoreText = null;
        waitForDownloadToStart();
    }

    @Override
    public void onDownloadStarting(Application app) {
    }

    @Override
    public void onMdmAppInstall(Application app) {
    }

    /**
     * Touches views directly without posting, so callers must be on the main thread. Takes the
     * holder from the given view, replaces the cached references and restores the finished look:
     * mask hidden, button enabled and recolored, bar full and hidden.
     */
    public void onInstallFinished(View view) {
        setDownloadState(INSTALL_COMPLETED);
        if (mApplication != null) {
            mApplication.m_isInstalling = false;
        }
        if (view != null && view.getTag() != null) {
            AppsGridAdapter.ViewHolder vHolder = (AppsGridAdapter.ViewHolder) view.getTag();
            mDownloadingMask = vHolder.downloadMask;
            mDownloadingProgressBar = vHolder.progressBar;
            mMoreText = vHolder.moreButton;
            if (mDownloadingMask != null) {
                mDownloadingMask.setVisibility(View.INVISIBLE);
            }
            setMoreButtonTextColor(mMoreText, true);
            if (mMoreText != null) {
                mMoreText.setClickable(true);
            }
            if (mDownloadingProgressBar != null) {
                mDownloadingProgressBar.setIndeterminate(false);
                mDownloadingProgressBar.setProgress(100);
                mDownloadingProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * An enabled button gets the activity's branding color, or teal50 when setBrandingTextColor
     * reports false; a disabled one gets gray40. Nothing changes while the fragment is detached
     * from its activity.
     */
    void setMoreButtonTextColor(CustomTextView moreText, boolean isEnabled) {
        if (moreText != null && mFragment != null && mFragment.getActivity() != null
                && mFragment.getActivity() instanceof AllInOneActivity) {
            if (isEnabled) {
                if (!((AllInOneActivity) mFragment.getActivity()).setBrandingTextColor(moreText)) {
                    moreText.setTextColor(mFragment.getActivity().getResources().getColor(R.color.teal50));
                }
            } else {
                moreText.setTextColor(mFragment.getActivity().getResources().getColor(R.color.gray40));
            }
        }
    }

    /**
     * Lets the adapter point this handler at the cell that now shows the app, so later progress
     * lands on the right views.
     */
    public void updateUIReference(AppsGridAdapter.ViewHolder viewHolder) {
        // Update component references so that future progress updates go through.
        if (viewHolder != null) {
            mDownloadingMask = viewHolder.downloadMask;
            mDownloadingProgressBar = viewHolder.progressBar;
            mMoreText = viewHolder.moreButton;
        }
    }

    /**
     * Clears only the references that are the very same objects as the holder's, so recycling an
     * unrelated cell keeps the current binding.
     */
    public void removeUIReference(AppsGridAdapter.ViewHolder viewHolder) {
        if(viewHolder == null) {
            return;
        }
        if(viewHolder.downloadMask != null && mDownloadingMask != null && viewHolder.downloadMask == mDownloadingMask) {
            mDownloadingMask = null;
        }
        if(viewHolder.progressBar != null && mDownloadingProgressBar != null && viewHolder.progressBar == mDownloadingProgressBar) {
            mDownloadingProgressBar = null;
        }
        if(viewHolder.moreButton != null && mMoreText != null && viewHolder.moreButton == mMoreText) {
            mMoreText = null;
        }
    }

    public Application getApp() {
        return mApplication;
    }

    public int getDownloadState() {
        return mDownloadState;
    }

    /**
     * No range check: any int is stored as given.
     */
    public void setDownloadState(int downloadState) {
        mDownloadState = downloadState;
    }
}
