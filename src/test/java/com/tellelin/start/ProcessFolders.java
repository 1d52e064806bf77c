package com.tellelin.start;

import android.content.Context;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Folders the app fixes once a process (in static constants), from the files folder of that time.
 * A device keeps that folder, but each test gets a new files folder: the kept folder leads to this
 * test's own, and the file provider, which also finds its roots once a process, finds them again.
 */
public final class ProcessFolders {
    private ProcessFolders() {}

    /** The kept folder (the app's path) led to the folder of that name under this test's files folder; answers the kept one. */
    public static File ofThisTest(Context context, String kept, String name) throws Exception {
        File mine = new File(context.getFilesDir(), name);
        mine.mkdirs();
        File folder = new File(kept);
        if (!folder.getCanonicalFile().equals(mine.getCanonicalFile())) {
            File[] old = folder.listFiles();
            for (File f : old == null ? new File[0] : old) {
                f.delete();
            }
            folder.delete();
            folder.getParentFile().mkdirs();
            Files.createSymbolicLink(folder.toPath(), mine.toPath());
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return folder;
    }
}
