package com.pelvaro.work.deliveryservices.storeservice.asynctask.result;

import com.pelvaro.work.Result;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;

/**
 * The outcome of DSSubscriptionTask; m_result stays null when the subscription failed.
 */
public class DSSubscribeTaskResult extends Result {
	private static final long serialVersionUID = 1L;

	public DSSubscriptionResult m_result;
}
