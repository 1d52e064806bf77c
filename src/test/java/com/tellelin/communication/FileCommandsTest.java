package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * M2: the file service's directory commands, a checksum of a file that is not there, a chunked put that asks
 * for an acknowledgement, and a download from an address that does not answer, each answered as the server
 * reads it (5 done, 6 failed).
 */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);

    @After
    public void agentStopped() {
        KernelService.putFileUnderway = false;
    }

    private static FileServiceHandler file(int code, String path, int option) {
        FileCommand c = new FileCommand(code);
        c.setPath(path);
        c.setOption((long) option);
        return new FileServiceHandler(c);
    }

    private FileCommand answer(int i) throws Exception {
        return ((FileServiceHandler) shtp.sentToServer(i).getDataHandler()).getCmdList().get(0);
    }

    @Test
    public void directoriesAndFilesAreMadeAndRemovedAsAsked() throws Exception {
        File reports = new File(ctx.getFilesDir(), "reports");
        assertTrue(shtp.process(file(FileServiceHandler.CREATE_DIRECTORY, "%99%/files/reports/2026", 0)));
        assertEquals(FileServiceHandler.COMMAND_COMPLETED, answer(0).getCommandCode());
        assertTrue(new File(reports, "2026").isDirectory());
        Files.write(new File(reports, "2026/q1.csv").toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(reports, "2026/q2.csv").toPath(), "c;d".getBytes(StandardCharsets.UTF_8));

        assertTrue(shtp.process(file(FileServiceHandler.DELETE_FILE, "%99%/files/reports/2026/q1.csv", 0)));
        assertEquals(FileServiceHandler.COMMAND_COMPLETED, answer(1).getCommandCode());
        assertFalse(new File(reports, "2026/q1.csv").exists());
        // a file that is not there, and a directory named as a file
        assertTrue(shtp.process(file(FileServiceHandler.DELETE_FILE, "%99%/files/reports/2026/q1.csv", 0)));
        assertEquals(FileServiceHandler.COMMAND_FAILED, answer(2).getCommandCode());
        assertTrue(shtp.process(file(FileServiceHandler.DELETE_FILE, "%99%/files/reports", 0)));
        assertEquals(FileServiceHandler.COMMAND_FAILED, answer(3).getCommandCode());

        // a directory with files in it goes only when the server asks for its content too (option 1)
        assertTrue(shtp.process(file(FileServiceHandler.DELETE_DIRECTORY, "%99%/files/reports", 0)));
        assertEquals(FileServiceHandler.COMMAND_FAILED, answer(4).getCommandCode());
        assertTrue(new File(reports, "2026/q2.csv").exists());
        assertTrue(shtp.process(file(FileServiceHandler.DELETE_DIRECTORY, "%99%/files/reports", 1)));
        assertEquals(FileServiceHandler.COMMAND_COMPLETED, answer(5).getCommandCode());
        assertFalse(reports.exists());
    }

    @Test
    public void checksumOfAMissingFileIsAnsweredWithoutASize() throws Exception {
        assertTrue(shtp.process(file(FileServiceHandler.GET_TREE, "%99%/files/absent.conf", 0)));
        FileCommand sum = answer(0);
        assertEquals(FileServiceHandler.GET_TREE_ANSWER, sum.getCommandCode());
        assertEquals(0xFFFFFFFFL, sum.getFileSize()); // -1 as the wire's unsigned 32 bits
        assertEquals(0L, sum.getOption());
    }

    @Test
    public void checksumTakenTwiceOfTheSameFileIsItsCrcBothTimes() throws Exception {
        byte[] content = "a=1".getBytes(StandardCharsets.UTF_8);
        File conf = new File(ctx.getFilesDir(), "agent.conf");
        Files.write(conf.toPath(), content);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(content);

        com.tellelin.configuration.FileTransfer transfer = new com.tellelin.configuration.FileTransfer(ctx);
        assertEquals(crc.getValue(), transfer.checkSum("%99%/files/agent.conf"));
        assertEquals(crc.getValue(), transfer.checkSum("%99%/files/agent.conf"));
    }

    @Test
    public void chunkThatAsksForAnAcknowledgementIsAcknowledged() throws Exception {
        FileCommand first = new FileCommand(FileServiceHandler.PUT_FILE);
        first.setPath("%99%/files/notes.txt");
        first.setContent("first;".getBytes(StandardCharsets.UTF_8));
        first.setContinuation(2); // more to come, acknowledge this one
        first.setTimeStamp(1700000000L);
        assertTrue(shtp.process(new FileServiceHandler(first)));
        assertEquals(FileServiceHandler.PUT_FILE_PARTIAL_ACK, answer(0).getCommandCode());
        assertTrue("the transfer is under way", KernelService.putFileUnderway);

        FileCommand last = new FileCommand(FileServiceHandler.PUT_FILE_CONTINUE);
        last.setContent("last".getBytes(StandardCharsets.UTF_8));
        last.setContinuation(0);
        assertTrue(shtp.process(new FileServiceHandler(last)));
        assertEquals(FileServiceHandler.COMMAND_COMPLETED, answer(1).getCommandCode());
        assertEquals("first;last", new String(Files.readAllBytes(new File(ctx.getFilesDir(), "notes.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFromAnAddressThatDoesNotAnswerFails() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort(); // nothing listens there once closed
        }
        FileCommand fromUrl = new FileCommand(FileServiceHandler.PUT_FILE_FROM_URL);
        fromUrl.setPath("%99%/files/tool.apk");
        fromUrl.setContent(("http://127.0.0.1:" + closed + "/apps/tool.apk").getBytes(StandardCharsets.UTF_8));
        fromUrl.setFileSize(1024L);
        fromUrl.setDisplayName("Tool");
        fromUrl.setPackageName("org.example.tool");
        assertTrue(shtp.process(new FileServiceHandler(fromUrl)));

        // the download runs on a thread of its own, which answers when it ends
        for (int i = 0; i < 300 && shtp.sent.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(FileServiceHandler.COMMAND_FAILED, answer(0).getCommandCode());
        for (int i = 0; i < 50 && KernelService.putFileUnderway; i++) {
            Thread.sleep(100);
        }
        assertFalse(KernelService.putFileUnderway);
    }
}
