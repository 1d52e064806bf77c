/*
 * Runs the upgrade of a managed app from an APK file named in the intent extras, then reports the
 * outcome in a dialog. onCreate reads the path, package name, icon and app name, and passes the
 * APK to the agent's startUpgradeActivity only when the file exists and a shared-preferences flag
 * allows it, clearing that flag. onActivityResult sets the flag back, records success through
 * MAMDBHelper or clears install entries on other results, and shows InstallerDialog, whose OK
 * button finishes the activity.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.R;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;

import java.io.File;

public class MAMUpgrade extends Activity {

    private static final Logger m_logger = Logger.getLogger( MAMUpgrade.class );
    private String m_pkgName = new String();  
    private MASSAndroidDatabaseHelper helper;
    private String apkFilePath;
    private SharedPreferences sharedPref;
    /**
     * Static, so the static InstallerDialog can read it; it keeps the values from the last
     * onCreate that had an APK path, and a null icon makes the dialog fall back to the agent icon.
     */
    private static Bitmap mAppIcon;
    private static String mAppName = new String(); 
    public static final String BUNDLE_APKFILEPATH = "apkFile";
    public static final String BUNDLE_PKGNAME = "pkgname";
    public static final String BUNDLE_ICON    = "icon";
    public static final String BUNDLE_APPNAME = "appName";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		
		if(MDXAgent.bPortraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.mam_logon);
		
		helper = MASSAndroidDatabaseHelper.getHelper(this);	
		
		// getExtras returns null when the intent has no extras, so the launching intent must carry
		// them.
		Bundle extras = this.getIntent().getExtras();
		 
		apkFilePath = extras.getString(BUNDLE_APKFILEPATH);
		if (apkFilePath != null) {
			 
			File apkFile = new File (apkFilePath);
			
			m_pkgName  = extras.getString(BUNDLE_PKGNAME);
			mAppIcon = (Bitmap) extras.getParcelable(BUNDLE_ICON);
			mAppName  = extras.getString(BUNDLE_APPNAME);
			//Package_broadcast is used so that subsequent calls to start upgrade activity will be ignored.
			sharedPref = getSharedPreferences("PACKAGE_BROADCAST", Context.MODE_PRIVATE);
			// A recreated instance does not start the upgrade again, which would launch it twice.
			if (savedInstanceState != null) {
				// Recreated while the upgrade runs; its result is delivered to this instance.
				m_logger.d("Upgrade activity recreated, waiting for result");
			} else if(apkFile.exists() && sharedPref.getBoolean("PACKAGE_UPGRADE", true)) {
				
				MDXAgent.agent.applicationAPIs().startUpgradeActivity(MAMUpgrade.this,m_pkgName,apkFile);
				
				// Cleared after starting, so a second launch before the result arrives finishes
				// instead of starting another upgrade.
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("PACKAGE_UPGRADE", false);
				editor.commit();			
			} else {
				m_logger.e("APk File Not found");
	            MAMUpgrade.this.finish();
			
			}
			
		} else {
			m_logger.e("APk File path null");
            MAMUpgrade.this.finish();
		
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset first, for every result code, so the next launch can start an upgrade again.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("PACKAGE_UPGRADE", true);
		editor.commit();
		
		SQLiteDatabase db = helper.getWritableDatabase();

		// With the platform values RESULT_OK = -1, RESULT_CANCELED = 0 and RESULT_FIRST_USER = 1,
		// any other code falls through to the generic failure branch.
		if (resultCode == RESULT_OK) {
			m_logger.d("Upgrade onActivityResultInstall Successful");

			MDXApplication mdxApplication = MDXAgent.agent.applicationAPIs().getMDXApplication(this, m_pkgName);

			// If no MDX application is returned for the package, nothing is recorded and the
			// activity finishes without a dialog.
			if (mdxApplication != null) {
	            MAMDBHelper.onAppInstallSuccess(this, db, mdxApplication);
	            String successMsg= getResources().getString(R.string.mam_install_success);
		        InstallerDialog(this,successMsg);

			} else {
				m_logger.e("Failed to get MDX Application for " + m_pkgName);
				MAMUpgrade.this.finish();
			}

		} else if (resultCode == RESULT_CANCELED) {
			m_logger.w("Upgrade onActivityResultInstall cancelled");
			// Every non-success branch removes the package's install entries before showing its
			// message.
			MamAppInstallHelper.cleanupEntries(db, m_pkgName);
	        String cancelMsg= getResources().getString(R.string.mam_install_cancelled);
		    InstallerDialog(this,cancelMsg);
			
		} else if (resultCode == RESULT_FIRST_USER){
			// user-defined failure result
			m_logger.d("Upgrade onActivityResultInstall failed -user defined");
			MamAppInstallHelper.cleanupEntries(db, m_pkgName);
	        String FailMsg= getResources().getString(R.string.mam_install_failed);
		    InstallerDialog(this,FailMsg);
			
		}
		else {
			m_logger.e("Upgrade onActivityResultInstall Failed");
			MamAppInstallHelper.cleanupEntries(db, m_pkgName);
	        String FailMsg= getResources().getString(R.string.mam_install_failed);
		    InstallerDialog(this,FailMsg);
		}
	}
	
	 /**
	  * The dialog cannot be cancelled, so the activity finishes only through the OK button.
	  */
	 public static void InstallerDialog(final Activity activity, String message) {

	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        if(mAppIcon == null){
	    	     builder.setIcon(MDXAgent.agent.getIconResourceID());
	        }
	        else{
	    	     BitmapDrawable ob = new BitmapDrawable(activity.getResources(), mAppIcon);             
	             builder.setIcon(ob);
	        }
	            
	        builder.setTitle(mAppName);
	        builder.setMessage(message)
	               .setCancelable(false)
	               .setPositiveButton(activity.getResources().getString(R.string.mam_strOK), new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {                	   
	                    dialog.dismiss();
	                    activity.finish();
	                   }
	               });
	    
	        AlertDialog installerDialog = builder.create();
	        installerDialog.show();
	    }

	
	@Override
	protected void onDestroy() {
		// Closes the helper taken in onCreate, including when onCreate finished early.
		if( helper != null ) {
			helper.close();
		}		
		super.onDestroy();
	}

}
