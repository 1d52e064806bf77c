package com.pelvaro.work.deliveryservices.asynctasks.result;

import android.content.Context;

/**
 * What DSSubscriptionTask subscribes: the app's row id, the update type and the data mode.
 */
public class DSSubscriptionParams {
	public int appRowId;
	public String updateType;
	public String updateMode;
	public Context context;

	public DSSubscriptionParams(int appRowId, String updateType, String updateMode, Context context) {
		this.appRowId = appRowId;
		this.updateType = updateType;
		this.updateMode = updateMode;
		this.context = context;
	}
}
