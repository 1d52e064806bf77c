package com.tellelin.ewrs.webmodule.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import android.widget.TextView;

import com.pelvaro.work.customviews.CustomDialog;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.ewrs.ewlog;
import com.tellelin.monitor.Monitor;

import java.io.File;
import java.util.ArrayList;

public class FileInstallActivity extends Activity {

	public static final String EXTRA_FILENAME = "com.tellelin.ewrs.webmodule.rs.File";

	private ArrayList<String> package_list = new ArrayList<>();
	private static FileInstallActivity instance = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			String fname = removeFirstPackage();
			if (fname != null)
				new File(fname).delete();
		} catch (Exception e) {
		}

		if (package_list.size() > 0) {
			ewlog.trace("Install next package");
			installFirstPackage();
		} else {
			ewlog.trace("Installation completed.");
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Intent it = getIntent();
		if (it != null) {
			String packageFileName = it.getStringExtra(EXTRA_FILENAME);
			if (packageFileName != null) {
				ewlog.trace("Start to install package - " + packageFileName);
				addPackage(packageFileName);
				installFirstPackage();
				return;
			}
		}

		ewlog.error("no package file found.");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	protected void installFirstPackage() {
		ewlog.trace("Install first package, package count", package_list.size());
		if (package_list.size() > 0) {
			String packageFilename = package_list.get(0);
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			File apkFile = new File(packageFilename);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				Uri contentUri = FileProvider.getUriForFile(Monitor.getAppContext(), "com.tellelin.fileprovider", apkFile);
				newIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				newIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			}
			startActivityForResult(newIntent, 1);
		}
	}

	protected void addPackage(String packageFilename) {
		synchronized (package_list) {
			package_list.add(packageFilename);
		}
	}

	protected String removeFirstPackage() {
		String s = null;
		synchronized (package_list) {
			if (package_list.size() > 0) {
				s = package_list.get(0);
				package_list.remove(0);
			}
		}
		return s;
	}

	public static void install(Context context, String packageFilename) {
		if (instance != null) {
			instance.addPackage(packageFilename);
		} else {
			Intent it = new Intent(context, FileInstallActivity.class);
			it.putExtra(EXTRA_FILENAME, packageFilename);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		CustomDialog dlg = null;

		if (id == 1) {
			CustomDialog.CustomDialogListener diallog_listener = new CustomDialog.CustomDialogListener() {
				public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    	case DialogInterface.BUTTON_POSITIVE:
				    		installFirstPackage();
				    		break;
				    	case DialogInterface.BUTTON_NEGATIVE:
				    		onActivityResult(1, RESULT_CANCELED, null);
				    }
				}

				public void onDialogCanceled() {
				}
			};

			dlg = Utils.getCustomAlert(this, getResources().getString(R.string.ri_title),
					"", R.string.ok, -1, R.string.cancel,
					-1, diallog_listener, false);
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == 1) {
			TextView tv = (TextView)dialog.findViewById(R.id.msg);
			String name = "";
			if (package_list.size() > 0) {
				name = package_list.get(0);
			}
			tv.setText(getResources().getString(R.string.ri_prompt, name));
		}
	}
}
