/*
 * Handles taps and context-menu actions on the app grid or list built by AppsGridAdapter, reading
 * each row's ViewHolder from the view tag. The constructor installs the item click listener, which
 * launches an app unless it is downloading or disabled. Launch and uninstall start activities on
 * AppMgmt URIs that carry profileId and appRowId; an app that is neither installed nor installing
 * is reported as deleted and removed. Positions are mapped to on-screen children, so only visible
 * rows can be acted on.
 */
package com.pelvaro.work.UI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

public class AppsGridHandler
{
	private static final Logger logger = Logger.getLogger("AppsGridHandler");

	private int m_profileRowId;
	private AbsListView m_gridView;
	private Context m_context;

	public AppsGridHandler(AbsListView gridView, Context context, int profileRowId)
	{
		this.m_profileRowId = profileRowId;
		this.m_gridView = gridView;
		m_gridView.setOnItemClickListener(m_itemOnClickListener);
		m_context = context;
	}

	/**
	 * Inflates the launcher menu only for real app rows; the store entry has both ids at -1 and
	 * gets no menu.
	 */
	public void onCreateContextMenu(MenuInflater menuInflater, ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
		if (info != null)
		{
			View v = getChildViewAt(info.position);
			if (v != null)
			{
				AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder)v.getTag();
				if (holder != null && holder.appRowId != -1 && holder.profileRowId != -1)
				{
					menuInflater.inflate(R.menu.app_launcher_menu, menu);
				}
			}
		}
	}

	/**
	 * Unwraps the adapter position; with no menu info the item is not handled.
	 */
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		return (info != null) ?
			onContextItemSelected(menuItem.getItemId(), info.position) :
			false;
	}

	/**
	 * A disabled app shows an alert and reports the item as handled. Otherwise shortcut creation
	 * or removal runs, with required apps refused unless the server type is MAM, and false is
	 * returned in these cases too.
	 */
	public boolean onContextItemSelected(int itemId, int position)
	{
		View v = getChildViewAt(position);
		if (v != null)
		{
			AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder)v.getTag();
			if (holder != null)
			{
			if (isAppDisabled(m_context, holder.appRowId, AndroidDatabaseHelper.getHelper(m_context)))
				{
				Utils.displayAlertInAgent(m_context,
					m_context.getApplicationContext().getString(R.string.strAppDisabled), null);
					return true;
				}
			if (itemId == R.id.createShortcut)
			{
						TellelinHelper.repopulateShortcut(m_context, holder.appName.getText().toString(), holder.appRowId, holder.profileRowId);
			}
			else if (itemId == R.id.removeFromWorkspace)
			{
					if (holder.isRequiredApp && !WorkUtils.getServerType(m_context).equals(ServerType.MAM_TYPE))
					{
						Toast.makeText(m_context, m_context.getResources().getString(R.string.strCannotRemoveRequiredApp), Toast.LENGTH_SHORT).show();
					}
					else
						removeApp(holder.appRowId, holder.profileRowId);
			}
		}
		}
		return false;
	}

	/**
	 * Turns an adapter position into a child index: position 12 with first visible 10 gives child
	 * 2. Rows scrolled off screen give an out-of-range index, for which getChildAt returns null.
	 */
	private android.view.View getChildViewAt(int position)
	{
		int firstPos = m_gridView.getFirstVisiblePosition();
		int index = position - firstPos;
		return m_gridView.getChildAt(index);
	}

	/**
	 * Launches when the package manager finds the app, or when the app is none of the MAM, mobile
	 * APK or public store kinds. Otherwise it asks the user to wait if the app is installing, or
	 * reports it deleted and removes it. Returns the launch URI, or null when nothing was
	 * launched.
	 */
	private Uri launchApp(int appRowId, int profileId)
	{
		Uri.Builder builder;
		Uri uri = null;

		if (appRowId != -1 || profileId != -1)
		{
			Application theApp = ApplicationHelper.getApplication(AndroidDatabaseHelper.getHelper(m_context), appRowId);
			if (theApp == null)
				return uri;

			if (isAppInstalled(appRowId, AndroidDatabaseHelper.getHelper(m_context)) || !(theApp.isMAMApp() || theApp.isMobileApkApp() || theApp.isPublicStoreApp()))
			{
				theApp.m_isInstalled = true;
				logger.d("App is installed, launching it now");

				builder = new Uri.Builder();
				builder.scheme("com.pelvaro.x1");
				builder.authority("AppMgmt");
				builder.appendPath("AppLaunch");
				builder.appendQueryParameter("profileId", Integer.toString(profileId));
				builder.appendQueryParameter("appRowId", Integer.toString(appRowId));

				uri = builder.build();
				Intent intent = new Intent();
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_context.startActivity(intent);
			}
			else
			{
				if (theApp.m_isInstalling)
				{
					Toast.makeText(m_context, m_context.getString(R.string.appinstallwait), Toast.LENGTH_LONG).show();
				}
				else
				{
					theApp.m_isInstalled = false;
					logger.d("App is deleted");
					Toast.makeText(m_context, m_context.getString(R.string.appdeleted), Toast.LENGTH_LONG).show();

					removeApp(appRowId, profileId);
				}

			}

		}
		return uri;
	}

	/**
	 * True only when the database row exists and the package manager knows its package name; a
	 * missing row gives false.
	 */
	private boolean isAppInstalled(int appRowId, AndroidDatabaseHelper dbhelper)
	{
		Application appObj = ApplicationHelper.getApplication(dbhelper, appRowId);
		boolean isInstalled = true;
		if(appObj != null)
		{
			PackageManager ptk = m_context.getPackageManager();
			try
			{
				ptk.getPackageInfo(appObj.getMAMPkgName(), 0);
			}
			catch (PackageManager.NameNotFoundException ne)
			{
				isInstalled = false;
			}
		}
		else
			isInstalled = false;

		return isInstalled;
	}

	/**
	 * Starts an uninstall through the AppMgmt URI when the package is present; otherwise it only
	 * clears and saves the stored installed flag. The URI is returned either way.
	 */
	private Uri removeApp(int appRowId, int profileId)
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("com.pelvaro.x1");
		builder.authority("AppMgmt");
		builder.appendPath("AppUnInstall");
		builder.appendQueryParameter("profileId", Integer.toString(profileId));
		builder.appendQueryParameter("appRowId", Integer.toString(appRowId));
		Uri uri = builder.build();

		Application theApp = ApplicationHelper.getApplication(AndroidDatabaseHelper.getHelper(m_context), appRowId);

		if (isAppInstalled(appRowId, AndroidDatabaseHelper.getHelper(m_context)))
		{
			logger.d("If App is installed, try to remove it");
			Intent intent = new Intent();
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_context.startActivity(intent);
		}
		else
		{
			logger.d("App is not installed , removing the icon");
			if (theApp != null)
			{
				theApp.m_isInstalled = false;
				theApp.update();
			}
		}
		return uri;
	}

	private void storeNotAvailable()
	{
		Toast.makeText(
			m_context, m_context.getResources().getString(R.string.webStoreNotAvailable), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Taps on downloading rows are only logged; other rows are checked against the disabled list
	 * before launching.
	 */
	private AdapterView.OnItemClickListener m_itemOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder)view.getTag();
			if (!holder.isDownloading)
			{
				if (isAppDisabled(m_context, holder.appRowId, AndroidDatabaseHelper.getHelper(m_context)))
				{
					Utils.displayAlertInAgent(m_context,
						m_context.getApplicationContext().getString(R.string.strAppDisabled), null);
				}
				else
					launchApp(holder.appRowId, holder.profileRowId);
			}
			else
			{
				logger.w("Install is still pending for app " + holder.packageName);
			}
		}
	};

	/**
	 * An app is disabled when its package name is in the disabled apps list; an unknown row id
	 * logs a warning and counts as enabled.
	 */
	public static boolean isAppDisabled(Context ctx, int appRowId, AndroidDatabaseHelper dbhelper)
	{
		boolean retVal = false;
		Application theApp = ApplicationHelper.getApplication(dbhelper, appRowId);
		if (theApp!=null)
		{
			retVal = WorkUtils.getDisabledAppsList(ctx).contains(theApp.getMAMPkgName());
		}
		else
		{
			logger.w("app not found for appRowId:" + appRowId);
		}
		return retVal;
	}
}
