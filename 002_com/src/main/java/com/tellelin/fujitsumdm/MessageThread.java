/*
 * Runs a looper thread whose handler receives the MDM service's replies to commands sent by
 * Manager. Each reply carries the result in arg1 and Manager's sequence number in arg2. The
 * handler looks up that number in Manager's shared pendingCommands map to find the caller's
 * reference. A test reference stores the permission outcome and build number; XML config and shell
 * references get a Response. The entry is then removed.
 */
package com.tellelin.fujitsumdm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;

import java.io.File;

public class MessageThread extends Thread {
	
	private static Logger logger = Logger.getLogger("fujitsumdm.MessageThread");
	/**
	 * Assigned on this thread and polled by Manager.init, which waits for it to be non-null before
	 * building its reply messenger.
	 */
	public Handler mHandler = null;
	
	@Override
	public void run() {
		// Must precede creating the Handler so that the handler binds to this thread's looper.
		Looper.prepare();
		
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {

				int result = msg.arg1;
				int cmdId = msg.arg2;
				
				Object cmd = Manager.pendingCommands.get(cmdId);
				if (cmd == null) {
					// should not happen
					logger.e("Could not find command index " + cmdId);
					return;
				}
				
				// References of any other type keep 0, so they get no Response and are only
				// removed.
				long commandRef = 0;
				
				if (cmd instanceof Integer) {
					commandRef = (Integer)cmd;
				}
				else if (cmd instanceof ShellCommand) {
					commandRef = ((ShellCommand)cmd).getReference();					
				}
				else if (cmd instanceof XmlConfigCommand) {
					commandRef = ((XmlConfigCommand)cmd).getReference();
				}
				
				logger.d("result for " + cmd.getClass().getSimpleName() + " command ref " + commandRef + " is " + result);
				
				// test on token, just so that the client knows that permission was tested
				if (commandRef == Manager.MSG_ID_TEST) {
					// The error is stored before the flag that Manager.init polls for.
					Manager.permissionError = result;
					Manager.permissionTested = true;
					Bundle resultBundle = (Bundle)msg.obj;
					// Version.getSdkVersion reads this build number.
					Manager.build = resultBundle.getString("param_BUILD_NO");
				}
				else if (commandRef != Manager.MSG_ID_NO_ANSW) {
					if (cmd instanceof XmlConfigCommand) {
						new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, result, Long.valueOf(commandRef), /* foreground */ true);
					}
					else if (cmd instanceof ShellCommand) {
						new Response(KernelService.shtp, ServicesEnumeration.NPC_SHELL, result, Long.valueOf(commandRef), /* foreground */ true);
						
						ShellCommand sCmd = (ShellCommand)cmd;
						// The file is deleted only after the result is reported, and a failed
						// delete is only logged.
						if (sCmd.isDeleteFile()) {
							try {
								File file = new File(sCmd.getPath());
								if (!file.delete()) {
									logger.w("could not delete " + sCmd.getPath());
								}
								else {
									logger.d("deleted " + sCmd.getPath());
								}
							} catch (Exception e) {
								logger.w("", e);
							}
						}
					}
				}
				
				Manager.pendingCommands.remove(Integer.valueOf(msg.arg2));
			}
		};

	    // Blocks here, dispatching replies to mHandler for the life of the thread.
	    Looper.loop();
	}
}
