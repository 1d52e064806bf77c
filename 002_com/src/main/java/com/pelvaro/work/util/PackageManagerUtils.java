/*
 * Wraps PackageManager lookups about other installed apps: whether a package exists, whether an
 * activity can be launched from outside its app, an app's icon as PNG bytes, its label and
 * version, and the first installed package whose name extends a prefix. Lookups that catch
 * NameNotFoundException turn it into a fallback result instead of throwing: false, null, the
 * package name or "undefined".
 */
package com.pelvaro.work.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class PackageManagerUtils {
	private static final Logger m_logger = Logger.getLogger(PackageManagerUtils.class);
	private static final String TAG = "PackageManagerUtils";

	/**
	 * A null name gives false without a lookup. getPackageInfo throws for an unknown package, so
	 * reaching the assignment means the package is installed.
	 */
	public static boolean isInstalledinDevice(Context context, String packageName) {
		PackageManager mPackageManager = context.getPackageManager();
		boolean isPresent = false;
        try {
        	if (packageName != null) {
				mPackageManager.getPackageInfo(packageName, 0);
				isPresent = true;
			}
        } catch (PackageManager.NameNotFoundException exception) {
        	// Not installed
        }	
        return isPresent;
	}

	/**
	 * True only when the activity is both exported and enabled. An explicit ENABLED setting wins,
	 * DEFAULT falls back to the manifest's enabled flag, and any disabled state gives false. For
	 * example, an exported activity declared enabled but set to DISABLED at runtime is not
	 * accessible.
	 */
	public static boolean isActivityAccessible(Context context, String packageName, String activityName) { 
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(packageName, activityName);
        boolean isAccessible = false;
        try {
        	ActivityInfo activityInfo = packageManager.getActivityInfo(component, 0);
        	int enabledSetting = packageManager.getComponentEnabledSetting(component);
        	boolean isActivityEnabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        		|| (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && activityInfo.enabled);
        	isAccessible = activityInfo.exported && isActivityEnabled;
        } catch (PackageManager.NameNotFoundException exception) {
          // A missing activity is treated as not accessible
        }

        return isAccessible;
    }
	
	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
	 * an implicit start can reach.
	 */
	public static boolean isIntentCallable(Context ctx, Intent intent) {
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) { 
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null when the package is not installed. PNG is lossless, so the quality argument of
	 * 100 has no effect.
	 */
	public static byte[] getApplicationIcon(Context context, String packageName) {
		PackageManager mPackageManager = context.getPackageManager();
		byte[] iconData = null;
		try {
			Drawable drawable = mPackageManager.getApplicationIcon(packageName);
			Bitmap bitmap = drawableToBitmap(drawable);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			iconData = stream.toByteArray();
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing to log here
		}
		return iconData;
	}

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size, which must be positive for createBitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
            }
            
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
            		drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
    }

    /**
     * Falls back to the package name itself when the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
    	String appName = packageName;
        PackageManager packageManager = context.getPackageManager();
        try {
        	ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        	appName = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
        	// Nothing to log here
        }
        return appName;
    }
    
	public static String getAppVersion(Context context, String packageName) {
		String version = "undefined";
		PackageManager packageManager = context.getPackageManager();
		try {
			// Returns the versionName the package declares, or "undefined" when the package is not
			// installed.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
            // Nothing to log here
        }
		return version;
	}
	
	/**
	 * This method returns the first installed package name that starts with
	 * packageId but is not packageId itself, e.g. com.pelvaro.mail.droid.na
	 * for com.pelvaro.mail.droid. Returns an empty string if none is found.
	 */
	public static String getCustomPackageName(Context context, String packageId) {
		// A null context gives the same empty result as finding no match.
		if ( null == context) {
			return "";
		}
		String returnValue = "";
		PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> apps = packageManager.getInstalledPackages(0);
        for (PackageInfo pkgInfo : apps) {
        	String pkg = pkgInfo.packageName;
            // The prefix test is plain startsWith with no dot check, so com.pelvaro.mail.droidx
            // would also match com.pelvaro.mail.droid. The first match in getInstalledPackages
            // order wins.
            if (!TextUtils.isEmpty(pkg) && pkg.startsWith(packageId) && !pkg.equals(packageId)) {
                returnValue = new String(pkg);
                m_logger.d("Found custom packageName for " + packageId + ":" + pkg);
                break;
            }
        }
        
        return returnValue;
        
	}
}
