/*
 * Stand-in for the file helpers of the outside VPN app's network component host service library,
 * written from its callers in com.cisco.anyconnect: copy an asset out to a file, mark a file
 * executable.
 */
package com.cisco.android.nchs.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    public static void CopyFileFromAssets(Context context, String assetPath, String toPath) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(toPath);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean SetExecutable(String path, boolean executable) {
        return new File(path).setExecutable(executable, false);
    }
}
