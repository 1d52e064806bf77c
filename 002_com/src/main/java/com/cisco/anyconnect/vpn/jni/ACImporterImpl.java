package com.cisco.anyconnect.vpn.jni;

/**
 * Wraps a native localization importer handle (made by VpnApiImpl's vpnCreateImporter); a handle of 0
 * marks the wrapper as invalid, and every request then fails without reaching native code.
 */
class ACImporterImpl implements IACImporter {

   private long mHandle;

   ACImporterImpl(long handle) {
      mHandle = handle;
   }

   public boolean CanImport() {
      return 0 != mHandle && nativeCanImport(mHandle);
   }

   public boolean RequestImportL10nArchive(String archivePath) {
      return 0 != mHandle && nativeRequestImportL10nArchive(mHandle, archivePath);
   }

   public boolean RequestImportSGL10nData(String fileName, String serverAddress) {
      return 0 != mHandle && nativeRequestImportSGL10nData(mHandle, fileName, serverAddress);
   }

   public void Invalidate() {
      if (0 != mHandle) {
         nativeInvalidate(mHandle);
         mHandle = 0;
      }
   }

   native boolean nativeCanImport(long handle);

   native boolean nativeRequestImportL10nArchive(long handle, String archivePath);

   native boolean nativeRequestImportSGL10nData(long handle, String fileName, String serverAddress);

   native void nativeInvalidate(long handle);
}
