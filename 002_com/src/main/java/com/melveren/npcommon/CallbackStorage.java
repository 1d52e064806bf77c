package com.melveren.npcommon;

/**
 * How the callbacks of a service's requests are kept until the answer arrives: in order of sending
 * (QUEUE), by the request's reference (MAP), or by reference when the command has one and in order
 * otherwise (QUEUE_OR_MAP).
 */
public enum CallbackStorage {
	QUEUE, MAP, QUEUE_OR_MAP
}
