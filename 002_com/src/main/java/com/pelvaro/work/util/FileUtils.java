/*
 * Deletes app files and directories, reads whole files into memory and copies streams into files.
 * clearFilesAfterDelete passes the PATHS_TO_CLEAR names to deleteDirList, which resolves each one
 * under the app's data directory and empties it through the recursive deleteAllFiles. Each entry
 * is removed by deleteOrLegacyDelete, which uses Files.delete or File.delete depending on API
 * level. Failures are logged and returned as false or null. readFile is the exception: it lets
 * IOException reach its caller.
 */
package com.pelvaro.work.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	private static final Logger m_logger = Logger.getLogger(FileUtils.class);

	/**
	 * Either path may be null or empty, which skips that part. Only the temp directory's direct
	 * children are deleted, so the directory itself is removed only when none of them was a
	 * non-empty subdirectory.
	 */
	public static void deleteFiles(String tempDirPath, String apkPath) {

		if (!TextUtils.isEmpty(tempDirPath)) {
			File tempDir = new File(tempDirPath);
			if (tempDir.exists()) {
				for (File file: tempDir.listFiles()) {
					file.delete();
				}
				boolean isDirDeleted = tempDir.delete();
				m_logger.d("Temp Directory Deleted ? " + isDirDeleted);
			}
		} 
		
		if (!TextUtils.isEmpty(apkPath)) {
			File apkFile = new File(apkPath);
			if (apkFile.exists()) {
				// The parent is taken before the APK is deleted. It is removed too when its name
				// contains MAM_APK, for example a folder named mamapk_7 holding the APK, and that
				// delete succeeds only if the folder is then empty.
				File parentDir = apkFile.getParentFile();
				Boolean deleted = apkFile.delete();
				m_logger.d("Apk File Deleted ? " + deleted);
				if (parentDir.isDirectory() && parentDir.getName().contains(FileUtils.MAM_APK)) {
					parentDir.delete();
				}
			} 
		}
		
	}

	public static final String MAM_APK = "mamapk_";
	
	/**
	 * Names are relative to the parent of getFilesDir, so "cache" resolves to the folder beside
	 * files in the app's data directory.
	 */
	static final String[] PATHS_TO_CLEAR = {
		"app_shared_prefs",
		"app_webview",
		"shared_prefs",
		"databases",
		"cache",
		"files",
	};

	/*
	 * delete files in PATHS_TO_CLEAR
	 *
	 * Can only delete as the app's user
	 */
	public static void clearFilesAfterDelete(Context context) {
		deleteDirList(context, PATHS_TO_CLEAR);
	}

	static void deleteDirList(Context context, String[] pathsToClear) {
		for (String pathToClear : pathsToClear) {
			m_logger.d("deleting " + pathToClear);
			if (!deleteAllFiles(context, pathToClear)) {
				m_logger.e("Error while deleting folder: " + pathToClear);
			}
		}
	}

	/**
	 * Only the contents are removed; the resolved directory itself is kept.
	 */
	static boolean deleteAllFiles(Context context, String pathToClear) {
		File parentDir = new File(context.getFilesDir().getParent() + File.separator + pathToClear);
		m_logger.d("delete all files from " + pathToClear);
		return deleteAllFiles(parentDir);
	}

	/**
	 * Empties parentDir depth first: a subdirectory is emptied by recursion before it is deleted
	 * itself. The non-short-circuit &= keeps deleting after a failure, so one locked file still
	 * lets the rest go while the result becomes false.
	 */
	static boolean deleteAllFiles(File parentDir) {
		// A missing directory counts as unsuccessful
		boolean allDeletesSuccessful = parentDir.exists();
		if (allDeletesSuccessful) {
			File[] files = parentDir.listFiles();
			if (files != null){
				for (File file : files){
					if (file.isDirectory()){
						m_logger.d("removing all files from directory " + file.getName());
						allDeletesSuccessful &= deleteAllFiles(file);
					}
					allDeletesSuccessful &= deleteOrLegacyDelete(file);
				}
			}
		}
		String status = (allDeletesSuccessful? "successfully deleted all files in " : "unable to delete all files in ") + 
				parentDir.getName();
		m_logger.d(status);
		return allDeletesSuccessful;
	}

	/**
	 * Files.delete signals failure by throwing IOException, for example when a directory is not
	 * empty. That is turned into false here to match legacyDelete.
	 */
	static boolean deleteOrLegacyDelete(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				m_logger.d("Android O or later - use Files.delete()");
				Files.delete(Paths.get(file.getAbsolutePath()));
				m_logger.d("file delete was successful");
				return true;
			} catch (IOException e) {
				return false;
			}
		} else {
			return legacyDelete(file);
		}
	}

	/**
	 * Only a SecurityException is caught; other failures come back as false from File.delete.
	 */
	static boolean legacyDelete(File file) {
		boolean deleteStatus;
		try {
			deleteStatus = file.delete();
		} catch (SecurityException e) {
			m_logger.e("exception while deleting file " + file.getName(), e);
			deleteStatus = false;
		}
		if (deleteStatus) {
			m_logger.d("legacy file delete was successful");
		} else {
			m_logger.e("unable to delete file " + file.getName());
		}
		return deleteStatus;
	}

	public static void delete(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			boolean isDeleted = file.delete();
			if (isDeleted) {
				m_logger.v("Deleted the file" + file.getAbsolutePath());
			} else {
				m_logger.v("Given file does not exist. Couldn't delete it");
			}
		}
	}

	/**
	 * Returns the whole file, or null when it cannot be opened or read, since
	 * FileNotFoundException is also an IOException.
	 */
	public static byte[] read(String path) {
		File file = new File(path);
		m_logger.v("Reading a file named : " + file.getAbsolutePath());

		byte[] fileContents = null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			fileContents = IOUtils.toByteArray(in);

		} catch (IOException e) {
			m_logger.e("IOException reading file", e);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					m_logger.e("IOException closing file", e);
				}
			}
		}

		return fileContents;
	}

	/**
	 * readTotal always equals the buffered byte count, so the whole buffer is decoded. An unknown
	 * encoding or a read failure throws to the caller after the stream is closed.
	 */
	public static String readFile(String path, String encoding) throws IOException {
		FileInputStream is = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			int readTotal = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
				readTotal += read;
			}
			os.close();
			return new String(os.toByteArray(), 0, readTotal, encoding);
		} finally {
			is.close();
		}
	}

	/**
	 * Closing is is left to the caller. A write failure still flushes and closes the output
	 * stream.
	 */
	public static void saveFile(InputStream is, File file) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		try {
			byte[] buf = new byte[4096];
			int count;
			try {
				while ((count = is.read(buf)) != -1) {
					fos.write(buf, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// no part-copied file is left: the caller finds none, as when it could not be opened
				file.delete();
			}

			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
