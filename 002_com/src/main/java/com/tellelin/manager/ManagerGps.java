/*
 * Runs the GPS commands carried by a dynamic data handler as soon as an instance is built: the
 * constructor stores the context, SHTP link and handler, then calls manager(), which walks the
 * handler's command list in order. Code 0 starts the remote GPS runnable, code 2 raises the static
 * flag and starts the geofence service, and code 4 lowers the flag and cancels location jobs;
 * other codes are ignored. The flag is shared by all instances and read through isActionEnabled().
 */
package com.tellelin.manager;

import android.content.Context;

import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.RemoteGPSBts;

import java.util.Iterator;
import java.util.List;

public class ManagerGps { 
	   
	static Logger logger = Logger.getLogger("ManagerGps");
	
	private Context ctxGps = null;
	private SHTP shtpGps = null;
	private DynamicDataHandler ddhGps = null;
	private static boolean actionEnabled;
	
	@SuppressWarnings("static-access")
	public ManagerGps(Context ctxGPS, SHTP stpGPS, DynamicDataHandler ddhGPS) {
		 
		this.ctxGps = ctxGPS;
		this.shtpGps = stpGPS;
		this.ddhGps = ddhGPS;
		manager();
	}
	private void manager() {
		GpsCommand gc = null;
		List<GpsCommand> lgc =((GpsServiceHandler) ddhGps.getDataHandler()).getCmdList();
		Iterator<GpsCommand> lit = lgc.iterator();
		while(lit.hasNext()) {
			try {
				gc = lit.next();				
				switch(gc.getCommandCode()) {
				
					case 0: // enable
						RemoteGPSBts remoteGPSBts = new RemoteGPSBts(ctxGps);
						remoteGPSBts.remoteGpsBtsRunnable.start(); 						
						break; 
					case 2: // start
						actionEnabled = true;
						GeofenceServiceManager.start(ctxGps);
						break;
					case 4: // stop
						actionEnabled = false;
						LocationJob.cancelJobs();
						break;
			}
			}catch(Exception e) {
				// A failing command is logged and a Response with status 1 is built, then the loop
				// goes on to the next command.
				logger.d("", e);
				@SuppressWarnings("unused")
				Response response = new Response(shtpGps, ServicesEnumeration.GPS ,1,null);
			}
		}
	}
	
	public static boolean isActionEnabled() {
		return actionEnabled;
	}
	
	

}
