package com.melveren.npcommon;

/**
 * Marks the object that a command carries to be told of the answer to it; the service handler
 * takes it from the command (CommandMessageBase.getCallback).
 */
public interface ServiceResponseCallback {
}
