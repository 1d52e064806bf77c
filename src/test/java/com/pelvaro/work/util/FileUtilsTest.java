package com.pelvaro.work.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

/**
 * Saving a stream to a file: the whole stream is kept; a stream that breaks off part-way leaves no
 * file, as a file that could not be opened does, so no caller goes on with a cut-off copy.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void aStreamThatBreaksOffPartWayLeavesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.zip");
        FileUtils.saveFile(new ByteArrayInputStream(new byte[]{'P', 'K', 3, 4, 1, 2, 3}), file);
        assertArrayEquals(new byte[]{'P', 'K', 3, 4, 1, 2, 3}, Files.readAllBytes(file.toPath()));

        // the connection is reset after the first four bytes
        InputStream cutOff = new SequenceInputStream(new ByteArrayInputStream(new byte[]{'P', 'K', 3, 4}), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });
        FileUtils.saveFile(cutOff, file);
        assertFalse(file.exists());
    }
}
