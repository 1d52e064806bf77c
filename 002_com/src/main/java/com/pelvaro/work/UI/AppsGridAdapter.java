/*
 * Binds app rows from a database cursor to grid cells on tablets or to list rows otherwise. Each
 * view is inflated once in newView and caches its children in a ViewHolder stored as the view's
 * tag. bindView reads the cursor columns into the holder, clears state left on a recycled view,
 * decodes and downsamples the stored icon, hides the divider on the last column, wires the more
 * button to the list's context menu and fits the name onto one or two lines. Download progress
 * comes from handlers in AppDownloadTracker.map, keyed by package name, which are given or
 * stripped of holder references as views are rebound.
 */
package com.pelvaro.work.UI;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.CustomGridView;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.R;

import java.util.ArrayList;
import java.util.Iterator;

public class AppsGridAdapter extends SimpleCursorAdapter
{
	private static final Logger m_logger = Logger.getLogger(AppsGridAdapter.class);
	/**
	 * Columns the cursor must supply: bindView and getAppIconBitmap look each one up by name.
	 */
	public static String requiredColumns[] =
		{
			"_id",
			"profileId",
			"fName",
			"icon",
			"dsKeywords",
			"mamPackage",
			"isInstalling",
			"isInstalled",
			"updateAvailable"
		};

	/**
	 * Views filled by the inherited column-to-view mapping; newView looks up the same icon and
	 * name ids on both layouts.
	 */
	public static int visibleFields[] =
		{
			R.id.tablet_cr_home_grid_app_icon,
			R.id.tablet_cr_home_grid_app_name
		};

	/**
	 * Per-row cache of child views and bound data, stored as the row's tag so bindView,
	 * AppsGridHandler and download handlers can reach a row without view lookups.
	 */
	public static class ViewHolder
	{
		/**
		 * Both ids are -1 on the store entry row; AppsGridHandler reads them to launch or remove
		 * an app, or to skip the menu.
		 */
		int profileRowId;
		int appRowId;
		/**
		 * Copied from isInstalling at bind time; it blocks item clicks and makes isEnabled return
		 * false.
		 */
		public boolean isDownloading;
		public boolean isRequiredApp;
		public String packageName;
		public CustomTextView moreButton;
		ImageView appIcon;
		CustomTextView appName;
		ImageView updateBadge;
		public View downloadMask;
		public ProgressBar progressBar;
		public boolean hasAppUpdate;
		View vertDivider;
	}

	private static final Logger logger = Logger.getLogger("AppsGridAdapter");
	/**
	 * The owning activity; it supplies the inflater and resources, and the branding text color
	 * when it is an AllInOneActivity.
	 */
	private Activity m_context;
	/**
	 * Name view width from the last bind, used as the limit when splitting the name; it is 0
	 * before the view has been measured.
	 */
	int m_textViewWidth;
	/**
	 * The grid or list, recorded by newView from its parent; used for the column count, the
	 * context menu and isEnabled.
	 */
	private AbsListView m_AbsListView;

	public AppsGridAdapter(Activity context, int layout, Cursor c, String[]from, int[]to, int flags)
	{
		// AppsGridAdapter gets used on both mobile and tablet
		super(context, layout, c, from, to, flags);
		m_context = context;
	}

	/**
	 * Undoes download styling a recycled row may carry from an earlier app: hides the mask and
	 * progress bar, re-enables the more button and restores its color. It also has that app's
	 * download handler drop this holder, so later progress for it no longer lands on a row showing
	 * another app. It must run before bindView overwrites packageName.
	 */
	void resetReusedView(ViewHolder oldVh)
	{
		if (oldVh == null) return;
		if (oldVh.downloadMask != null) oldVh.downloadMask.setVisibility(View.INVISIBLE);
		if (oldVh.moreButton != null)
		{
			oldVh.moreButton.setClickable(true);

			//If it's Button Theme then text color shouldn't be changed.
			if (m_context != null && m_context instanceof AllInOneActivity &&
				((AllInOneActivity)m_context).setBrandingTextColor(oldVh.moreButton) == false)
			{
				// Fallback color used when the activity applies no branding color to the button.
				oldVh.moreButton.setTextColor(
					m_context.getResources().getColor(R.color.teal50));
			}
		}
		if (oldVh.progressBar != null)
		{
			oldVh.progressBar.setIndeterminate(false);
			oldVh.progressBar.setProgress(0);
			oldVh.progressBar.setVisibility(View.INVISIBLE);
		}
		if (AppDownloadTracker.map != null && oldVh.packageName != null)
		{
			AppDownloadProgressHandler appDownloadProgressHandler = AppDownloadTracker.map.get(oldVh.packageName);
			if (appDownloadProgressHandler != null) appDownloadProgressHandler.removeUIReference(oldVh);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		String appName, packageName = null, buttonText;
		boolean isInstalled=false, isDownloading=false, hasAppUpdate = false;
		View inflatedView = view;
		AppsGridAdapter.ViewHolder holder;

		// A null view gets a new one here; a recycled view has its old state cleared first.
		if (view == null)
		{
			inflatedView = newView(context, cursor, null);
			holder = (AppsGridAdapter.ViewHolder)inflatedView.getTag();
		}
		else
		{
			holder = (AppsGridAdapter.ViewHolder)view.getTag();
			resetReusedView(holder);
		}

		buttonText = m_context.getResources().getString(R.string.strButton);
		// Read before the text changes below; this width bounds the line-break calculation at the
		// end.
		m_textViewWidth = holder.appName.getMeasuredWidth();

		holder.profileRowId = cursor.getInt(cursor.getColumnIndex("profileId"));
		holder.appRowId = cursor.getInt(cursor.getColumnIndex("_id"));

		String keywords = cursor.getString(cursor.getColumnIndex("dsKeywords"));
		// Required apps are flagged by the REQUIRED keyword; AppsGridHandler refuses to remove
		// them unless the server type is MAM.
		holder.isRequiredApp = (keywords != null) ? keywords.contains("REQUIRED") : false;

		//A row without profile and app id is the AddApp entry that redirects to the store.
		if (holder.profileRowId == -1 && holder.appRowId == -1)
		{
			// Store entry: fixed label and icon, and packageName stays null, so
			// adjustDownloadProgress only resets the row.
			appName = m_context.getResources().getString(R.string.strWorxStore);
			holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.add_app));
		}
		else
		{
			appName = cursor.getString(cursor.getColumnIndex("fName"));

			packageName = cursor.getString(cursor.getColumnIndex("mamPackage"));
			// These integer flags count as true only when they equal 1.
			hasAppUpdate = cursor.getInt(cursor.getColumnIndex("updateAvailable")) == 1;
			isDownloading = cursor.getInt(cursor.getColumnIndex("isInstalling")) == 1;
			isInstalled = cursor.getInt(cursor.getColumnIndex("isInstalled"))==1;

			Bitmap b = getAppIconBitmap(cursor);
			if (b != null)
			{
				holder.appIcon.setImageBitmap(b);
			}
			else // default icon if none found
			{
				holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(R.mipmap.ic_launcher));
			}
		}

		holder.appName.setText(appName);
		// Multi-line is restored on every bind because a recycled view may still be single-line
		// from its last name; the end of bindView picks the final mode.
		holder.appName.setSingleLine(false);
		holder.packageName = packageName;
		holder.isDownloading = isDownloading;
		holder.hasAppUpdate = hasAppUpdate;
		if (holder.updateBadge != null)
		{
			// The badge shows only while an update exists and no download is running.
			holder.updateBadge.setVisibility((holder.hasAppUpdate && !holder.isDownloading ? View.VISIBLE : View.INVISIBLE));
		}

		if (holder.vertDivider != null && m_AbsListView instanceof CustomGridView)
		{
			int numColumns = ((CustomGridView)m_AbsListView).getNumColumns();
 			// Hides the divider on the last cell of each row: with 3 columns, positions 2 and 5
 			// give (2+1)%3 and (5+1)%3, both 0.
 			if ((cursor.getPosition()+1) % numColumns == 0)
			{
				holder.vertDivider.setVisibility(View.GONE);
			}
			else
			{
				holder.vertDivider.setVisibility(View.VISIBLE);
			}
		}

		// Not all displays have context menu on their buttons
		// So attach the context menu to the click action
		if (holder.moreButton != null)
		{
			// The button's tag is the row view set in newView, so a click opens the context menu
			// for that row.
			holder.moreButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View button)
				{
					if (button != null && button.getTag() != null)
					{
						ViewGroup viewGroup = (ViewGroup)button.getTag();
						if (viewGroup != null && viewGroup.getParent() != null)
						{
							m_AbsListView.showContextMenuForChild(viewGroup);
						}
					}
				}
			});
		}

		// Runs after packageName is stored on the holder because the handler may take this holder
		// as its UI reference.
		adjustDownloadProgress(packageName, isInstalled, isDownloading, holder.isRequiredApp, inflatedView);

		// The spoken label joins the app name and the button string.
		inflatedView.setContentDescription(appName + " " + buttonText);

		String strAppName = holder.appName.getText().toString();

		if (!strAppName.contains(" ")) //Can be shown in one line always when it doesn't contain space.
		{
			holder.appName.setSingleLine();
		}
		else
		{
			// breakText returns how many characters fit in the measured width; if that cut falls
			// inside a word, the name is split at the last space before it. Example: "Mail Client
			// Pro" with 9 characters fitting gives a break of 9, characters 8 and 9 are both
			// letters, the last space is at 4, so the text becomes "Mail" and "Client Pro" on two
			// lines. A cut at a space leaves the multi-line text to wrap by itself.
			int breakPosition = holder.appName.getPaint().breakText(
				strAppName, 0, strAppName.length(), true, m_textViewWidth, null);
			try
			{
				if ((strAppName.charAt(breakPosition-1) != ' ') && (strAppName.charAt(breakPosition) != ' '))
				{
					int lastSpace = strAppName.substring(0,breakPosition).lastIndexOf(' ');
					if (lastSpace != -1)
					{
						String firstPart = strAppName.substring(0,lastSpace);
						String secondPart = strAppName.substring(lastSpace+1,strAppName.length());

						StringBuilder appNameStringBuilder = new StringBuilder(firstPart);
						if (breakPosition - lastSpace - 1 > 0)
						{
							//should be two lines only if it's more than one word.
							appNameStringBuilder.append('\n');
						}
						appNameStringBuilder.append(secondPart);
						holder.appName.setMaxLines(2);
						holder.appName.setText(appNameStringBuilder.toString());
					}
					else
					{
						// No space before the cut means the first word alone overflows, so the
						// name is forced onto one line.
						holder.appName.setSingleLine();
					}
				}
			}
			catch(IndexOutOfBoundsException exception)
			{
				// Raised when the whole name fits (the break equals the length, so charAt reads
				// past the end) or when nothing fits (break 0); either way the name ends up
				// single-line.
				holder.appName.setSingleLine();
			}
		}
	}

	/**
	 * Returns null when the icon blob is null or cannot be decoded, and bindView then shows the
	 * launcher icon. The first decode only reads the image size, which sets the sample factor for
	 * the second, real decode, aimed at the tablet or phone icon size.
	 */
	private Bitmap getAppIconBitmap(Cursor cursor)
	{
		Bitmap b = null;
		byte[] appIconBytes = cursor.getBlob(cursor.getColumnIndex("icon"));
		if (appIconBytes != null)
		{
			int iconSize;
			if(DeviceUtils.isTablet())
			{
				iconSize = m_context.getResources().getDimensionPixelSize(R.dimen.appIconSize);
			}
			else
			{
				iconSize = m_context.getResources().getDimensionPixelSize(R.dimen.favorites_list_item_icon_size);
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(appIconBytes, 0, appIconBytes.length, o);
			o.inSampleSize = calculateInSampleSize(o, iconSize, iconSize);
			o.inJustDecodeBounds = false;
			b = BitmapFactory.decodeByteArray(appIconBytes, 0, appIconBytes.length, o);
		}
		return b;
	}

	/**
	 * Finds the largest power of two that keeps both halved dimensions above the target. Example:
	 * a 512x512 icon with a target of 96 has halves of 256; 256>96 gives 2, 128>96 gives 4, 64
	 * stops the loop, so 4 is returned and the bitmap is 128x128. Images already within the target
	 * keep 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if(height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * With no package (the store entry) the row is reset. Otherwise each tracked package that
	 * matches case-insensitively is handled: an app that is installed and not downloading finishes
	 * its handler and is unregistered. A downloading app hands this holder to the handler once it
	 * no longer waits for the download to start, and states 0 and 1 restyle the row through
	 * doUIChanges.
	 */
	private void adjustDownloadProgress(String packageName, boolean isInstalled, boolean isDownloading, boolean isRequiredApp, View inflatedView)
	{
		if (packageName == null)
		{
			resetView(inflatedView);
		}
		else
		{
			// Iterates over a copy of the keys, so changes to the map during the loop, such as
			// through unregisterAppDownloadCallback, do not affect the iteration.
			ArrayList<String> arr= new ArrayList<String>(AppDownloadTracker.map.keySet());
			Iterator<String> it = arr.iterator();
			while(it.hasNext())
			{
				if (it.next().equalsIgnoreCase(packageName))
				{
					AppDownloadProgressHandler retrievedVal = AppDownloadTracker.map.get(packageName);
					if(isInstalled && !isDownloading)
					{
						retrievedVal.onInstallFinished(inflatedView);
						AppDownloadTracker.unregisterAppDownloadCallback(packageName);
						continue;
					}
					if(isDownloading && !retrievedVal.waitForDownloadToStart())
					{
						retrievedVal.updateUIReference((ViewHolder)inflatedView.getTag());
					}
					if(retrievedVal.getDownloadState() == 0)
					{
						doUIChanges(inflatedView, retrievedVal, 0);
					}
					else if(retrievedVal.getDownloadState() == 1)
					{
						doUIChanges(inflatedView, retrievedVal, 1);
					}

				}
			}
		}
	}

	/**
	 * Puts a row in its idle look: mask hidden, more button clickable in its normal color,
	 * progress bar hidden at 100.
	 */
	public void resetView(View inflatedView)
	{
		if (inflatedView != null && inflatedView.getTag() != null)
		{
			ViewHolder holder = (ViewHolder)inflatedView.getTag();
			if (holder.downloadMask != null)
			holder.downloadMask.setVisibility(View.INVISIBLE);
			setMoreButtonTextColor(holder.moreButton, true);
			if (holder.moreButton != null)
			holder.moreButton.setClickable(true);
			if (holder.progressBar != null)
			{
				holder.progressBar.setIndeterminate(false);
				holder.progressBar.setProgress(100);
				holder.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Marks a row busy: mask shown, more button grayed and unclickable. State 0 hides the progress
	 * bar at 0; any other state shows it at the handler's last reported value.
	 */
	private void doUIChanges(View view, AppDownloadProgressHandler retrievedVal, int downloadState)
	{
		if (view != null && view.getTag() != null)
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder.downloadMask != null)
			holder.downloadMask.setVisibility(View.VISIBLE);
			setMoreButtonTextColor(holder.moreButton, false);
			if (holder.moreButton != null)
			holder.moreButton.setClickable(false);
			if (holder.progressBar != null)
			{
				holder.progressBar.setVisibility(View.VISIBLE);
				if (downloadState == 0)
				{
					holder.progressBar.setProgress(0);
					holder.progressBar.setIndeterminate(false);
					holder.progressBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.progressBar.setIndeterminate(false);
					holder.progressBar.setProgress(retrievedVal.getmPreviousValue());
				}
			}
		}
	}

	/**
	 * Only an AllInOneActivity recolors the button. Enabled tries the branding color and falls
	 * back to teal; disabled uses gray.
	 */
	void setMoreButtonTextColor(CustomTextView button, boolean enabled)
	{

		if(button!=null)
		{
		//If it's Button Theme then text color shouldn't be changed.
		if (m_context instanceof AllInOneActivity)
		{
			if (enabled==true)
			{
				if ((((AllInOneActivity)m_context).setBrandingTextColor(button) == false))
				{
					button.setTextColor(
						m_context.getResources().getColor(R.color.teal50));
				}
			}
			else
				button.setTextColor(m_context.getResources().getColor(R.color.gray40));
		}
	}
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The parent is recorded here so bindView, the click listener and isEnabled can reach the
		// list.
		m_AbsListView = (AbsListView)parent;
		LayoutInflater inflater = m_context.getLayoutInflater();
		View inflatedView;
		// Tablets use the grid cell layout and phones the list row layout; both must provide the
		// ids looked up below.
		if (DeviceUtils.isTablet()) {
		// inflate grid view item
		inflatedView = inflater.inflate(R.layout.appsgridviewitem, parent, false);
		} else {
			inflatedView = inflater.inflate(R.layout.appslistviewitem, parent, false);
		}

		ViewHolder holder = new ViewHolder();
		holder.appName = (CustomTextView)inflatedView.findViewById(R.id.tablet_cr_home_grid_app_name);
		holder.appIcon = (ImageView)inflatedView.findViewById(R.id.tablet_cr_home_grid_app_icon);
		holder.progressBar = (ProgressBar)inflatedView.findViewById(R.id.progress);
		holder.downloadMask = inflatedView.findViewById(R.id.download_mask);
		holder.vertDivider = inflatedView.findViewById(R.id.vert_divider);
		holder.moreButton = (CustomTextView)inflatedView.findViewById(R.id.more);
		// The row is stored on the button so its click listener can find the row for the context
		// menu.
		holder.moreButton.setTag(inflatedView);
		holder.updateBadge = (ImageView)inflatedView.findViewById(R.id.app_updates_badge);

		// On a shared device the more button is hidden.
		if (SharedDevice.getStatus(m_context) != SharedDevice.STATUS_NOT_SHARED)
		{
		holder.moreButton.setVisibility(View.INVISIBLE);
		}

		inflatedView.setTag(holder);
		return inflatedView;
	}

	/**
	 * Disables a position while its app is downloading. The answer comes from a visible row whose
	 * holder has the same package name; when no visible row matches, or the cursor cannot move to
	 * the position, the default applies.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position) &&
			m_AbsListView != null)
		{
			// Have to iterate as children views do not map 1-1 to data
			for (int i=0; i < m_AbsListView.getChildCount(); i++)
			{
				ViewGroup row = (ViewGroup)m_AbsListView.getChildAt(i);
				AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder)row.getTag();
				if (holder != null && holder.packageName != null &&
					holder.packageName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("mamPackage"))))
				{
					return !holder.isDownloading;
				}
			}
		}
		return super.isEnabled(position);
	}
}
