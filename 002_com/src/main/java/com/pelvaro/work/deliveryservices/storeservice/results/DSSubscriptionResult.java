package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionConflictParser;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionResultParser;

/**
 * The store server's answer to a subscription update: a subscription result or a conflict
 * (at most one of them is set).
 */
public class DSSubscriptionResult {
	public SubscriptionResultParser subscriptionResponse;
	public SubscriptionConflictParser conflictResponse;
}
