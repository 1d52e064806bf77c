/*
 * Wraps a native logger handle. GetAllMessages reads every entry through the handle, and
 * Invalidate releases it and sets it to 0, so any later read throws rather than passing a released
 * handle to native code.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.Arrays;
import java.util.List;

class ACLoggerImpl implements IACLogger {
   
   private long mHandle;
   
   ACLoggerImpl(long handle) {
      mHandle = handle;
   }

   public List<ACLogEntry> GetAllMessages() throws Exception {
      if (0 == mHandle) {
         throw new Exception("IACLogger has been invalidated.");
      }
      return Arrays.asList(ACLoggerImpl.this.nativeGetAllMessages(mHandle));
      
   }

   public void Invalidate() {
      ACLoggerImpl.this.nativeInvalidate(mHandle);
      mHandle = 0;
   }

   native ACLogEntry[] nativeGetAllMessages(long handle);
   
   native void nativeInvalidate(long handle);

}
