package com.tellelin.configuration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.Seams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The software inventory: one entry per installed package, with the fields that the asked
 * command code sends (2 name and folder; 5 also the install time; 6 also the package and its
 * version; 8 and 9 name, package, versions, time, size and the container flags of Samsung
 * devices).
 */
public class SoftwareInventory {
	private static Logger logger = Logger.getLogger("SoftwareInventory");

	private final Context context;

	public SoftwareInventory(Context context) {
		this.context = context;
	}

	public InventoryServiceHandler execute(int commandCode) {
		PackageManager pm = context.getPackageManager();
		List<InventoryCommand> cmdList = new ArrayList<InventoryCommand>();
		boolean newFormat = commandCode == InventoryServiceHandler.CMD_APPS_NEW
				|| commandCode == InventoryServiceHandler.CMD_APPS_NEW2;

		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (info.applicationInfo == null) {
				continue;
			}
			InventoryCommand cmd = new InventoryCommand(commandCode);
			String dir = info.applicationInfo.sourceDir;
			cmd.setAppName(String.valueOf(info.applicationInfo.loadLabel(pm)));
			cmd.setDir(dir != null ? dir : "");
			cmd.setTimeStamp(info.lastUpdateTime / 1000);
			cmd.setPackageName(info.packageName);
			cmd.setNumVersion(info.versionCode);
			cmd.setProductVersion(info.versionName != null ? info.versionName : "");
			cmd.setCompanyName("");
			cmd.setSize(dir != null ? new File(dir).length() : 0);
			cmdList.add(cmd);
		}

		if (newFormat && Check.haveSamsungAPI(context)) {
			markContainerApps(cmdList);
			Seams.softwareSeams(cmdList, context);
		}
		logger.d("software inventory " + commandCode + ": " + cmdList.size() + " entries");

		InventoryServiceHandler handler = new InventoryServiceHandler(new InventoryCommand(commandCode));
		handler.setCmdList(cmdList);
		return handler;
	}

	/**
	 * Flags the entries whose package is installed in the Samsung container; without a
	 * container nothing is flagged.
	 */
	private void markContainerApps(List<InventoryCommand> cmdList) {
		try {
			List<String> inContainer = Arrays.asList(Container.getSoftwareInventory(context));
			for (InventoryCommand cmd : cmdList) {
				if (inContainer.contains(cmd.getPackageName())) {
					cmd.setBelongsToContainer(true);
				}
			}
		} catch (Exception e) {
			logger.d("no container: " + e.getMessage());
		}
	}
}
