/*
 * Turns a Knox attestation result broadcast into a call to AttestationCheck.setResult. onReceive
 * accepts the result under two action names, one in the com.samsung.android.knox namespace and one
 * in com.sec.enterprise.knox. For either, it reads the result code, the error message and the raw
 * attestation bytes from the matching extras.
 */
package com.tellelin.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.tellelin.samsungmdm.AttestationCheck;

/**
 * Receives broadcasts with a Knox attestation result.
 *
 */
public class KnoxAttestationReceiver extends BroadcastReceiver {
	
    private static Logger logger = Logger.getLogger("KnoxAttestationReceiver");

    /**
     * Receives and processes Knox attestation response. Stores data and result
     * @param context This device's Context.
     * @param intent Intent is given attestation result.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			
			// Any other action is ignored. A null action or missing extras throws here or below
			// and lands in the catch, which only logs, so AttestationCheck is not updated.
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if (action.equals("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT")) 
			{
			    // Bundle.getInt yields 0 when the result extra is absent.
			    int result = bundle.getInt("com.samsung.android.knox.intent.extra.RESULT");
			    String msg = bundle.getString("com.samsung.android.knox.intent.extra.ERROR_MSG");
			    byte[] rawData = bundle.getByteArray("com.samsung.android.knox.intent.extra.ATTESTATION_DATA");
				AttestationCheck.setResult(result, rawData, msg);	
			}
			else  if (action.equals("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT")) 
			{
			    int result = bundle.getInt("com.sec.enterprise.knox.intent.extra.RESULT");
			    String msg = bundle.getString("com.sec.enterprise.knox.intent.extra.ERROR_MSG");
			    byte[] rawData = bundle.getByteArray("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
				AttestationCheck.setResult(result, rawData, msg);	
			}
	
        } catch (Exception e) { 
           logger.e("",e); 
        }
    }
    
}
