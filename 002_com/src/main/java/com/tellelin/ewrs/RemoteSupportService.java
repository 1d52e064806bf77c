package com.tellelin.ewrs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellelin.R;
import com.tellelin.ewrs.webmodule.rs.MessageActivity;
import com.tellelin.ewrs.webmodule.rs.RemoteSupportModule;
import com.tellelin.ewrs.webserver.IWebModule;
import com.tellelin.ewrs.webserver.WebServer;

import java.io.IOException;

public class RemoteSupportService extends Service implements Runnable {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate(){
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent == null)
			intent = new Intent();
		super.onStart(intent, startId);

		String action = intent.getStringExtra("Action");
		if(action!=null && action.equalsIgnoreCase("chat"))
			onStartChat();
		else if(ws!=null) {
			ewlog.trace("Server was already started....");
		}
		else{
			String ip = intent.getStringExtra("IP");
			if(ip == null || ip.length() == 0)
				ip = "localhost";
			int port = intent.getIntExtra("Port", 1080);
			int backlog = intent.getIntExtra("Backlog", 10);

			ewlog.trace("Server started....,port=",port);
			ws = new WebServer(this, ip, port, backlog);

			ws.setModule("req", new RemoteSupportModule());
			new Thread(this).start();
		}
	}
	@Override
	public void onDestroy(){
		if(ws != null)
			ws.stopServer();
		ws = null;
	}

	public static boolean isRunning(){
		return (ws == null?false : ws.is_server_running);
	}

	@Override
	public void run() {
		try{
			ws.runServer();
		}catch(IOException e){
			ewlog.error(e);
		}
		ewlog.trace("Server stopped....");
	}

	private static WebServer ws = null;

	private void onStartChat() {
		ewlog.trace("RemoteSupportService::onStartChat");
		boolean ok = false;
		if (ws!=null) {
			IWebModule m = ws.getModule("req");
			ok = (m != null && m.ctrl(RemoteSupportModule.CTRL_START_CHAT, 0, 0, null)==0);
		}
		if(!ok) {
			MessageActivity.showMessage(this, R.string.chat_error_1, R.string.chat_title, MessageActivity.MB_OK);
		}
	}
}
