/*
 * Talks to a per-app content provider to fetch, delete and configure that app's diagnostic logs.
 * The provider is reached through an authority made of the target package name plus a fixed
 * suffix. Instance methods build a URI for one of three paths and call delete or update on it,
 * logging and swallowing any exception. fetchAppLogs copies the app's compressed log into a
 * private directory and only then deletes the app's copy. collectDependentAppLogs reads a
 * dependency list from that zip and fetches logs from each listed package, going one level deep.
 */
package com.pelvaro.work.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvaro.work.util.CtxIoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class MAMAppLogProvider
{
  private static final Logger m_logger = Logger.getLogger(MAMAppLogProvider.class);

  /**
   * The package name, a dot and this suffix form the authority, so each target app is reached
   * through its own provider.
   */
  private static final String AUTHORITIES = "com.pelvaro.managedApp.Diag";

  private static final String MDX_FETCH_LOG_ERROR = "Unable to fetch logs from Application";

  /**
   * Compressed logs are read and deleted, raw log files are only deleted, and logging parameters
   * are updated or deleted.
   */
  private static final String LOG_FILES_PATH = "logFiles";

  private static final String COMPRESSED_LOG_FILE_PATH = "compressedLogs";

  private static final String LOGGING_PARAMS_PATH = "loggingParams";

  public static final String MDX_LOG_FOLDER = "MDXLogs";

  private static final String DEVICE_AND_APP_INFO_FILE_NAME = "Device_And_AppInfo.txt";

  private ContentResolver m_contentResolver;

  private String m_packageName;

  public MAMAppLogProvider(Context context, String packageName)
  {
    m_contentResolver = context.getContentResolver();
    m_packageName = packageName;
  }

  public Uri getMAMAppLogFileUri()
  {
    return getUriForPath(COMPRESSED_LOG_FILE_PATH);
  }

  public void deleteCompressedLogs()
  {
    Uri uri = getUriForPath(COMPRESSED_LOG_FILE_PATH);
    try
    {
      m_contentResolver.delete(uri, null, null);
    }
    catch (Exception e)
    {
      m_logger.e("deleteCompressedLogs", e);
    }
  }

  public void deleteLogs()
  {
    Uri uri = getUriForPath(LOG_FILES_PATH);
    try
    {
      m_contentResolver.delete(uri, null, null);
    }
    catch (Exception e)
    {
      m_logger.e("deleteLogs", e);
    }

  }

  public void resetLoggingToPolicyDefaults()
  {
    Uri uri = getUriForPath(LOGGING_PARAMS_PATH);
    try
    {
      m_contentResolver.delete(uri, null, null);
    }
    catch (Exception e)
    {
      m_logger.e("resetLoggingToPolicyDefaults", e);
    }
  }

  /**
   * Only the level and the targets are sent, under the keys DefaultLoggerLevel and
   * DefaultLoggerOutput; the boolean flags are not sent.
   */
  public void updateLogSettings(LogSettings logSettings)
  {
    ContentValues values = new ContentValues();
    values.put("DefaultLoggerLevel", logSettings.m_logLevel);
    values.put("DefaultLoggerOutput", logSettings.m_logTargets);

    Uri uri = getUriForPath(LOGGING_PARAMS_PATH);
    try
    {
      m_contentResolver.update(uri, values, null, null);
    }
    catch (Exception e)
    {
      m_logger.e("updateLogSettings", e);
    }
  }

  private Uri getUriForPath(String path)
  {
    // With no package there is no authority, so null is returned and callers pass it straight to
    // the resolver.
    if (m_packageName == null)
      return null;

    Uri.Builder builder = new Uri.Builder();

    builder.scheme("content");
    builder.authority(m_packageName + "." + AUTHORITIES);
    builder.path(path);
    return builder.build();
  }

  public static File getMDXLogDir(Context context)
  {
    // The mkdir branch covers a directory that still does not exist; if that also fails, null is
    // returned, which fetchAppLogs treats as failure.
    File mdxLogDir = context.getDir(MDX_LOG_FOLDER, Context.MODE_PRIVATE);
    if (!mdxLogDir.exists())
    {
      if (!mdxLogDir.mkdir())
      {
        Logger.e("getMDXLogDir", "MDXLog folder creation error");
        mdxLogDir = null;
      }

    }
    return mdxLogDir;
  }

  public static File fetchAppLogs(Context context, String packageName)
  {
    m_logger.i("fetchAppLogs called for package " + packageName);

    File mdxLogDir = getMDXLogDir(context);
    if (mdxLogDir == null)
      return null;

    MAMAppLogProvider logProvider = new MAMAppLogProvider(context, packageName);
    Uri logUri = logProvider.getMAMAppLogFileUri();

    InputStream is = null;
    FileOutputStream fos = null;
    File destLogFile = null;
    Cursor cursor = null;
    try
    {
      cursor = context.getContentResolver().query(logUri, null, null, null, null);
      // A missing or empty cursor means no log file is on offer, so the fetch fails before
      // anything is written.
      if (cursor == null || !cursor.moveToFirst())
        throw new FetchLogException(MDX_FETCH_LOG_ERROR);

      // copy log file to the log folder
      String destinationFile = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

      is = context.getContentResolver().openInputStream(logUri);
      File candidateFile = new File(mdxLogDir, destinationFile);
      // The file name comes from the provider, so it must resolve inside the log directory. A name
      // such as ../x fails this test, and the trailing separator stops a sibling directory whose
      // name only begins the same way.
      if (!candidateFile.getCanonicalPath().startsWith(mdxLogDir.getCanonicalPath() + File.separator))
        throw new FetchLogException(MDX_FETCH_LOG_ERROR);
      // destLogFile is assigned only after the check, so the catch block can delete only a file
      // that lies inside the log directory.
      destLogFile = candidateFile;
      fos = new FileOutputStream(destLogFile);
      byte[] buf = new byte[4096];
      int len;
      while ((len = is.read(buf)) > 0)
      {
        fos.write(buf, 0, len);
      }
      fos.flush();
    }
    catch (Exception e)
    {
      m_logger.e("fetchAppLogs", e);
      // A partly written file is removed so that callers never receive a truncated log; null
      // signals the failure.
      if (destLogFile != null)
        destLogFile.delete();
      return null;
    }
    finally
    {
      CtxIoUtils.closeStreamQuietly(is);
      CtxIoUtils.closeStreamQuietly(fos);

      if (cursor != null)
        cursor.close();
    }

    // the app's compressed logs are removed only after a successful copy
    new MAMAppLogProvider(context, packageName).deleteCompressedLogs();
    return destLogFile;
  }

  /**
   * A single entry equal to none, in any case, means no dependencies: dependentOnApps=none yields
   * [none], which becomes null.
   */
  private static String[] analyzeForDependentApps(String packageName, File appLogFile)
  {
    String[] dependentApps = null;
    dependentApps = extractDependentAppsPackageNames(appLogFile);
    if (dependentApps != null)
    {
      if (dependentApps.length == 1 && dependentApps[0].equalsIgnoreCase("none"))
        dependentApps = null;
    }
    return dependentApps;
  }

  /**
   * Each file entry whose name contains the info file name is read line by line. The first line
   * that contains dependentonapps, ignoring case, is split on commas: DependentOnApps=com.a,com.b
   * gives [com.a, com.b].
   */
  private static String[] extractDependentAppsPackageNames(File log)
  {
    String[] packageNames = null;
    ZipFile zip = null;
    BufferedReader reader = null;
    try
    {
      zip = new ZipFile(log);
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements())
      {
        ZipEntry e = entries.nextElement();
        if (e.isDirectory())
          continue;
        else if (!e.getName().contains(DEVICE_AND_APP_INFO_FILE_NAME))
          continue;

        reader = new BufferedReader(new InputStreamReader(zip.getInputStream(e)));
        String line = null;
        while ((line = reader.readLine()) != null)
        {
          if (line.toLowerCase(Locale.US).contains("dependentonapps"))
          {
            String[] keyValue = line.split("=");

            // A line such as key= splits into one element because trailing empty strings are
            // dropped, so it is skipped.
            if (keyValue.length != 2)
              continue;

            packageNames = keyValue[1].split(",");
            // The break ends only this entry's line loop, so a later matching entry can still
            // replace packageNames.
            break;
          }
        }
        reader.close();
        reader = null;
      }
      zip.close();
      zip = null;
    }
    catch (ZipException e)
    {
      m_logger.e("extractDependentAppsPackageNames", e);
    }
    catch (IOException e)
    {
      m_logger.e("extractDependentAppsPackageNames", e);
    }
    finally
    {
      try
      {
        if (zip != null)
          zip.close();
        zip = null;
      }
      catch (Exception e)
      {
      }

      try
      {
        if (reader != null)
          reader.close();
        reader = null;
      }
      catch (Exception e)
      {
      }
    }
    return packageNames;
  }

  public static ArrayList<File> collectDependentAppLogs(Context context, String packageName, File appLogFile)
  {
    // check for dependent app logs in the log file : attach them if
    // available
    String[] dependentApps = analyzeForDependentApps(packageName, appLogFile);
    // The list is returned even when it is empty. Each successful fetch also deletes that app's
    // compressed logs.
    ArrayList<File> depAppLogFiles = new ArrayList<File>();
    if (dependentApps != null)
    {
      for (String pkg : dependentApps)
      {
        // fetch log files for the dependent app
        File logFile = MAMAppLogProvider.fetchAppLogs(context, pkg);
        if (logFile != null)
        {
          depAppLogFiles.add(logFile);
          m_logger.d("MDX app logs fetched successfully for " + pkg);
        }
        else
        {
          m_logger.e("MDX app logs fetching failed for " + pkg);
        }
      }
    }
    return depAppLogFiles;
  }
}
