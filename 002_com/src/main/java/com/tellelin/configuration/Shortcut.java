package com.tellelin.configuration;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.ShortcutsUtil;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.communication.SHTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class is used to create/delete shortcuts on the device.
 */
public class Shortcut
{

	/**
	 * Preference file mapping getKey(name, target) to the icon checksum stored when that shortcut
	 * was created. Having an entry is what marks a URL shortcut as existing.
	 */
	public static final String SHORTCUT_INVENTORY = "cxmsi";
	public static final String INSTALLED_SHORTCUTS = "shortcuts";

	private static Logger logger = Logger.getLogger("Shortcut");

	/**
	 * Returned by getIconHash when no entry exists for the key.
	 */
	private static long NOTFOUND = -1L;
	/**
	 * Stored when a URL shortcut has no icon file, so it still counts as existing. An icon passed
	 * only as bytes also stores this value.
	 */
	private static long NOICON = -2L;

	private static String SEPARATOR = "_#.#_";

	/**
	 * Zero means no shortcut has been created yet in this process. It is static, so the spacing
	 * applies across all callers.
	 */
	private static long lastCreationNanoTime = 0;

	/**
	 * Name of the shortcut being recreated; a toast is shown once its old copy is removed.
	 */
	private static String shortcutNameToCreate = null;


	/**
	 * Removes every URL shortcut in the inventory, then on Oreo and above disables every name
	 * recorded in the FileConn set. Keys without the separator give null parts, which delete
	 * ignores.
	 */
	public static void selectiveWipe(Context context)
	{

		String name, key;
		SharedPreferences sharedPref = context.getSharedPreferences(SHORTCUT_INVENTORY, Context.MODE_PRIVATE);

		// delete all shortuts
		for (String url : sharedPref.getAll().keySet())
		{
			name = getName(url);
			key = getUrl(url);
			delete(context, name, key); // delete shortcut
		}

		//delete all shortcuts for android O
		if (Util.ATLEAST_OREO)
		deleteshortcutforAndroidO(context);
	}

	/**
	 *
	 * Disable the Android O shortcuts recorded at creation.
	 *
	 * @param context
	 */
	private static void deleteshortcutforAndroidO(Context context)
	{
		Set<String> set = null;

		// This set is written only by create, and only for shortcuts whose package matched an
		// installed application.
		set = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getStringSet(INSTALLED_SHORTCUTS, null);
		logger.d("Trying to disable android o shortcuts");
		// disable all shortcuts created in the past
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (set != null)
		{
			// The names are passed as shortcut IDs. Pinned shortcuts stay on the launcher but show
			// as disabled.
			manager.disableShortcuts(new ArrayList<>(set));
		}
	}



	/**
	 * create shortcut
	 *
	 * @param context
	 * @param name
	 * @param target
	 * @param icon
	 * @param packageName
	 * @return
	 * @throws IOException
	 */
	public static boolean create(Context context, String name, String target, String icon, String packageName) throws IOException
	{
		return create(context, name, target, icon, packageName, null);
	}

	/**
	 * create shortcut
	 *
	 * @param context
	 * @param name
	 * @param target
	 * @param packageName
	 * @param iconBytesArray
	 * @return
	 * @throws IOException
	 */
	public static boolean create(Context context, String name, String target, String packageName, byte[] iconBytesArray) throws IOException
	{
		return create(context, name, target, null, packageName, iconBytesArray);
	}


	/**
	 * create shortcut
	 *
	 * @param context
	 * @param name
	 * @param target
	 * @param icon - name of icon file.
	 * @param packageName
	 * @param iconBytesArray - icon in byte array
	 * @return true-if installed false- otherwise
	 * @throws IOException
	 */
	private static boolean create(Context context, String name, String target, String icon, String packageName, byte[] iconBytesArray) throws IOException
	{

		// Two paths. If packageName matches an installed app, the shortcut launches that app.
		// Otherwise it opens target and is tracked in the inventory.
		logger.i("Request to create a shortcut for: " + name);
		logger.d("Target :" + target);
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		ApplicationInfo applicationInfo = null;
		Bitmap iconBitmap = null;
		Set<String> set = null;
		SharedPreferences preferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		boolean success = false;

		// The package match ignores case. The name is recorded in the FileConn set before any
		// shortcut is attempted, whether or not creation succeeds.
		if ((packageName != null) && !packageName.isEmpty())
		{
			for (int i = 0; i < packages.size(); i++)
			{

				if (packages.get(i).packageName.equalsIgnoreCase(packageName))
				{
					applicationInfo = packages.get(i);
					set = new HashSet<String>(preferences.getStringSet(INSTALLED_SHORTCUTS, new HashSet<String>()));
					Logger.d("Name", name);
					set.add(name);
					set.add(pm.getApplicationLabel(applicationInfo).toString());
					editor.putStringSet(INSTALLED_SHORTCUTS, set);
					editor.apply();
					break;
				}
			}
		}

		if (applicationInfo != null)
		{
			// the package name matches an installed application
			iconBitmap = getAppIcon(pm.getApplicationIcon(applicationInfo));

			if (Util.ATLEAST_OREO)
			{
				// On this path the pinned shortcut ID is the application label, not name.
				success = createPinShortcut(context, pm.getApplicationLabel(applicationInfo).toString(), target, iconBitmap);
				logger.d("Android O pinned shortcuts");

			}

			else
			{// pre-Oreo: broadcast a shortcut launching the application
				Intent intentForPackage = pm.getLaunchIntentForPackage(applicationInfo.packageName);
				if (intentForPackage == null)
				{
					return false;
				}
				intentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Intent intent = new Intent();
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				intent.putExtra("android.intent.extra.shortcut.NAME", pm.getApplicationLabel(applicationInfo).toString());
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentForPackage);
				// Asks the launcher not to add a second copy of an identical shortcut.
				intent.putExtra("duplicate", false);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
				context.sendBroadcast(intent) ;
				success = true;
			}

		}
		else
		{

			String cmd_advancedShortcut = getKey(name, target);
			// NOTFOUND here means this name and target pair was never created or was deleted
			// since.
			long oldsignature = getIconHash(context, cmd_advancedShortcut);

			logger.d("Existing hash: " + oldsignature);

			long newsignature = NOICON;

			// no matter create a new shortcut or not, store the icon file name in a sharedpreference
			if (icon != null)
			{
				// save in preference
				saveIconName(context,name,icon);
				// prepare icon file
				File i = new File(icon);
				if (!i.isAbsolute())
				{
					// Relative icon paths resolve against the parent of the files directory, e.g.
					// "icons/a.png" becomes "<data dir>/icons/a.png".
					i = new File(context.getFilesDir().getParent() + File.separator + icon);
				}
				icon = i.getAbsolutePath();
				Context ctxt = context;
				FileTransfer ft = new FileTransfer(ctxt);

				// The checksum is only stored. Whether to recreate depends only on whether an old
				// entry exists, so an icon change alone does not recreate the shortcut.
				newsignature = ft.checkSum(icon);

				iconBitmap = BitmapFactory.decodeFile(icon);
				logger.d("Got the shortcut icon from file");
				logger.d(icon);
				logger.d(name + " " + oldsignature + "/" + newsignature);

				// Bytes given by the caller take precedence over the file. These bytes are what
				// markShortcutInstalled saves.
				if(iconBytesArray == null)
				{
					FileInputStream fis = new FileInputStream(icon);
					try
					{
						iconBytesArray = CtxIoUtils.toByteArray(fis);
					}
					finally
					{
						fis.close();
					}
				}
			}
			else if (iconBytesArray != null)
			{
				iconBitmap = BitmapFactory.decodeByteArray(iconBytesArray, 0, iconBytesArray.length);
				logger.d("Got the shortcut icon in bytes Array");
			}

			if ((TellelinHelper.shortcutForApp != null) && (oldsignature != NOTFOUND))
			{
				// an existing shortcut while a shortcut for the app is pending:
				// only that shortcut is recreated, any other one is left as it is.
				String nnew = name.replaceAll("(\\r|\\n| )", "");
				if (!TellelinHelper.shortcutForApp.equalsIgnoreCase(nnew))
				{
					// not the shortcut for the app, don't need to do anything
					return true;
				}
				else
				{
					// the shortcut for the app: delete it so that it is recreated
					shortcutNameToCreate = name;
					delete(context, name, target);
					TellelinHelper.shortcutForApp = null;
				}
			}
			else if (oldsignature != NOTFOUND && ! Util.ATLEAST_OREO)
			{
				// this shortcut already existed

				logger.d("Shortcut already exists");
				return true;
			}

			//else create a new shortcut
			// create shortcut only if marking it installed succeeds
			if (!markShortcutInstalled(context, Uri.parse(target), iconBytesArray))
			{
				return false;
			}

			// delete all other shortcuts with the same name
			deleteOthers(context, name, target);

			if (lastCreationNanoTime > 0)
			{
				// keep at least 2 seconds between creations
				long diff = (System.nanoTime() - lastCreationNanoTime);
				// Converts the nanosecond gap to milliseconds. E.g. 0.5 s since the last creation
				// sleeps (2,000,000,000 − 500,000,000) / 1,000,000 = 1500. This blocks the calling
				// thread.
				if (diff < 2000000000L) // 2 seconds
				{
					SHTP.Sleep((2000000000L - diff) / 1000000L);
				}
			}

			lastCreationNanoTime = System.nanoTime();

			// Built on every version but broadcast only before Oreo.
			Intent shortcutintent = new Intent();  // real shortcut from home screen
			Intent action = new Intent();  // the action to launch from home screen shortcut
			action.setAction(Intent.ACTION_VIEW);
			action.setData(Uri.parse(target));  // target url

			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, action);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			if (iconBitmap != null)
			{
				shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutsUtil.getScaledBitmap(context, iconBitmap));
			}
			shortcutintent.putExtra("duplicate", false);
			shortcutintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			if(Util.ATLEAST_OREO)
			{
				// this is for oreo and above
				success = createPinShortcut(context,name,target,iconBitmap);
				logger.d("Android O pinned shortcuts");
			}
			else
			{
				// this is for versions before oreo
				context.sendBroadcast(shortcutintent);
				success = true;
				logger.d("Pre O shortcuts");
			}

			// Stored even when the pin request fails. setIconHash skips the write when the value
			// is unchanged.
			setIconHash(context, getKey(name, target), newsignature);
		}

		// Before Oreo the install broadcast reports no result, so success is assumed.
		if (Util.ATLEAST_OREO)
		{
			logger.d("Return value from Android O creation: " + success);
			return success;
		}
		else
		return true;

	}

	/**
	 *
	 * @param unknownIcon
	 * @return the icon as a bitmap, or null if the drawable type is not supported
	 */
	public static Bitmap getAppIcon(Drawable unknownIcon)
	{
		// Adaptive icons are flattened as background under foreground at intrinsic size, with no
		// launcher mask applied. Other drawable types give null, and the Oreo path then uses this
		// app's launcher icon.
		Bitmap bitmap = null;

		if(unknownIcon instanceof BitmapDrawable)
		{
			logger.d("App uses old bitmap style icon");
			BitmapDrawable tempIcon = (BitmapDrawable) unknownIcon;
			bitmap = tempIcon.getBitmap();
		}
		else if(unknownIcon instanceof AdaptiveIconDrawable)
		{
			logger.d("App uses new adaptive bitmap style icon");
			AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) unknownIcon;
			Drawable[] layers = new Drawable[2];
			layers[0] = adaptiveIcon.getBackground();
			layers[1] = adaptiveIcon.getForeground();

			LayerDrawable layerDrawable = new LayerDrawable(layers);

			bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			layerDrawable.setBounds(0,0,canvas.getWidth(), canvas.getHeight());
			layerDrawable.draw(canvas);
		}
		else
		{
			logger.d("Returning null for bitmap.");
		}
		return bitmap;
	}

    /**
     * Creates a pinned shortcut for Android O devices.
     *
     * @param context - Any context object from the application/activity.
     * @param shortCutLabel - The shortcut name, also used as its ID
     * @param shortCutTarget - The target URI of the shortcut
     * @param shortCutBitmap - The shortcut icon, or null for the application icon
     * @return boolean - Whether the shortcut creation was successful or not
     */
    public static boolean  createPinShortcut(Context context, String shortCutLabel, String shortCutTarget, Bitmap shortCutBitmap)
    {
		// The label doubles as the shortcut ID, so shortcuts sharing a label replace one another.
		boolean returnCode = false;

		Logger.d("Pinned" + "shortcut name:", shortCutLabel);
		Logger.d("target:", shortCutTarget);

		Intent shortcutIntent = new Intent();

		// Adding the below flags to make sure extra activity instances are not created each time the tile in Pinned shortcuts is touched.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		shortcutIntent.setAction(Intent.ACTION_VIEW);

		shortcutIntent.setData(Uri.parse(shortCutTarget));

		logger.d("Trying to create android o shortcuts");

		ShortcutManager mShortcutsMgr = context.getSystemService(ShortcutManager.class);

		Icon shortcutIcon = null;

		if(shortCutBitmap!=null)
		{
			logger.d("Bitmap is not null, creating icon");
			shortcutIcon = Icon.createWithBitmap(shortCutBitmap);
		}
		else
		{
			logger.d("Bitmap is null, creating icon from SH bitmap");
			shortcutIcon =  Icon.createWithResource(context, R.mipmap.ic_launcher);
		}


		// Unsupported launchers get only a toast, posted to the main looper because this method
		// may run on another thread.
		if (mShortcutsMgr.isRequestPinShortcutSupported())
		{
			logger.d("Pinned shortcuts creation is supported");

			List<ShortcutInfo> existingPinnedShortcuts = mShortcutsMgr.getPinnedShortcuts();
			if (existingPinnedShortcuts != null && existingPinnedShortcuts.size() != 0)
			{
				logger.d("There are pinned shortcuts already existing");
				List<ShortcutInfo> list = new LinkedList<>();
				List<String> existingShortcutsId = new LinkedList<>();

				// go through the existing pinned shortcuts and check if the current one exists in that list
				for (ShortcutInfo sc : existingPinnedShortcuts)
				{

					logger.d("Shortcut id already existing" + sc.getId());
					// A matching ID is updated and re-enabled, since delete disables rather than
					// removes. No new pin request is made then.
					if (sc.getId().equals(shortCutLabel))
					{

						existingShortcutsId.add(shortCutLabel);
						logger.d("This pinned shortcut already exists" + shortCutLabel);
						// update the shortcut

						ShortcutInfo updatedShortcut = new ShortcutInfo
								.Builder(context, shortCutLabel)
								.setShortLabel(shortCutLabel)
								.setLongLabel(shortCutLabel)
								.setIcon(shortcutIcon)
								.setIntent(shortcutIntent)
								.build();

						returnCode = true;
						list.add(updatedShortcut);
					}

				}

				if(list.size()!=0)
				{
					logger.i("Updating existing shortcuts");
					mShortcutsMgr.updateShortcuts(list);
					mShortcutsMgr.enableShortcuts(existingShortcutsId);
					logger.d("Shortcut already exists" + " and has been updated. The shortcut ID is: " + existingShortcutsId);
					return returnCode;
				}
			}

			// code below executed in two cases, 1. when no pinned shortcuts exist
			// and 2. when the current shortcut does not overlap with existing shortcuts
			logger.i("Creating new shortcut");
			ShortcutInfo pinShortcutInfo = new ShortcutInfo
					.Builder(context,shortCutLabel)
					.setShortLabel(shortCutLabel)
					.setLongLabel(shortCutLabel)
					.setIcon(shortcutIcon)
					.setIntent(shortcutIntent)
					.build();

			Intent pinnedShortcutCallbackIntent = mShortcutsMgr.createShortcutResultIntent(pinShortcutInfo);

			logger.d("Android O createShortcutResultIntent");

			// The result intent is broadcast only if the pin is accepted. Request code 0 is shared
			// by every shortcut.
			PendingIntent successCallback = PendingIntent.getBroadcast(context, /* request code */ 0,
					pinnedShortcutCallbackIntent, /* flags */ 0);
			mShortcutsMgr.requestPinShortcut(pinShortcutInfo,
					successCallback.getIntentSender());
			// True means the pin request was made, not that the user accepted it. The sleep delays
			// the caller by 5 seconds after each request.
			returnCode = true;
			SHTP.Sleep(5*1000);
			logger.d("Android O pinned shortcut created");
		}
		else
		{
			logger.d("Pinned shortcuts not supported");
			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show());
			returnCode = false;
		}

		return returnCode;
	}

	/**
	 * markShortcutInstalled: This is a hook to mark the shortcut object as installed on the device.
	 *
	 * @param context
	 * @param uri
	 * @param iconBytesArray
	 * @return true if successfully marked(or not required) false otherwise
	 */
	private static boolean markShortcutInstalled(Context context, Uri uri, byte[] iconBytesArray)
	{
		try
		{
			// Check if we should mark something as installed.
			if (uri != null)
			{
				// Only targets carrying an "app" query parameter update a record. Without it,
				// marking is not needed and counts as success.
				String packageBundleId = uri.getQueryParameter("app");
				if (TextUtils.isEmpty(packageBundleId))
				{
					return true;
				}

				int uid = WorkUtils.getModifiedProfileId(-1);

				Application app = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), uid, packageBundleId);

				// Only enabled applications not yet marked installed are updated. Already
				// installed ones keep their stored icon.
				if ((app != null) && (app.m_dsIsEnabled == 1)  && (!app.m_isInstalled))
				{
					//Save icon as byte[]
					app.m_icon = iconBytesArray;
					app.m_isInstalled = true;

					app.updateWithContentProvider();
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including the database lookup, aborts shortcut creation in create.
			logger.w("Failed to mark short cut as installed.", ex);
			return false;
		}
		return true;
	}

	private static void deleteOthers(Context context, String name, String exceptionTarget)
	{
		String cmd_name, cmd_key, cmd_url;
		SharedPreferences sharedPref = context.getSharedPreferences(SHORTCUT_INVENTORY, Context.MODE_PRIVATE);

		// delete all others with same name (but different url)
		for (String url : sharedPref.getAll().keySet())
		{
			cmd_key = url;
			cmd_name = getName(cmd_key);
			cmd_url = getUrl(cmd_key);
			// if name are the same but url is different
			if (name.equalsIgnoreCase(cmd_name) && ((exceptionTarget == null) || (!exceptionTarget.equals(cmd_url))))
			{
				delete(context, cmd_name, cmd_url);
			}
		}
	}

	private static void delete(Context context, String name, String target)
	{
		// Returns without touching the inventory, so an entry whose key lacks the separator is
		// never removed here.
		if ((name == null) || (target == null))
		{
			return;
		}

		logger.d("removing " + name + " " + target);

		// Oreo and above
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			logger.d("deleting/disabling shortcuts");

			ShortcutManager manager = context.getSystemService(ShortcutManager.class);

			List<String> list = new LinkedList<>();
			list.add(name);
			// The name is used as the shortcut ID, matching what createPinShortcut uses for URL
			// shortcuts.
			manager.disableShortcuts(list);
		}
		else
		{
			// this is for versions before oreo
			Intent shortcutintent = new Intent(); // real shortcut from home screen
			Intent action = new Intent(); // the action to launch from home screen shortcut
			action.setAction(Intent.ACTION_VIEW);
			// Uninstall carries the same name and intent as install so the launcher can match the
			// shortcut.
			action.setData(Uri.parse(target)); // target url

			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, action);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			shortcutintent.putExtra("duplicate", false);
			shortcutintent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

			// The ordered broadcast with a result receiver is used only while a shortcut is being
			// recreated. The toast shows after receivers finish, then the name is cleared.
			if (shortcutNameToCreate == null)
			{
				context.sendBroadcast(shortcutintent);
			}
			else
			{
				context.sendOrderedBroadcast(shortcutintent, null, new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context receiverContext, Intent receivedIntent)
					{
						String s = String.format( receiverContext.getResources().getString(R.string.appShortcut), Shortcut.shortcutNameToCreate);
						Toast.makeText(receiverContext, s, Toast.LENGTH_SHORT).show();
						Shortcut.shortcutNameToCreate = null;
					}
				}, null, Activity.RESULT_OK, null, null);
			}
		}

		// The inventory entry is removed on every version, so a later create treats the pair as
		// new.
		removeIconHash(context, getKey(name, target));
	}

	/**
	 * Deletes the shortcut with the given name and target, and all other shortcuts with the same name.
	 */
	public static void deleteAll(Context context, String name, String target)
	{
		if (name == null)
		{
			return;
		}
		if (target != null)
		{
			// With a null target only deleteOthers runs, which then removes every entry with this
			// name.
			delete(context, name, target);
		}
		deleteOthers(context, name, target);

	}

	private static void setIconHash(Context context, String cmd_advancedShortcut, long signature)
	{
		long oldsignature = getIconHash(context, cmd_advancedShortcut);

		if (signature == oldsignature)
		{
			return;
		}
		// put in file
		SharedPreferences sharedPref = context.getSharedPreferences(SHORTCUT_INVENTORY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putLong(cmd_advancedShortcut, signature);
		// Synchronous commit, so a following getIconHash or getAll sees the change.
		editor.commit();
	}

	private static void removeIconHash(Context context, String cmd_advancedShortcut)
	{
		SharedPreferences sharedPref = context.getSharedPreferences(SHORTCUT_INVENTORY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(cmd_advancedShortcut);
		editor.commit();
	}

	private static long getIconHash(Context context, String cmd_advancedShortcut)
	{
		SharedPreferences sharedPref = context.getSharedPreferences(SHORTCUT_INVENTORY, Context.MODE_PRIVATE);
		return sharedPref.getLong(cmd_advancedShortcut, NOTFOUND);
	}

	private static String getKey(String name, String target)
	{
		return name + SEPARATOR + target;
	}

	private static String getName(String key)
	{
		// Splits at the first separator. Keys without one give null for both name and URL.
		int index = key.indexOf(SEPARATOR);
		if (index < 0)
		{
			return null;
		}
		return key.substring(0, index);
	}

	private static String getUrl(String key)
	{
		int index = key.indexOf(SEPARATOR);
		if (index < 0)
		{
			return null;
		}
		return key.substring(index + SEPARATOR.length());
	}

	private static void saveIconName(Context context,String shortcutName, String icon)
	{
		// INSTALLED_SHORTCUTS serves here as a preference file name, not as the key it is in
		// FileConn.
		SharedPreferences sharedPref = context.getSharedPreferences(INSTALLED_SHORTCUTS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(shortcutName, icon);
		editor.apply();
	}
}
