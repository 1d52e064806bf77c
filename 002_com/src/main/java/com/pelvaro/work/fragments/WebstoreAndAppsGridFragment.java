/*
 * Shows a profile's apps from the local "Applications" table, as a grid on tablets or as a list
 * otherwise. Once the activity exists, the fragment reads its arguments and builds the adapter and
 * context-menu handler. Each load runs the query on a pool thread, then hands the cursor to the UI
 * thread. There the cursor is swapped into the adapter, the empty view is toggled and sign-in is
 * launched if the cached logon status is false. Resume, context item selection and
 * reloadGridContent all repeat the load, while test mode skips it; download handlers in the static
 * AppDownloadTracker.map are recoloured on create and stopped or restarted on resume.
 */
package com.pelvaro.work.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.UI.AppsGridHandler;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.CustomGridView;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.monitor.Monitor;

import java.util.concurrent.Executor;

/**
 * This is a class for Favorites which shows up folks apps from apps download page in the form of grid
 */
public class WebstoreAndAppsGridFragment extends ActionBarFragmentUICallback {
   private static final Logger m_logger = Logger.getLogger(WebstoreAndAppsGridFragment.class);

   protected AppsGridHandler m_gridHandler;
   protected AbsListView m_appsGridView;
   /**
    * Stays -1 until onActivityCreated reads the argument; it becomes the first query argument and
    * is passed to AppsGridHandler.
    */
   private int m_profileRowId = -1;
   private AppsGridAdapter m_adapter;
   private AndroidDatabaseHelper m_helper;
   /**
    * When true, initializeGridAdapter and onResume skip loadAppsData, and reloadGridContent
    * returns false without doing anything.
    */
   boolean mIsTestMode = false;
   public static final String PARAM_TESTING_MODE = "testingMode";
   /**
    * Only "accountDBRowIdIntentKey" and PARAM_TESTING_MODE are read back in this class, in
    * onActivityCreated; the title id and server type are stored but not read here.
    */
   public static WebstoreAndAppsGridFragment newInstance(int accountDBRowId, ServerType type){
      WebstoreAndAppsGridFragment fragmentObj = new WebstoreAndAppsGridFragment();

      Bundle bundle = new Bundle();
      bundle.putInt("fragment_title_id", R.string.nav_menu_favorites);
      bundle.putInt("accountDBRowIdIntentKey", accountDBRowId);
      bundle.putSerializable("server_type", type);
      fragmentObj.setArguments(bundle);

      return fragmentObj;
   }

   /**
    * Works because getArguments returns the bundle set by the other factory, so the flag added
    * afterwards is seen in onActivityCreated.
    */
   public static WebstoreAndAppsGridFragment newInstance(int accountDBRowId, ServerType serverType, boolean isTestMode) {
      final WebstoreAndAppsGridFragment appsGridFragment = newInstance(accountDBRowId, serverType);
      appsGridFragment.getArguments().putBoolean(PARAM_TESTING_MODE, isTestMode);
      return appsGridFragment;
   }

   @Override
   public void onConfigurationChanged(Configuration newconfig) {
      super.onConfigurationChanged(newconfig);
      // Screen width changes on rotation, so the column count and column width are recomputed.
      adjustGridViewWidth();
   }

   public AppsGridAdapter getmAdapter() {
      return m_adapter;
   }

   public AbsListView getmAppsGridView() {
      return m_appsGridView;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_favorites,
            null);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Kept in a field only so onDestroy can close it; the query uses its own getHelper call.
      m_helper = AndroidDatabaseHelper.getHelper(getActivity().getApplicationContext());

      Bundle bundle = getArguments();
      // Without arguments no adapter or view is set up, so m_gridHandler stays null and the
      // context-menu methods fall back to their default paths.
      if(bundle != null) {
         m_profileRowId = bundle.getInt
               ("accountDBRowIdIntentKey", -1);
         mIsTestMode = bundle.getBoolean(PARAM_TESTING_MODE, false);

         // Must run after onCreateView because initializeGridAdapter looks up the list views
         // through getView().
         initializeGridAdapter();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      m_logger.d("onCreate");
      // after rotate refresh resolved app color text
      for ( AppDownloadProgressHandler handler : AppDownloadTracker.map.values()) {
         handler.setResolvedTextColor(getActivity().getResources().getColor(R.color.gray20));
         handler.refreshUI();
      }
      // The same colour that was just applied to each existing handler is also stored in the
      // static field on AppDownloadTracker.
      AppDownloadTracker.resolvedColor = getActivity().getResources().getColor(R.color.gray20);
      super.onCreate(savedInstanceState);
   }

   /*
   *  Intialize Apps grid Adapter
   * */
   protected void initializeGridAdapter() {

      // Starts with a null cursor; rows arrive later when updateUi calls changeCursor.
      m_adapter =  new AppsGridAdapter(getActivity(),R.layout.appsgridviewitem, null,
            AppsGridAdapter.requiredColumns,
            AppsGridAdapter.visibleFields, 0);

      // Both views are looked up in fragment_favorites; only the CustomGridView branch is later
      // resized by adjustGridViewWidth.
      if (DeviceUtils.isTablet()) {
         m_appsGridView = (CustomGridView) getView().findViewById(
               R.id.fragment_favorites_gridview);
      } else {
         m_appsGridView = (ListView) getView().findViewById(
               R.id.fragment_favorites_listview);
      }
      m_appsGridView.setAdapter(m_adapter);

      // A long press reaches onCreateContextMenu below, which delegates to m_gridHandler.
      registerForContextMenu(m_appsGridView);

      // Create the grid helper class and apply to grid
      m_gridHandler = new AppsGridHandler(m_appsGridView, getActivity(),
            m_profileRowId);

      // Refresh grid content to populate data
      if (!mIsTestMode) {
         loadAppsData();
      }
   }

   private void loadAppsData() {
      final Executor executor = getThreadPoolExecutor();
      executor.execute((Runnable) () -> {
         // Values bind in placeholder order. A row matches when it has this profile id and does
         // not have the app's own package. It must also be installed, installing, or not installed
         // with a REQUIRED keyword, a downloaded icon and the MAM flag. Rows whose keywords match
         // DONOTSHOWONSHMYAPPS are dropped.
         final String[] selectionArgs = {
               String.valueOf(m_profileRowId), Util.getPackageName(Monitor.getAppContext()), "1",
               "1", "%REQUIRED%",
               String.valueOf(0), String.valueOf(1), String.valueOf(1), "%DONOTSHOWONSHMYAPPS%"
         };
         final Cursor cursor = AndroidDatabaseHelper.getHelper(getContext ()).getDatabase().query("Applications", AppsGridAdapter.requiredColumns, "profileId = ? AND "
                     + "(mamPackage != ? OR mamPackage IS NULL) AND "
                     + "(isInstalled = ? OR isInstalling = ? OR (dsKeywords LIKE ? AND isInstalled = ? AND isIconDownloaded = ? AND isMAMApp =?)) AND "
                     + "dsKeywords NOT LIKE ?", selectionArgs, null, null,null);
         // If the fragment was detached while the query ran, nothing will take the cursor, so it
         // is closed here; otherwise it passes to the adapter in updateUi.
         if (getActivity() != null) {
               getActivity ().runOnUiThread((Runnable) () -> updateUi(cursor));
         } else {
            cursor.close();
         }
      });
   }

   /**
    * Uses the shared AsyncTask pool, so overlapping loads from onResume, reloadGridContent and
    * context items can finish in any order; whichever result reaches updateUi last is what the
    * adapter shows.
    */
   private Executor getThreadPoolExecutor() {
      return AsyncTask.THREAD_POOL_EXECUTOR;
   }

   private void updateUi(Cursor cursor) {
      // The empty MatrixCursor has the same columns and adds no rows, so the merged count equals
      // the query's count.
      MatrixCursor matrixCursor = new MatrixCursor(AppsGridAdapter.requiredColumns);

      MergeCursor mergeCursor = new MergeCursor(new Cursor[] {matrixCursor, cursor});
      m_adapter.changeCursor(mergeCursor);
      adjustGridViewWidth();
      m_adapter.notifyDataSetChanged();

      /* check if cursor empty show empty screen */
      showEmptyFavoritesIfNeeded(mergeCursor.getCount() == 0);

      // check if user already authenticated or not. If not, launch the sign in screen
      boolean isLoggedIn = AuthManagerUtility.getCachedLogonStatus
            (AuthManagerSingleton.getActiveStoreId());

      m_logger.d("user is authenticated = " + isLoggedIn);

      // This check runs after every completed load, so each reload while logged out starts the
      // sign-in activity again.
      if (!isLoggedIn) {
         // Assumes the host is an AllInOneActivity; any other host fails at this cast.
         SignInActivityParams params = new SignInActivityParams(((AllInOneActivity) mActivity).getProfileId(), true, SignInActivity.SignInMode.NOT_DEFINED);
         startActivity(SignInActivity.getLaunchIntent(mActivity, params));
      }

   }

   /**
    * displays empty view (and associated string) if [isEmpty] is true, or hides the view otherwise.
    * Also opens tiffany store when the "tap here" text is clicked
    */
   private void showEmptyFavoritesIfNeeded(boolean isEmpty){
      // updateUi can run after the fragment is detached, when getView() may be null.
      if (isAdded()) {
         View contentView = getView();
         // Null until the stub is first inflated; inflation replaces the stub with the view
         // carrying this id, so later calls find it directly.
         View emptyViewInflated = contentView.findViewById(R.id.fragment_favorites_empty_inflated);
         if (isEmpty){
            // hide the grid and show the empty view
            m_appsGridView.setVisibility(View.GONE);
            // Title and subtitle are configured only on this first inflation.
            if (emptyViewInflated == null) {
               // inflate empty view
               ViewStub emptyViewstub = (ViewStub) contentView.findViewById(R.id.fragment_favorites_empty_stub);
               emptyViewInflated = emptyViewstub.inflate();

               // set up the title text
               TextView emptyViewTitleText = (TextView)emptyViewInflated.findViewById(R.id.fragment_favorites_empty_title);
               // Shared devices get a subtitle, a grey title and different text with no click
               // action; on other devices the title opens the store through the click listener.
               if (SharedDevice.isXMESharedDevice(getActivity())) {
                  TextView emptyViewSubTitleText = (TextView)emptyViewInflated.findViewById(R.id.fragment_favorites_subtitle);
                  emptyViewSubTitleText.setVisibility(View.VISIBLE);
                  emptyViewSubTitleText.setText(R.string.favoritesEmptySubTitleSharedDevice);
                  emptyViewTitleText.setTextColor(getResources().getColor(R.color.gray40));
                  emptyViewTitleText.setText(R.string.favoritesEmptyTitleSharedDevice);
               } else {
                  emptyViewTitleText.setOnClickListener(mEmptyViewTextOnClickListener);
               }
            }

         }
         else{
            m_appsGridView.setVisibility(View.VISIBLE);
            if (emptyViewInflated != null) {
               emptyViewInflated.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Click handler to successfully handle text click at the top of the grid fragment when empty
    */
   View.OnClickListener mEmptyViewTextOnClickListener = view -> {
      // Does nothing unless the host is an AllInOneActivity.
      FragmentActivity activity = getActivity();
      if (activity instanceof AllInOneActivity) {
         AllInOneActivity allInOneActivity = (AllInOneActivity) activity;
         allInOneActivity.setTiffanyStoreFragment();
      }
   };

   // -------------------- Handle context menu items ------------------
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
                                   ContextMenu.ContextMenuInfo menuInfo) {
      // m_gridHandler is null until initializeGridAdapter has run.
      if (m_gridHandler != null) {
         m_gridHandler.onCreateContextMenu(getActivity()
               .getMenuInflater(), menu, v, menuInfo);
      } else {
         super.onCreateContextMenu(menu, v, menuInfo);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      if (m_gridHandler != null) {
         boolean ret = m_gridHandler.onContextItemSelected(item);
         // Reloads after every handled item, whatever its result, because the chosen action may
         // change which rows match the query.
         loadAppsData();
         m_logger.d("onContextItemSelected: RELOAD_DATA");
         return ret;
      } else {
         return false;
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      adjustGridViewWidth();
      // Load the data in order to update the grid
      if (!mIsTestMode) {
         loadAppsData();
         m_logger.d("onResume: RELOAD_DATA");
      }
      tryAppsFromStore();
   }

   public boolean reloadGridContent() {
      // Returns false when detached or in test mode, so the caller knows no reload happened.
      if (isAdded() && !mIsTestMode) {
         adjustGridViewWidth();
         loadAppsData();
         m_logger.d("reloadGridContent: RELOAD_DATA");
         tryAppsFromStore();
         return true;
      }
      return false;
   }

   private void tryAppsFromStore() {
      for (AppDownloadProgressHandler handler : AppDownloadTracker.map.values()) {

         // Handlers in state 0 are told to wait for the download to start, handlers in state 2 or
         // 3 are stopped, and any other state is left alone.
         if (handler.getDownloadState() == 0)
            handler.waitForDownloadToStart();
         else if (handler.getDownloadState() == 2)
            handler.stopDownload();
         else if (handler.getDownloadState() == 3)
            handler.stopDownload();
      }
   }

   @Override
   public void onDestroy() {
      // Passing null detaches the current cursor before the fragment goes away.
      if (m_adapter != null) {
         m_adapter.changeCursor(null);
      }
      if (m_helper != null) {
         m_helper.close();
         m_helper = null;
      }

      super.onDestroy();
   }

   /**
    *  Adjust the width of the Grid view so there is no partial grid tile items on right
    */
   public void adjustGridViewWidth() {
      // Only the tablet grid is resized, and only while attached, since getResources and
      // getActivity need a host.
      if (m_appsGridView instanceof CustomGridView && isAdded()) {
         // calculate margin in pixels
         int marginInPixels = (int)getResources().getDimension(R.dimen.favoritesGridLeftMargin);
         int itemWidth = (int)getResources().getDimension(R.dimen.favoritesGridWidth);

         // get the width of screen
         WindowManager wm = getActivity().getWindowManager();
         Display d = wm.getDefaultDisplay();
         Point point = new Point();
         d.getSize(point);
         int width = point.x;
         // Example: a width of 1080 with itemWidth 200 and a margin of 10 gives 1080/220 = 4
         // columns. A screen narrower than one item plus two margins gives 0 columns, and the
         // division at the next step then throws.
         int columnCount = width / (itemWidth + 2 * marginInPixels);

         // remove over flow pixels by width modification
         int overFlowSpace = width - (columnCount * itemWidth);
         // Continuing the example, the overflow is 1080-800 = 280, and 280/4/2*2 = 70, so each
         // column becomes 270. Halving and then doubling keeps the extra width even, and the total
         // of 270*4 = 1080 leaves no partial tile.
         int modifiedWidth = itemWidth + (overFlowSpace / (columnCount) / 2) * 2;
         int modifiedWindowWidth = modifiedWidth * columnCount;
         RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)m_appsGridView.getLayoutParams();
         layoutParams.width = modifiedWindowWidth;

         // set column width after and before of grid view width modification
         ((CustomGridView)m_appsGridView).setColumnWidth(modifiedWidth);
      }
   }
}// End of class WebstoreAndAppsGridFragment
