package com.tellelin.configuration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;

import java.io.File;

/**
 * Opens what a server shell command names (codes 0 and 3): a web address or a file on the device,
 * in the app that views its type. Not being in the communication thread, it posts the NPC_SHELL
 * reply: 0 when an app took it, 1 when none could.
 */
public class Shell extends Activity {
	private static final Logger logger = Logger.getLogger("Shell");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra("path");
		Long reference = (Long) in.getSerializableExtra("reference");
		logger.d("command " + in.getIntExtra("commandCode", -1) + " " + path);

		int status = 1;
		if (path != null && path.length() > 0) {
			try {
				startActivity(viewIntent(path));
				status = 0;
			} catch (ActivityNotFoundException e) {
				logger.w("no app opens " + path);
			}
		}
		new Response(KernelService.shtp, ServicesEnumeration.NPC_SHELL, status, reference, true);
		finish();
	}

	static Intent viewIntent(String path) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(path);
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			view.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		} else {
			view.setData(uri);
		}
		view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return view;
	}
}
