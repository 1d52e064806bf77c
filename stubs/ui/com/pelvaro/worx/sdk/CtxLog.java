/*
 * Stand-in for the logging SDK's CtxLog class, which wraps absent native libraries (log4cpp,
 * ctxlog). This one is plain Java: it writes rotating plain-text log files into a folder under the
 * app's files directory, keeps the support-bundle files beside them and zips both for log
 * collection. Levels: 1 critical, 2 error, 3 warning, 4 info, 5 detail, 6 to 15 debug1 to debug10.
 * Targets are bits: 1 the log files, 2 logcat.
 */
package com.pelvaro.worx.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CtxLog {

    private static final String LOG_FILE_PREFIX = "CtxLog_";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static final String SUPPORT_BUNDLE_DIR = "SupportBundle";
    private static final String ZIP_NAME = "CtxLogs.zip";

    private static File s_dir;
    private static int s_level = 4;
    private static int s_targets = 1;
    private static int s_maxFileSizeMb = 2;
    private static int s_maxFileCount = 4;
    private static boolean s_enabled = true;

    private CtxLog() {
    }

    public static synchronized void initialize(Context context, boolean unused) {
        s_dir = new File(context.getFilesDir(), "CtxLogs");
        s_dir.mkdirs();
        new File(s_dir, SUPPORT_BUNDLE_DIR).mkdirs();
    }

    public static synchronized void setLevel(int level) { s_level = level; }

    public static synchronized int getLevel() { return s_level; }

    public static synchronized void setTargets(int targets) { s_targets = targets; }

    public static synchronized int getTargets() { return s_targets; }

    public static synchronized void setMaxFileSize(int megabytes) { s_maxFileSizeMb = Math.max(1, megabytes); }

    public static synchronized void setMaxFileCount(int count) { s_maxFileCount = Math.max(1, count); }

    public static synchronized void enable(boolean enable) { s_enabled = enable; }

    public static synchronized String getLoggingDir() {
        if (s_dir == null) {
            s_dir = new File(System.getProperty("java.io.tmpdir"), "CtxLogs");
            s_dir.mkdirs();
        }
        return s_dir.getAbsolutePath();
    }

    public static void Critical(String tag, String msg) { write(1, "CRITICAL", tag, msg, null); }
    public static void Critical(String tag, String msg, Throwable tr) { write(1, "CRITICAL", tag, msg, tr); }
    public static void Error(String tag, String msg) { write(2, "ERROR", tag, msg, null); }
    public static void Error(String tag, String msg, Throwable tr) { write(2, "ERROR", tag, msg, tr); }
    public static void Warning(String tag, String msg) { write(3, "WARNING", tag, msg, null); }
    public static void Warning(String tag, String msg, Throwable tr) { write(3, "WARNING", tag, msg, tr); }
    public static void Info(String tag, String msg) { write(4, "INFO", tag, msg, null); }
    public static void Info(String tag, String msg, Throwable tr) { write(4, "INFO", tag, msg, tr); }
    public static void Detail(String tag, String msg) { write(5, "DETAIL", tag, msg, null); }
    public static void Detail(String tag, String msg, Throwable tr) { write(5, "DETAIL", tag, msg, tr); }

    /** debugLevel 1 to 10. */
    public static void Debug(String tag, int debugLevel, String msg) { write(5 + debugLevel, "DEBUG" + debugLevel, tag, msg, null); }
    public static void Debug1(String tag, String msg) { Debug(tag, 1, msg); }
    public static void Debug1(String tag, String msg, Throwable tr) { write(6, "DEBUG1", tag, msg, tr); }
    public static void Debug2(String tag, String msg) { Debug(tag, 2, msg); }
    public static void Debug2(String tag, String msg, Throwable tr) { write(7, "DEBUG2", tag, msg, tr); }
    public static void Debug3(String tag, String msg) { Debug(tag, 3, msg); }
    public static void Debug3(String tag, String msg, Throwable tr) { write(8, "DEBUG3", tag, msg, tr); }
    public static void Debug4(String tag, String msg) { Debug(tag, 4, msg); }
    public static void Debug4(String tag, String msg, Throwable tr) { write(9, "DEBUG4", tag, msg, tr); }
    public static void Debug5(String tag, String msg) { Debug(tag, 5, msg); }
    public static void Debug5(String tag, String msg, Throwable tr) { write(10, "DEBUG5", tag, msg, tr); }
    public static void Debug6(String tag, String msg) { Debug(tag, 6, msg); }
    public static void Debug6(String tag, String msg, Throwable tr) { write(11, "DEBUG6", tag, msg, tr); }
    public static void Debug7(String tag, String msg) { Debug(tag, 7, msg); }
    public static void Debug7(String tag, String msg, Throwable tr) { write(12, "DEBUG7", tag, msg, tr); }
    public static void Debug8(String tag, String msg) { Debug(tag, 8, msg); }
    public static void Debug8(String tag, String msg, Throwable tr) { write(13, "DEBUG8", tag, msg, tr); }
    public static void Debug9(String tag, String msg) { Debug(tag, 9, msg); }
    public static void Debug9(String tag, String msg, Throwable tr) { write(14, "DEBUG9", tag, msg, tr); }
    public static void Debug10(String tag, String msg) { Debug(tag, 10, msg); }
    public static void Debug10(String tag, String msg, Throwable tr) { write(15, "DEBUG10", tag, msg, tr); }

    private static synchronized void write(int level, String levelName, String tag, String msg, Throwable tr) {
        if (!s_enabled || level > s_level) {
            return;
        }
        String text = msg;
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            text = msg + "\n" + sw;
        }
        if ((s_targets & 2) != 0) {
            Log.println(level <= 2 ? Log.ERROR : level == 3 ? Log.WARN : level == 4 ? Log.INFO : Log.DEBUG, tag, text);
        }
        if ((s_targets & 1) != 0) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + levelName + " " + tag + " " + text + "\n";
            File current = logFile(0);
            if (current.length() + line.length() > (long) s_maxFileSizeMb * 1024 * 1024) {
                rotate();
            }
            try (FileOutputStream out = new FileOutputStream(current, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(tag, "log file write failed", e);
            }
        }
    }

    private static File logFile(int index) {
        return new File(getLoggingDir(), LOG_FILE_PREFIX + index + LOG_FILE_SUFFIX);
    }

    /** Shifts CtxLog_0 to CtxLog_1 and so on; the oldest beyond the count is dropped. */
    private static void rotate() {
        logFile(s_maxFileCount - 1).delete();
        for (int i = s_maxFileCount - 2; i >= 0; i--) {
            File f = logFile(i);
            if (f.exists()) {
                f.renameTo(logFile(i + 1));
            }
        }
    }

    public static synchronized void clearLogs() {
        File[] files = new File(getLoggingDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && (f.getName().startsWith(LOG_FILE_PREFIX) || f.getName().equals(ZIP_NAME))) {
                    f.delete();
                }
            }
        }
    }

    private static File bundleDir() {
        File dir = new File(getLoggingDir(), SUPPORT_BUNDLE_DIR);
        dir.mkdirs();
        return dir;
    }

    public static synchronized void addToSupportBundle(String name, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(bundleDir(), name))) {
            out.write(data);
        } catch (IOException e) {
            Log.e("CtxLog", "support bundle write failed: " + name, e);
        }
    }

    /** Copies the file into the bundle; a file that is missing or unreadable is skipped. */
    public static synchronized void addToSupportBundle(File file) {
        if (file == null || !file.canRead()) {
            return;
        }
        try (InputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(new File(bundleDir(), file.getName()))) {
            copy(in, out);
        } catch (IOException e) {
            Log.e("CtxLog", "support bundle copy failed: " + file, e);
        }
    }

    public static synchronized void removeFromSupportBundle(String name) {
        new File(bundleDir(), name).delete();
    }

    /** Zips the log files and the support bundle into CtxLogs.zip in the logging folder. */
    public static File zipLogFiles() {
        return zipLogFiles(new File(getLoggingDir(), ZIP_NAME).getAbsolutePath());
    }

    /** Zips the log files and the support bundle into the given path; null when that fails. */
    public static synchronized File zipLogFiles(String zipPath) {
        File zip = new File(zipPath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = s_maxFileCount - 1; i >= 0; i--) {
                addEntry(out, logFile(i), logFile(i).getName());
            }
            File[] bundle = bundleDir().listFiles();
            if (bundle != null) {
                for (File f : bundle) {
                    addEntry(out, f, SUPPORT_BUNDLE_DIR + "/" + f.getName());
                }
            }
        } catch (IOException e) {
            Log.e("CtxLog", "zip failed", e);
            zip.delete();
            return null;
        }
        return zip;
    }

    private static void addEntry(ZipOutputStream out, File f, String name) throws IOException {
        if (!f.isFile()) {
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            copy(in, out);
        }
        out.closeEntry();
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
