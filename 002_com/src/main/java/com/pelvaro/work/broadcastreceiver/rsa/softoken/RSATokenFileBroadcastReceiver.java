/*
 * Forwards a fixed-action broadcast to a refresh callback. The static sender fires an Intent
 * carrying only that action. Each registered instance of this receiver passes every delivery to
 * the callback it was constructed with.
 */
package com.pelvaro.work.broadcastreceiver.rsa.softoken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.rsa.softtoken.IRefreshRSASoftoken;

public class RSATokenFileBroadcastReceiver extends BroadcastReceiver {
	
    IRefreshRSASoftoken m_callback;
    public RSATokenFileBroadcastReceiver(IRefreshRSASoftoken callback){
    	this.m_callback = callback;
    }

	public static final String RSA_UNIQUE_ID_FILE_REFRESH_INTENT = "citrix.rsa.intent.action.TOKENFILE_REFRESH";

	public static void sendRSATokenFileRefreshBroadcast(Context context) {
		final Intent intent = new Intent();
		// The Intent has no target component or extras, so which receivers get it depends only on
		// this action string.
		intent.setAction(RSA_UNIQUE_ID_FILE_REFRESH_INTENT);
		context.sendBroadcast(intent);
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		m_callback.refreshRSASoftoken();
	}

}
