package com.cisco.anyconnect.vpn.jni;

import java.util.List;

/**
 * The native client's message log (IVpnApi.GetACLogger). GetAllMessages throws once the logger has
 * been invalidated.
 */
public interface IACLogger {
   List<ACLogEntry> GetAllMessages() throws Exception;
   void Invalidate();
}
