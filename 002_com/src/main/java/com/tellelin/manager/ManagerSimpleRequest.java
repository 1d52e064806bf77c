/*
 * Processes every command in the simple-request list in order: code 9 logs the server's deploy
 * answer, code 5 shows a server notification and acknowledges it, code 10 registers for FCM, codes
 * above 10 are logged as unknown and the rest are ignored. One try covers the whole loop, so an
 * exception in any command stops the ones after it.
 */
package com.tellelin.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.google.fcm.FCM;
import com.tellelin.gui.NPNotification;

import java.util.List;

import org.json.JSONObject;

public class ManagerSimpleRequest {
	static Logger logger = Logger.getLogger("ManagerSimpleRequest");
	private DynamicDataHandler ddhSimpleRequest = null;
	private Context ctx = null;
	private SHTP shtp = null;
	private Message msg = null;

	public ManagerSimpleRequest(Context ctx, SHTP shtp, DynamicDataHandler ddh) {
		this.ddhSimpleRequest = ddh;
		this.ctx = ctx;
		this.shtp = shtp;
		manager();
	}

	private void manager() {
		SimpleRequestCommand cmd;
		List<SimpleRequestCommand> cmdList = ((SimpleRequestServiceHandler) ddhSimpleRequest.getDataHandler()).getCmdList();
		try {
			for (int i = 0; i < cmdList.size(); i++) {
				cmd = cmdList.get(i);
				int functionCode = cmd.getFunctionCode();
				logger.d("received function code " + functionCode);
				if (functionCode == 9) {
					// Codes 9 and 5 decrement shtp.packetReceived; code 10 does not.
					shtp.packetReceived--;
					logger.d("Server answered to deploy command with " + cmd.getResult());

				} else if (functionCode == 5) {
					logger.d("Server sent notification");
					shtp.packetReceived--;
					String msg = new String(cmd.getBuffer(), "UTF-8");
					NPNotification.serverNotification(ctx, msg);
					// The acknowledgement echoes the command's id as a Long along with the
					// function code 5.
					new Response(shtp, ServicesEnumeration.SIMPLE_REQUEST, 0, Long.valueOf(cmd.getId()), 5);
				} else if (functionCode == 10) {
					String jsonString = new String(cmd.getBuffer(), "UTF-8");
					JSONObject fcmChannelIdObject = new JSONObject(jsonString);
					// The sender ID is read from the "gcmSenderId" key; a missing key makes
					// getString throw, which ends the loop.
					String fcmChannelId = fcmChannelIdObject.getString("gcmSenderId");
					FCM.register(ctx, fcmChannelId);
				} else if (functionCode > 10) {
					logger.w("Unknown simple request function: " + functionCode);
				}
			}
		} catch (Exception e) {
			logger.w("", e);
		}

	}

	/**
	 * Shows msg.obj, which must be a String, as a long toast on the looper given to the
	 * constructor.
	 */
	private final class UIHandlerMessage extends Handler {
		public static final int DISPLAY_UI_TOAST = 0;

		public UIHandlerMessage(Looper looper) {
			super(looper);
		};

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(KernelService.getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
		}
	}

}
