package com.tellelin.fujitsumdm;

import com.pelvaro.work.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Restriction {

	private static Logger logger = Logger.getLogger("fujitsumdm.Restriction");
	
	/**
	 * Configures the restrictions.
	 * Supports multiple restrictions in one pass but does not follow the error.
	 * @param labels
	 * @param values
	 * @param manager reference of the command reported with the result
	 * @throws Exception
	 */
	public static void configure(ArrayList<String> labels, ArrayList<String> values, Object manager) throws Exception  {
		
		JSONArray commands = new JSONArray();
		
		// Labels and values are paired by index; empty labels make sendCommands throw on the empty
		// list.
		for (int nCommand = 0; nCommand < labels.size(); nCommand++) {
			
			JSONObject command = new JSONObject();
			// Each label becomes the suffix of its own command name, so each restriction is a
			// separate command and only the last result reaches manager.
			command.put("name", "FExtension/Allow#" + labels.get(nCommand));

			JSONObject params = new JSONObject();
			params.put("param_VALUE", values.get(nCommand));

			command.put("params", params);
			
			commands.put(command);
		}
		
		Manager.applyConfiguration(commands, manager);
	}
}
