package com.tellelin.fujitsumdm;

import com.pelvaro.work.log.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExchangeActiveSync {

	
	private static Logger logger = Logger.getLogger("fujitsumdm.ExchangeActiveSync");
		
	/**
	 * Configures the EAS.
	 * Supports multiple settings in one pass but does not follow the error.
	 * @param labels
	 * @param values
	 * @param manager reference of the command reported with the result
	 * @throws Exception
	 */
	public static void configure(ArrayList<String> labels, ArrayList<String> values, Object manager) throws Exception  {
		
		JSONObject command = new JSONObject();
		
		JSONObject params = new JSONObject();
		// Labels and values are paired by index; values must be at least as long as labels. A
		// repeated label overwrites the earlier value.
		for (int nCommand = 0; nCommand < labels.size(); nCommand++) {
			params.put(labels.get(nCommand), values.get(nCommand));
		}
		
		command.put("name", "FExtension/EAS#set_eas");
		command.put("params", params);
		
		Manager.applyConfiguration(command, manager);
	}

}
