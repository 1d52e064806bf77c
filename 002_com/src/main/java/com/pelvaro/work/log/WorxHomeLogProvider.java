/*
 * Builds one zip of collected logs and serves it to other apps through a content URI.
 * saveSingleCompressedLogFile empties the directory from MAMAppLogProvider.getMDXLogDir, gathers
 * app log files and a CtxLog zip, and hands them to mergeAllLogsFiles, which writes Logs.zip into
 * that same directory. query and openFile then describe and open the first file that listFiles
 * returns from that directory, so the save step has to run before a client resolves
 * getCompressedLogsUri. insert, update and delete change nothing.
 */
package com.pelvaro.work.log;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ContentProvider that serves the compressed log bundle.
 */
public class WorxHomeLogProvider extends ContentProvider {

	private static final String TAG = WorxHomeLogProvider.class.getName();

	public static String AUTHORITY = "com.pelvaro.work.log.v2.WorxHomeLogProvider";
	public static String FETCH_COMPRESSED_LOG_PATH = "CompressedAppLogs";

	private static final int FETCH_COMPRESSED_LOGS = 1;
	private static final String COMPRESSED_FILE_NAME = "Logs.zip";

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	private File m_worxHomeLogFile = null;

	static {
		// Only this authority and path match; any other URI gives NO_MATCH, so getType, query and
		// openFile all return null for it.
		sUriMatcher.addURI(AUTHORITY, FETCH_COMPRESSED_LOG_PATH, FETCH_COMPRESSED_LOGS);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
			case FETCH_COMPRESSED_LOGS:
				return "application/zip";
		}

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		Logger.initialize(getContext().getApplicationContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = sUriMatcher.match(uri);
		MatrixCursor matrixCursor = null;
		switch (uriType) {
			case FETCH_COMPRESSED_LOGS:
				File logPath = MAMAppLogProvider.getMDXLogDir(getContext());
				// A missing log directory returns null, and a directory with no files also ends
				// with a null cursor, because matrixCursor is only built when listFiles finds
				// something.
				if ( logPath == null ) return null;
				File[] compressedLogFiles = logPath.listFiles();
				if (compressedLogFiles != null && compressedLogFiles.length > 0) {
					if (projection == null) {
						// With no projection the cursor gets the two OpenableColumns that clients
						// read for a file's name and size; any other requested column name gets no
						// value.
						projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
					}
					matrixCursor = new MatrixCursor(projection);
					MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
					for (String columnName : projection) {
						if (columnName.equalsIgnoreCase(OpenableColumns.DISPLAY_NAME)) {
							// The row describes only element 0 of listFiles, the same file that
							// openFile opens.
							rowBuilder.add(compressedLogFiles[0].getName());
						} else if (columnName.equalsIgnoreCase(OpenableColumns.SIZE)) {
							rowBuilder.add((int) compressedLogFiles[0].length());
						}
					}
				}
				break;
		}
		return matrixCursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor parcelFileDescriptor = null;
		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
			case FETCH_COMPRESSED_LOGS:
				File logPath = MAMAppLogProvider.getMDXLogDir(getContext());
				if ( logPath == null ) return null;
				File[] compressedLogFiles = logPath.listFiles();
				if (compressedLogFiles != null && compressedLogFiles.length > 0) {
					try {
						// The descriptor is always read-only, whatever mode was passed; if the
						// file cannot be opened, the error is logged and null is returned.
						parcelFileDescriptor = ParcelFileDescriptor.open( compressedLogFiles[0], ParcelFileDescriptor.MODE_READ_ONLY);
					} catch ( FileNotFoundException e) {
						CtxLog.Error(TAG, "MDX Compressed log file not found", e ) ;
					}
				}
				break;
		}
		return parcelFileDescriptor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public static Uri getCompressedLogsUri(){
		Builder builder = new Builder();
		builder.scheme( ContentResolver.SCHEME_CONTENT );
		builder.authority( AUTHORITY );
		builder.path( FETCH_COMPRESSED_LOG_PATH );
		return builder.build();
	}

	/**
	 * Merge all files in Zip
	 * @param context
	 * @param files
	 * @return A zipped log file.
	 */
	public static File mergeAllLogsFiles( Context context, List<File> files ) {
		File target = null;

		if (files == null || files.isEmpty()) return null;

		File path = MAMAppLogProvider.getMDXLogDir(context);
		if ( path == null ) return null;

		ZipOutputStream zipOutputStream = null;
		try {
			// Logs.zip is created inside the same directory that the provider reads, and any
			// existing file of that name is overwritten.
			target = new File(path, COMPRESSED_FILE_NAME);
			zipOutputStream = new ZipOutputStream(new FileOutputStream(target));

			for (File file : files) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					CtxLog.Info(TAG, "Zipping file: " + file.getName());
					// Each entry is named by the file's name alone, so the folder structure of the
					// sources is not kept in the archive.
					zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
					CtxIoUtils.copy(inputStream, zipOutputStream);
				} catch(IOException e) {
					// A failure on one source file is only logged, and the loop goes on with the
					// next file.
					CtxLog.Error(TAG, "IOException while reading zip file : " + file.getName() + " : " + e.getMessage());
				} finally {
					// The entry is closed in finally so that the next putNextEntry starts a new
					// entry; an IOException thrown here reaches the outer catch.
					zipOutputStream.closeEntry();
					CtxIoUtils.closeStreamQuietly(inputStream);
				}
				// Each source file is deleted once it has been processed, whether or not its copy
				// succeeded.
				CtxLog.Debug1(TAG, "File " + file.getName() + " deletion " + (file.delete() ? "Successful" : "failed"));
			}
			zipOutputStream.finish();
		} catch (IOException e) {
			CtxLog.Error(TAG, "IOException while creating zip file: " + e.getMessage());
			// On an outer failure the partly written archive is deleted and null is returned, so
			// callers never get a truncated zip.
			if ( target != null ) {
				CtxLog.Debug1(TAG, "File " + target.getName() + " deletion " + (target.delete() ? "Successful" : "failed"));
				target = null;
			}
		} finally {
			CtxIoUtils.closeStreamQuietly(zipOutputStream);
		}
		return target;
	}

	/**
	 * Collects the MDX and CtxLog logs and merges them into a single zip file.
	 * @param context
	 * @param mamActivityId
	 * @param modifiedFlag
	 * @return file
	 */
	public static File saveSingleCompressedLogFile( Context context, String mamActivityId, boolean modifiedFlag) {
		File path = MAMAppLogProvider.getMDXLogDir(context);
		if ( path == null ) return null;
		// Clearing the directory first removes any earlier Logs.zip, so the provider's first-file
		// lookup sees only this run's output.
		Utils.emptyFolder(path);
		List<File> fetchLogFilesList = new ArrayList<File>();

		//---MDX Logs---//
		if (!TextUtils.isEmpty(mamActivityId) && !modifiedFlag) {
			// App logs are fetched only when mamActivityId is non-empty and modifiedFlag is false.
			final File mdxLogsFile = MAMAppLogProvider.fetchAppLogs(context, mamActivityId);
			if (mdxLogsFile != null) {
				fetchLogFilesList.add(mdxLogsFile);
				// Logs of dependent apps follow the main app log file in the list, so they are
				// zipped in that order.
				final List<File> allMDXLogsFiles = MAMAppLogProvider.collectDependentAppLogs(context, mamActivityId,mdxLogsFile);
				for (File file : allMDXLogsFiles) {
					fetchLogFilesList.add(file);
				}
			} else {
				Logger.e("WorxHomeLogProvider:getAndSaveSingleCompressedLogFile", "MDX log fetching failed");
			}
		}
		//---CNT Logs-----//
		Logger.addSupportBundleFiles(context);
		// The CtxLog archive is added only when it was produced and exists on disk.
		final File ctxLogZipFile = CtxLog.zipLogFiles();
		if (ctxLogZipFile != null && ctxLogZipFile.exists()) {
			fetchLogFilesList.add(ctxLogZipFile);
		}

		// If no files were collected, mergeAllLogsFiles returns null.
		return  mergeAllLogsFiles( context, fetchLogFilesList);
	}

}
