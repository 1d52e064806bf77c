package com.cisco.anyconnect.vpn.jni;

/**
 * Imports localization data into the native client: an archive of translations, or the data that a
 * secure gateway serves. One import runs at a time (CanImport); its result comes back through
 * IACImporterCB. After Invalidate the importer is no longer usable.
 */
public interface IACImporter {

   interface IACImporterCB {
      void ImportL10nArchiveCB(boolean result);
      void ImportSGL10nDataCB(boolean result);
   }

   boolean CanImport();
   boolean RequestImportL10nArchive(String archivePath);
   boolean RequestImportSGL10nData(String fileName, String serverAddress);
   void Invalidate();
}
