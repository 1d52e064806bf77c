package com.tellelin.fujitsumdm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows to control the software on the device via the FMDM API.
 */
public class Apps {


	/**
	 * BLACKLIST/UNINSTALL share 0 and WHITELIST/INSTALL share 1, so these constants only mean
	 * something in their own parameter position.
	 */
	public static final int BLACKLIST = 0;
	public static final int WHITELIST = 1;
	public static final int INSTALL = 1;
	public static final int UNINSTALL = 0;
	
	/**
	 * Sets restrictions on app installation.
	 * Can be whitelist or blacklist, apply to install or uninstall.
	 * @param appIds package names
	 * @param whiteListOrBlackList BLACKLIST or WHITELIST
	 * @param installOrUninstall INSTALL or UNINSTALL
	 * @param manager reference of the command reported with the result
	 * @throws Exception
	 */
	public static void restriction(List<String> appIds, int whiteListOrBlackList, int installOrUninstall,  Object manager) throws Exception {
		JSONObject params = new JSONObject();
		params.put("param_SELECT_TYPE", whiteListOrBlackList);
		params.put("param_SELECT_USAGE", installOrUninstall);
		// Manager sends an array of plain values as a string array list; an empty appIds list
		// makes it throw "No recognized data".
		params.put("param_PKG", new JSONArray(appIds));
		
		JSONObject command = new JSONObject();
		command.put("name", "FExtension/Setting#set_installable_app");
		command.put("params", params);
		
		Manager.applyConfiguration(command, manager);
	}
	
	
	/**
	 * Install an app.
	 * @param apkPath path of the APK file
	 * @param manager reference of the command reported with the result
	 * @throws Exception
	 */
	public static void install(String apkPath, Object manager) throws Exception {
		
		JSONObject params = new JSONObject();
		// A single APK is still wrapped in an array so that it goes out as a string array list.
		params.put("param_APK", new JSONArray().put(apkPath));
		
		JSONObject command = new JSONObject();
		command.put("name", "FExtension/Data#add_app");
		command.put("params", params);
		
		Manager.applyConfiguration(command, manager);
	}
}
