/*
 * Installs and uninstalls packages by submitting Amazon POLICY_MANAGE_APPS policies, and tracks
 * which packages must not be uninstalled. The install overload taking a ShellCommand submits the
 * install and queues the command. postInstall, called later with the installed package id, finds
 * the queued command, marks the package managed, deletes the file if asked, applies the uninstall
 * restriction and answers over the stored SHTP. The do-not-uninstall set is kept as the keys of
 * the amazonNoUninstall preferences and sent whole on each change. selectiveWipe clears that state
 * and uninstalls the managed packages.
 */
package com.tellelin.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.ShellCommand;
import com.tellelin.Util;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.PackageInstallation;
import com.tellelin.configuration.TouchDownActivate;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class Apps {

	private static Logger logger = Logger.getLogger("amazonmdm.Apps");

	/**
	 * Shared by every pending install and replaced only when a non-null SHTP is passed, so
	 * postInstall replies on the most recent one.
	 */
	private static SHTP mshtp;
	/**
	 * Read and changed only inside the synchronized install and postInstall methods.
	 */
	private static ArrayList<ShellCommand> pendingInstalls = new ArrayList<ShellCommand>();

	/**
	 * The file path goes in "uri_list" of INSTALL_APPS metadata; this only submits the policy, and
	 * completion is handled later in postInstall.
	 */
	public static void install(final Context context, final String packageFileName) throws Exception
	{
		ComponentName me = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);

		ArrayList<String> pa = new ArrayList<String>();
		pa.add(packageFileName);
		Bundle data = new Bundle();
		data.putStringArrayList("uri_list", pa);
		amapm.setPolicy(me, Policy.newPolicy("POLICY_MANAGE_APPS").addMetadata(PolicyMetadata.newMetadata().addValue("INSTALL_APPS", data)));
	}
	
	
	public static synchronized void install(final Context context, final SHTP shtp, final String packageFileName, final ShellCommand command) throws Exception
	{
		try
		{
			install(context, packageFileName);
			
			// The command is queued only after the policy call succeeded; its parameters keep the
			// file path so postInstall can delete the file.
			pendingInstalls.add(command);
			command.setParameters(packageFileName);
			if (shtp != null)
				mshtp = shtp;
		}
		catch (Exception e)
		{
			// On failure the file is deleted if the command asks for it, then the original
			// exception is rethrown.
			try
			{
				if (command.isDeleteFile())
					(new File(packageFileName)).delete();
			}
			catch (Exception ee)
			{
				logger.w("", ee);
			}
			
			throw e;
		}
	}
	
	
	public static synchronized void postInstall(final Context context, final String packageId)
	{
		ShellCommand command = null;
		for (ShellCommand shellCommand : pendingInstalls)
		{
			// The first queued command whose data begins with the package id wins.
			if (shellCommand.getData().startsWith(packageId))
			{
				command = shellCommand;
				break;
			}
		}
		
		// Installs not started through the command overload have nothing queued and are ignored.
		if (command == null)
			return;
		
		PackageInstallation.setManaged(context, packageId);
		
		try
		{
			if (command.isDeleteFile())
				(new File(command.getParameters())).delete();
		}
		catch (Exception e)
		{
			logger.w("", e);
		}
		
		// Restriction failures are only logged, so the response below is still built.
		try
		{
			allowUninstall(context, packageId, command.isUninstallable());
		}
		catch (Exception e)
		{
			logger.w("", e);
		}
		
		// Builds the shell response for the command's reference with code 0 and true, on the SHTP
		// stored by the last install.
		new Response(mshtp, ServicesEnumeration.NPC_SHELL, 0, command.getReference(), true);
		
		// Removed last, so a second notification for the same package finds no command.
		pendingInstalls.remove(command);
	}
	
	
	/**
	 * Keys are package names; only the key set is read, so the stored values do not matter.
	 */
	public final static String PREFS_UNINSTALL_RESTR = "amazonNoUninstall";

	
	/**
	 * A package that is not installed only loses its managed record, with no policy call.
	 * Otherwise an UNINSTALL_APPS policy with "package_list" is submitted and the record is
	 * cleared right after submitting.
	 */
	public static void uninstall(final Context context, final String packageId) throws Exception {
		PackageManager packageManager = context.getPackageManager();
		try 
		{
			packageManager.getPackageInfo(packageId, 0);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			// package not installed
			PackageDesinstallation.clearManaged(context, packageId);
			
			return;
		}
		
		ComponentName me = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);

		ArrayList<String> pa = new ArrayList<String>();
		pa.add(packageId);
		Bundle data = new Bundle();
		data.putStringArrayList("package_list", pa);
		amapm.setPolicy(me, Policy.newPolicy("POLICY_MANAGE_APPS").addMetadata(PolicyMetadata.newMetadata().addValue("UNINSTALL_APPS", data)));
		
		PackageDesinstallation.clearManaged(context, packageId);
	}

	/**
	 * Order matters: app policies and the do-not-uninstall set are cleared and deactivation is
	 * unblocked before the managed apps, including this app, are uninstalled.
	 */
	public static void selectiveWipe(final Context context) throws SecurityException 
	{
		ComponentName me = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);
		
		// Remove all application restriction policies set by administrator.
		amapm.deletePolicy(me, "POLICY_MANAGE_APPS");
		
		// Clear uninstall restriction data
		SharedPreferences appUninstallPref = context.getSharedPreferences(Apps.PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appUninstallPref.edit();
		editor.clear();
		editor.apply();
		
		// Remove app activation block.
		amapm.setDeactivationBlocked(me, false);
		Admin.storeAdminActivationBlocked(context, false);
		
		ArrayList<String> appManaged = PackageDesinstallation.getAppManaged(context);
		if ((appManaged != null) && !appManaged.isEmpty())
		{
			// A null name means no package is skipped.
			String packageToAvoid = TouchDownActivate.getTDPackageName(context);

			for (String packageName : appManaged)
				if ((packageToAvoid == null) || !packageName.equals(packageToAvoid))
				{
					logger.i("wiping " + packageName);
					try 
					{
						// Each failure is logged and the loop goes on to the next package.
						Apps.uninstall(context, packageName);
					}
					catch (Exception e) 
					{
						logger.w(packageName, e);
					}
				}
		}
		else
			logger.i("no managed app to wipe");
	}

	public static boolean isManaged(Context context, String packageName)
	{
		if (packageName == null)
			return false;

		return PackageInstallation.isManaged(context, packageName);
	}


	/**
	 * Updates the preference set and then sends the whole set as PREVENT_UNINSTALL_APPS. For
	 * example, with {a, b} stored, allowing a sends {b}.
	 */
	public static void allowUninstall(final Context context, final String packageName, boolean allow) 
	{
		ComponentName me = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);

		if (allow)
			removeFromDoNotUninstall(context, packageName);
		else
			addToDoNotUninstall(context, packageName);
		
		Set<String> appsList = getDoNotUninstall(context);
		
		amapm.setPolicy(me, Policy.newPolicy("POLICY_MANAGE_APPS").addAttribute(PolicyAttribute.newListAttribute("PREVENT_UNINSTALL_APPS", appsList)));

		// The stored flag is what Admin.canDo restores after its probe.
		if (packageName.equals(Util.getPackageName(context)))
		{
			// own package: also block or release admin deactivation
			amapm.setDeactivationBlocked(me, !allow);
			Admin.storeAdminActivationBlocked(context, !allow);
		}
	}
	
	private static void addToDoNotUninstall(final Context context, final String packageName)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(Apps.PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE).edit();
		editor.putBoolean(packageName, true);
		// apply updates the in-memory preferences at once, so getDoNotUninstall called right after
		// already sees the change.
		editor.apply();		
	}

	private static void removeFromDoNotUninstall(final Context context, final String packageName)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(Apps.PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE).edit();
		editor.remove(packageName);
		editor.apply();		
	}

	public static Set<String> getDoNotUninstall(final Context context)
	{
		return context.getSharedPreferences(Apps.PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE).getAll().keySet();
	}
}
