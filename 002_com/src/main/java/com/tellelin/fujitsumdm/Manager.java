package com.tellelin.fujitsumdm;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.work.log.Logger;
import com.tellelin.communication.SHTP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manager {

	private static Logger logger = Logger.getLogger("fujitsumdm.Manager");
	private static Messenger mServiceMessenger;
	private static Messenger mSelfMessenger;
	private static MessageThread msgThread;
	protected static boolean permissionTested = false;
	protected static int permissionError = -1;
	protected static String build = null;
	
	/**
	 * Maps the sequence id sent in msg.arg2 to the caller's reference; MessageThread removes the
	 * entry once the reply is handled.
	 */
	protected static ConcurrentHashMap<Integer, Object> pendingCommands = new ConcurrentHashMap<Integer, Object>();
	private static int pendingCommandsSequence = 0;
	
	/**
	 * Negative references are reserved: TEST marks the permission probe, NO_ANSW suppresses
	 * reporting, DRY_RUN builds bundles without sending.
	 */
	public static final int MSG_ID_TEST = -1;
	public static final int MSG_ID_NO_ANSW = -2;
	public static final int MSG_ID_DRY_RUN = -3;

	/**
	 * Establishes a link to the mdm service so that settings can be applied.
	 * Tests if the current process has enough permission for the mdm service to apply settings.
	 * @param context
	 * @throws Exception
	 */
	protected synchronized static void init(Context context) throws Exception {
		
		// msgThread is set as soon as it starts and is reused by a later call; init only
		// returns at once after the permission test has passed.
		if (msgThread != null && permissionError == 0) {
			return; // init was already run
		}
		IBinder binder;
		try {
			Class<?> FujitsuAPI = Class.forName("com.fujitsu.mobilephone.facm.AccessControlManager");
			Object acm = context.getSystemService("acm");
			binder = (IBinder) FujitsuAPI.getMethod("getBinder").invoke(acm);
		} 
		catch (Exception e) {
			logger.e("init", e);
			throw e;
		}
		
		if (msgThread == null) {
			msgThread = new MessageThread();
			msgThread.start();
		}
		
		// Waits up to 20 × 200 ms = 4 s for the thread to create its Handler.
		for (int nSleep = 0; nSleep < 20; nSleep++) {
			SHTP.Sleep(200);
			if (msgThread.mHandler != null) {
				break;
			}
		}
		
		// checks that we have control on the messages
		if (msgThread.mHandler == null) {
			throw new Exception("msgThread.mHandler is null");
		}
		
		// Both messengers must exist before sendCommand, which uses them.
		mServiceMessenger = new Messenger(binder);
		mSelfMessenger = new Messenger(msgThread.mHandler);
		
		// checks that the command will be accepted
		Bundle bundle = new Bundle();
		bundle.putString("ClassName", "FExtension/Info#get_inventory_data");
		// The reply is handled on msgThread, which sets permissionError and permissionTested and
		// stores the build number.
		permissionTested = false;
		permissionError = -1;
		sendCommand(bundle, MSG_ID_TEST);
		
		// Another 4 s wait at most; with no reply permissionError stays -1 and init throws.
		for (int nSleep = 0; nSleep < 20; nSleep++) {
			SHTP.Sleep(200);
			if (permissionTested) {
				break;
			}
		}
		if (permissionError != 0) {
			throw new Exception("Fujitsu MDM error=" + permissionError);
		}
		logger.i("Fujitsu MDM init done");
	}
	
	/**
	 * Sends a command asynchronously without waiting for the result.
	 * @param params
	 * @param reference
	 * @throws RemoteException 
	 */
	private synchronized static void sendCommand(Bundle params, Object reference) throws RemoteException {
		// Pre-increment makes the first id 1; the id travels in arg2 and comes back in the reply.
		pendingCommands.put(++pendingCommandsSequence, reference);
		Message msg = Message.obtain();
		msg.what=0;
		msg.arg2 = pendingCommandsSequence;
		msg.obj = params;
		msg.replyTo = mSelfMessenger;
		// only the policy name is logged, the parameters may contain secrets
		logger.d("Fujitsu MDM command: " + params.getString("ClassName"));
		mServiceMessenger.send(msg);
	}
	
	/**
	 * Sends a list of commands asynchronously without waiting for the results.
	 * Only reports the result of the last one.
	 * @param list
	 * @param reference
	 * @throws RemoteException
	 */
	private synchronized static void sendCommands(ArrayList<Bundle> list, Object reference) throws RemoteException {
		// An empty list throws here, so an empty policy array never reaches the service.
		Bundle lastCommand = list.get(list.size() - 1);
		for (Bundle command : list) {
			// Identity comparison: only the last Bundle carries the caller's reference; earlier
			// ones get NO_ANSW and their results are not reported.
			if (command == lastCommand) {
				sendCommand(command, reference);
			}
			else {
				sendCommand(command, MSG_ID_NO_ANSW);
			}
		}
	}
	
	/**
	 * Sends a single command from a JSON policy.
	 * @param policy
	 * @param reference
	 * @throws Exception
	 */
	protected synchronized static void applyConfiguration(JSONObject policy, Object reference) throws Exception {
		
		JSONArray list = new JSONArray();
		list.put(policy);
		applyConfiguration(list, reference);
	}
	
	/**
	 * Sends several commands from a JSON array; only the last result is reported.
	 * @param policies
	 * @param reference
	 * @throws Exception
	 */
	protected synchronized static void applyConfiguration(JSONArray policies, Object reference) throws Exception {
		
		boolean debug = Logger.isDebugEnabled();
		
		ArrayList<Bundle> beforeList = new ArrayList<Bundle>();
		
		for (int nPolicy = 0; nPolicy < policies.length(); nPolicy++) {
			JSONObject policy = policies.getJSONObject(nPolicy);
			
			Bundle bundle = new Bundle();
			
			String policyName = policy.getString("name");
			JSONObject params = policy.getJSONObject("params");
			
			bundle.putString("ClassName", policyName);
			if (debug) logger.d("policy name = " + policyName);
			
			Iterator<String> it = params.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object json_value = params.get(key);
				if (debug) logger.d("key = " + key);
				
				if (json_value instanceof JSONArray) {
					
					// multi-value
					// could be a string array or an array of bundles
					
					JSONArray json_array = (JSONArray)json_value;

					ArrayList<String> stringArrayList = new ArrayList<String>();
					ArrayList<Bundle> bundleArrayList = new ArrayList<Bundle>();

					for (int nValue = 0; nValue < json_array.length(); nValue++) {
						Object object = json_array.get(nValue);

						if (object instanceof JSONObject) {
							
							// collection of key/value pairs
							
							Bundle intBundle = new Bundle();
							JSONObject sub_param = (JSONObject)object;

							Iterator<String> sub_it = sub_param.keys();
							if (debug) logger.d("new sub-bundle");

							while (sub_it.hasNext()) {
								String subKey = sub_it.next();
								// Nested values are always stored as strings, whatever their JSON
								// type.
								String stringValue = sub_param.get(subKey).toString();
								intBundle.putString(subKey, stringValue);
								if (debug) logger.d("sub-key = " + subKey + ", sub-value = " + hideSecret(subKey,stringValue));
							}
							
							bundleArrayList.add(intBundle);
						}
						else {
							
							// just one value
							
							String stringValue = object.toString();
							stringArrayList.add(stringValue);
							
							if (debug) logger.d("string = " + hideSecret(key,stringValue));
						}
					}
					
					// In a mixed array the strings win and the objects are dropped; an empty array
					// throws.
					if (!stringArrayList.isEmpty()) {
						bundle.putStringArrayList(key, stringArrayList);
					}
					else if (!bundleArrayList.isEmpty()) {
						bundle.putParcelableArrayList(key, bundleArrayList);
					}
					else {
						throw new Exception("No recognized data for " + key + "/" + json_value);
					}
				}
				else {
					
					// just one value
					
					String stringValue = json_value.toString();
					bundle.putString(key, stringValue);
					if (debug) logger.d("value = " + hideSecret(key,stringValue));
				}
			}
			
			beforeList.add(bundle);
		}

		// The bundles are still built and validated in a dry run. A null reference throws here.
		if (reference.equals(MSG_ID_DRY_RUN)) {
			return;
		}
		sendCommands(beforeList, reference);
	}
	
	private static String hideSecret(String key, String value) {
		
		// Case-sensitive suffix match; only the debug log is masked, never the sent value.
		if (key.endsWith("_PW") || key.endsWith("SECRET")) {
			return "******";
		}
		else {
			return value;
		}
	}
}
