package com.pelvaro.work.activities;

/**
 * The state of the agent's link to its server, shown by the status notification: the command
 * channel's (KernelService.connectionState) or, for store-only accounts, the store session's
 * (MAMService). ANONYMOUS is connected before the user is known.
 */
public enum ConnectionState {
    STATE_DISCONNECTED,
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_ANONYMOUS
}
