/*
 * Handles a single file-service command taken from a DynamicDataHandler. The constructor stores
 * the context, transport and handler, then runs manager(), which reads the first command in the
 * list and dispatches on its code to checksum, chunked writes, URL download, directory creation or
 * deletion. Each branch answers by wrapping a reply FileCommand in a FileServiceHandler and
 * building a Response on the stored SHTP, and any exception that escapes the dispatch is answered
 * with code 6. Chunked puts report progress through the static currentPutInfo, which a code 14
 * announcement sets and later code 3 or 11 chunks update, so the announcement must come first. URL
 * downloads instead use the per-instance putFileInfo, which a background thread updates.
 */
package com.tellelin.manager;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;
import com.tellelin.Util;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.FileTransfer;
import com.tellelin.monitor.AppMonitorService;
import com.tellelin.monitor.Monitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.apache.http.HttpResponse;

/**
 * Manager class for the NPC file service
 *
 */
public class ManagerFile {

    /**
     * Assigned only by the constructor: ctxFile resolves path variables and starts or stops
     * services, and shtpFile is the channel every Response is built on.
     */
    private Context ctxFile = null;
    private DynamicDataHandler ddhFile = null;
    private SHTP shtpFile = null;

    private static final boolean DEBUG = false;
    static Logger logger = Logger.getLogger("ManagerFile");

    /**
     * Static, so a code 14 announcement and the chunk commands that follow it, each handled by a
     * new ManagerFile, update the same record; the next code 14 replaces it rather than clearing
     * it.
     */
    private static TransferInfo currentPutInfo = null;

    /**
     * Holds the last Monitor.getHandle() result. configFileRead is set true once a config file has
     * been read after a completed put, and is never reset in this class.
     */
    protected static Monitor mMonitor = null;
    public static boolean configFileRead = false;
    /**
     * Both values are in milliseconds: a 16 s read timeout and a 10 s connect timeout, used only
     * for the URL download.
     */
    private final int READ_TIME_OUT_FOR_DOWNLOAD_FROM_URL = 16 * 1000;
    private final int CONNECTION_TIME_OUT_FOR_DOWNLOAD_FROM_URL = 10 * 1000;
    /**
     * Per-instance progress record used only by the download-from-URL path; initProgress sets it
     * and copyFileFromResponse updates it.
     */
    private TransferInfo putFileInfo = null;

    public TransferInfo getPutFileInfo() {
        return putFileInfo;
    }

    public static TransferInfo getCurrentPutFileInfo() {
        return currentPutInfo;
    }

    /**
     * Does nothing when no transfer was announced or the announcement had no package name, so such
     * transfers never reach AppDownloadTracker. Any exception is logged and swallowed so that a
     * tracker failure cannot abort command handling.
     */
    public static void notifyFileTransferInfoChanged() {
        try {
            TransferInfo info = getCurrentPutFileInfo();
            if (info == null || info.packageId == null) {
                return;
            }
            if (Logger.isDebugEnabled()) {
                logger.d("Transfer info " + info);
                if (info.finished && info.begin != null && info.end != null) {
                    // The interval > 0 check avoids division by zero when begin and end fall in
                    // the same millisecond. Example: 1,048,576 bytes over 2000 ms gives
                    // 1,048,576,000 / 128 / 2000 = 4096.
                    long interval = (info.end.getTime() - info.begin.getTime());
                    if (interval > 0) {
                        // dummy calc, cause didn't have real time received data, just few
                        // chunks
                        long speed = (1000 * info.totalSize) / 128 / interval;
                        logger.d(info.packageId + " received at " + speed + "kbit/s");
                    }
                }
            }
            // Progress is pushed on every call, whether or not debug logging is on.
            AppDownloadTracker.updateAppDownloadProgressStatus(info.packageId, info.progress());
        } catch (Exception e) {
            logger.w("Failed to update file transfer info", e);
        }
    }

    /**
     * Same steps as the static version but reads this instance's putFileInfo; fromUrl only changes
     * the log text.
     */
    void notifyFileTransferInfoChanged_non_static(boolean fromUrl) {
        try {
            TransferInfo info = getPutFileInfo();
            if (info == null || info.packageId == null) {
                return;
            }
            if (Logger.isDebugEnabled()) {
                if (info.finished && info.begin != null && info.end != null) {
                    long interval = (info.end.getTime() - info.begin.getTime());
                    if (interval > 0) {
                        // dummy calc, cause didn't have real time received data, just
                        // few
                        // chunks
                        long speed = (1000 * info.totalSize) / 128 / interval;
                        logger.d("(from url: " + fromUrl + ") " + info.packageId
                                + " received at " + speed + "kbit/s");
                    }
                }
            }
            AppDownloadTracker.updateAppDownloadProgressStatus(info.packageId, info.progress());
        } catch (Exception e) {
            logger.w("Failed to update file transfer info", e);
        }
    }

    /**
     * Class constructor assigns Context to ctxFile, Dynamic Data Handler passed to ddhFile and
     * SHTP object passed to shtpFile
     *
     * @param ctx Application or Activity context passed to ctxFile
     * @param shtp SHTP object passed to shtpFile
     * @param ddh DynamicDataHandler object passed to ddhFile
     */
    public ManagerFile(Context ctx, SHTP shtp, DynamicDataHandler ddh) {
        this.ctxFile = ctx;
        this.ddhFile = ddh;
        this.shtpFile = shtp;

        // The command is handled inside the constructor, so the three fields must be assigned
        // before this call and creating the object performs the whole operation.
        this.manager();
    }

    /**
     * manager parses the NPC file service command, calls appropriate file transfer functions and
     * function of DynamicDataHandler
     */
    public void manager() {
        // The cast sits outside the try block, so a handler of another type throws to the caller
        // and no reply is sent.
        FileServiceHandler fsh = (FileServiceHandler) this.ddhFile.getDataHandler();

        List<FileCommand> fcl = fsh.getCmdList();

        // Cleared at the start of every command; branches set it true again only while more chunks
        // are expected or a download thread is running.
        KernelService.putFileUnderway = false;

        // Only the first command in the list is handled. An empty list makes get(0) throw before
        // the try block, so no failure reply is sent.
        FileCommand cmd = fcl.get(0);
        FileTransfer ft = new FileTransfer(this.ctxFile);

        try {

            // 9: get file checksum
            if (cmd.getCommandCode() == 9) {
                // Stays 0 when the checksum cannot be computed, and that 0 is sent back in the
                // option field.
                long checkSum = 0;
                // 10: return file checksum
                FileCommand crcCmd = new FileCommand(10);
                crcCmd.setPath(cmd.getPath());
                crcCmd.setContinuation(0);
                crcCmd.setTimeStamp(0L);
                try {
                    String filePath = FileTransfer.replaceVariables(ctxFile, cmd.getPath());
                    // From Nougat on, a path ending in .apk is redirected to Constants.apkFilePath
                    // plus the part from the last slash. For example, "/data/x/app.apk" becomes
                    // apkFilePath + "/app.apk". A path with no slash makes substring(-1) throw,
                    // and the catch below turns that into size -1.
                    if ((Util.ATLEAST_NOUGAT) && filePath.length() > 4
                            && filePath.substring(filePath.length() - 4).equalsIgnoreCase(".apk")) {
                        filePath = Constants.apkFilePath + filePath.substring(filePath.lastIndexOf("/"));
                    }
                    checkSum = ft.checkSum(filePath);
                    // The length is read from the same FileTransfer object right after checkSum,
                    // so these two calls stay together and in this order.
                    crcCmd.setFileSize(ft.getLength());
                    logger.d("got crc for " + cmd.getPath() + ": " + checkSum);
                } catch (Exception e) {
                    // An IOException, such as a missing file, is not logged. Every failure is
                    // reported by file size -1 together with checksum 0.
                    if (!(e instanceof IOException)) {
                        logger.w("Got exception while checkSum for " + cmd.getPath());
                        logger.w("", e);
                    }
                    crcCmd.setFileSize(-1L);
                    checkSum = 0;
                }
                crcCmd.setOption(checkSum);

                FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                // Building the Response is how the reply is sent; the object itself is not kept.
                new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
            } else if (cmd.getCommandCode() == 14) {
                // 14: put file content info
                TransferInfo info = new TransferInfo();
                // The announcement sends no reply. It only starts a fresh record with doneSize 0,
                // begin unset and finished false.
                info.packageId = cmd.getPackageName();
                info.path = FileTransfer.replaceVariables(ctxFile, cmd.getPath());
                info.displayName = cmd.getDisplayName();
                info.totalSize = cmd.getFileSize();
                info.icon = cmd.getContent();

                // Overwrites any earlier record, even one whose transfer has not finished.
                currentPutInfo = info;
                logger.d("Receiving file:" + currentPutInfo);
                notifyFileTransferInfoChanged();
            } else if (cmd.getCommandCode() == 15) {
                // 15: put file from url
                logger.d("command: PUT_FILE_FROM_URL");
                // Must run before the thread starts, because copyFileFromResponse adds to
                // putFileInfo.doneSize and would fail on a null record.
                initProgress(cmd);
                final FileCommand fileCmd = cmd;
                final String path = fileCmd.getPath();

                // The URL arrives as UTF-8 bytes in the command content.
                final String url = new String(fileCmd.getContent(), "UTF-8");

                // manager() returns at once; the 5 or 6 reply is sent later from this thread,
                // whose own catch handles download errors because the outer catch cannot see them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stays true for the length of the download and is cleared on both the
                            // success and the failure path.
                            KernelService.putFileUnderway = true;
                            logger.d("download thread started for " + fileCmd.getPath());

                            MDMNetworkServiceClient serviceClient = new MDMNetworkServiceClient();
                            // Null when no key manager is available, in which case
                            // sendDownloadRequest skips setHttpRequestParams.
                            HttpRequestParameters params = getParametersForDownloadRequest(ctxFile);
                            // A failed request returns null instead of throwing, and
                            // copyFileFromResponse then throws, which leads to the code 6 reply.
                            HttpResponse response = sendDownloadRequest(serviceClient, url, params);
                            // The raw command path is mapped through getRealFilePath here, while
                            // the progress record holds the replaceVariables form.
                            copyFileFromResponse(response, ft.getRealFilePath(path));

                            // 5: ok
                            FileCommand fCmd = new FileCommand(5);
                            fCmd.setOption((long) 0);

                            FileServiceHandler fshretval = new FileServiceHandler(fCmd);
                            new Response(shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);

                            KernelService.putFileUnderway = false;

                        } catch (Exception e) {
                            logger.w("", e);

                            // 6: failed
                            FileCommand crcCmd = new FileCommand(6);

                            crcCmd.setOption((long) 0);

                            FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                            new Response(shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
                            KernelService.putFileUnderway = false;
                        }
                    }
                }).start();
            } else if (cmd.getCommandCode() == 3) {
                // 3: put file

                long bytes = ft.copyData(cmd, 3);

                // Without a prior code 14, info is null, so progress is skipped but the chunk is
                // still written and answered.
                TransferInfo info = currentPutInfo;
                if (info != null && !info.finished) {
                    // begin is stamped on the first chunk that writes data. A chunk that writes
                    // nothing marks the record as an error but does not finish it unless it is
                    // also the last chunk.
                    if (bytes > 0) {
                        if (info.begin == null) {
                            info.begin = new Date();
                        }
                        info.doneSize += bytes;
                    } else {
                        info.error = true;
                    }
                    // Continuation 0 marks the final chunk of the transfer.
                    if (cmd.getContinuation() == 0) {
                        info.end = new Date();
                        info.finished = true;
                    }
                    notifyFileTransferInfoChanged();
                }

                // A reply is sent only after the final chunk or when copyData returns exactly 0.
                // The reply is 5 if bytes is positive and 6 otherwise; for example, a final chunk
                // writing 0 bytes gets 6.
                if ((cmd.getContinuation() == 0) || bytes == 0) {
                    FileCommand crcCmd;

                    if (bytes > 0) {
                        crcCmd = new FileCommand(5);
                    } else {
                        crcCmd = new FileCommand(6);
                    }

                    crcCmd.setOption((long) 0);

                    FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                    new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
                    // After a finished put the Monitor handle is fetched again, and
                    // readIfConfigFileExistsandDel both checks for the config file and consumes
                    // it.
                    Monitor monitor = Monitor.getHandle();
                    mMonitor = monitor;

                    // For App based configuration
                    if ((mMonitor != null) && mMonitor.readIfConfigFileExistsandDel(this.ctxFile)) {

                        configFileRead = true;
                        try {
                            // Only the exact strings "true" and "false" act; any other value
                            // leaves the service untouched, and a null value throws a
                            // NullPointerException that the catch below logs.
                            if (mMonitor.getDorestart().equals("true")) {
                                // For code 3, "true" starts the service only when the app-monitor
                                // policy is valid, and stops it otherwise.
                                if (mMonitor.isAppMonPolicyValidToRun()) {
                                    // From Oreo on, the service is neither started nor stopped;
                                    // the decision is only logged.
                                    if (com.tellelin.Util.ATLEAST_OREO) {
                                        logger.d("App monitor service should not start above Android O");
                                    } else {
                                        Intent startServiceIntent = new Intent(
                                                this.ctxFile, AppMonitorService.class);
                                        this.ctxFile.startService(startServiceIntent);
                                    }
                                } else {
                                    if (com.tellelin.Util.ATLEAST_OREO) {
                                        logger.d("App monitor service: Android O and above");
                                    } else {
                                        Intent stopServiceIntent = new Intent(
                                                this.ctxFile, AppMonitorService.class);
                                        this.ctxFile.stopService(stopServiceIntent);
                                    }
                                }
                            } else if (mMonitor.getDorestart().equals("false")) {
                                if (com.tellelin.Util.ATLEAST_OREO) {
                                    logger.d("App monitor service: Android O and above");
                                } else {
                                    Intent stopServiceIntent = new Intent(
                                            this.ctxFile, AppMonitorService.class);
                                    this.ctxFile.stopService(stopServiceIntent);
                                }
                            }
                        } catch (NullPointerException e) {
                            logger.e("", e);
                        }
                    }
                } else {
                    // Continuation 2 asks for a code 13 reply in the middle of a transfer; any
                    // other nonzero value gets no reply. The flag tells KernelService that more
                    // data is expected.
                    if (cmd.getContinuation() == 2) {
                        // 13: put file checksum
                        FileCommand crcCmd = new FileCommand(13);

                        FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                        new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
                    }
                    KernelService.putFileUnderway = true;
                }
            } else if (cmd.getCommandCode() == 11) {
                // 11: put apk file

                long bytes = ft.copyData(cmd, 11);

                // Unlike code 3, begin is never stamped here, so a record fed only by code 11
                // chunks keeps begin null and the speed log is skipped.
                TransferInfo info = currentPutInfo;
                if (info != null && !info.finished) {
                    if (bytes > 0) {
                        info.doneSize += bytes;
                    } else {
                        info.error = true;
                    }
                    if (cmd.getContinuation() == 0) {
                        info.end = new Date();
                        info.finished = true;
                    }
                    notifyFileTransferInfoChanged();
                }

                if ((cmd.getContinuation() == 0) || bytes == 0) {
                    FileCommand crcCmd;

                    if (bytes > 0) {
                        crcCmd = new FileCommand(5);
                    } else {
                        crcCmd = new FileCommand(6);
                    }

                    crcCmd.setOption((long) 0);

                    FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                    new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
                    Monitor monitor = Monitor.getHandle();
                    mMonitor = monitor;

                    // For App based configuration
                    if ((mMonitor != null) && mMonitor.readIfConfigFileExistsandDel(this.ctxFile)) {

                        configFileRead = true;
                        try {
                            // Unlike code 3, "true" starts the service without checking
                            // isAppMonPolicyValidToRun.
                            if (mMonitor.getDorestart().equals("true")) {
                                if (com.tellelin.Util.ATLEAST_OREO) {
                                    logger.d("App monitor service should not start above Android O");
                                } else {
                                    Intent startServiceIntent = new Intent(
                                            this.ctxFile, AppMonitorService.class);
                                    this.ctxFile.startService(startServiceIntent);
                                }
                            } else if (mMonitor.getDorestart().equals("false")) {
                                if (com.tellelin.Util.ATLEAST_OREO) {
                                    logger.d("App monitor service: Android O and above");
                                } else {
                                    Intent stopServiceIntent = new Intent(
                                            this.ctxFile, AppMonitorService.class);
                                    this.ctxFile.stopService(stopServiceIntent);
                                }
                            }
                        } catch (NullPointerException e) {
                            logger.e("", e);
                        }
                    }
                } else {
                    KernelService.putFileUnderway = true;
                    if (cmd.getContinuation() == 2) {
                        FileCommand crcCmd = new FileCommand(13);

                        FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                        new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
                    }
                }
            } else if (cmd.getCommandCode() == 4) {
                // 4: make directory

                int retval = 5;

                // The initial 5 is always overwritten: 5 when the directory is created, 6 when it
                // is not. No option is set on this reply.
                if (ft.createDirectory(cmd.getPath())) {
                    retval = 5;
                } else {
                    retval = 6;
                }

                FileCommand crcCmd = new FileCommand(retval);

                FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
            } else if (cmd.getCommandCode() == 1) {
                // 1: erase file
                int retval = 5;

                // Answers 5 or 6 in the same way as the directory branch above.
                if (ft.deleteFile(cmd.getPath())) {
                    retval = 5;
                } else {
                    retval = 6;
                }

                FileCommand crcCmd = new FileCommand(retval);

                FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
            }

            // 2: erase directory
            if (cmd.getCommandCode() == 2) {
                int retval = 5;

                // Bit 0 of the option becomes the boolean argument; for example, option 3 gives
                // true and option 2 gives false.
                if (ft.deleteDirectory(cmd.getPath(), (cmd.getOption() & 1) != 0)) {
                    retval = 5;
                } else {
                    retval = 6;
                }

                FileCommand crcCmd = new FileCommand(retval);

                FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
                new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
            }
        } catch (Exception e) {
            // Any exception from the synchronous branches is answered with code 6, and the
            // underway flag is cleared even in the middle of a chunked transfer.
            logger.w("", e);

            FileCommand crcCmd = new FileCommand(6);

            crcCmd.setOption((long) 0);

            FileServiceHandler fshretval = new FileServiceHandler(crcCmd);
            new Response(this.shtpFile, ServicesEnumeration.NPC_FILE, fshretval, false);
            KernelService.putFileUnderway = false;
        }
    }

    /**
     * Returns null on any exception instead of throwing, and leaves the client unchanged when
     * parameters is null.
     */
    HttpResponse sendDownloadRequest(MDMNetworkServiceClient serviceClient, String url,
            HttpRequestParameters parameters) {
        logger.i("sending download request");
        if (null != parameters) {
            serviceClient.setHttpRequestParams(parameters);
        }
        try {
            return serviceClient.get(url);
        } catch (Exception e) {
            e.printStackTrace();
            logger.i("got exception ", e);
            return null;
        }
    }

    HttpRequestParameters getParametersForDownloadRequest(Context cntxt) {

        // Loads the certificates first when any are stored, so that getKeyManager below can return
        // them.
        if (Cert.haveCerts(cntxt)) {
            Cert.getCertificates(cntxt);
        }

        // get key manager
        KeyManager[] keyManagerArray = Cert.getKeyManager();

        HttpRequestParameters params = null;

        if (keyManagerArray != null) {
            // Only the first key manager and the first trust manager are used. Both read and
            // connect timeouts are set only on this path.
            X509KeyManager mX509KeyManager = (X509KeyManager) keyManagerArray[0];

            params = new HttpRequestParameters();
            params.setKeyManager(mX509KeyManager);
            params.setTrustManager(Cert.getTrustManager()[0]);
            params.setReadTimeout(READ_TIME_OUT_FOR_DOWNLOAD_FROM_URL);
            params.setTimeout(CONNECTION_TIME_OUT_FOR_DOWNLOAD_FROM_URL);
        } else {
            logger.e("key manager is null, can't download app from url");
        }
        return params;
    }

    /**
     * Rejects a null response and any status other than 200 before the target file is opened, so a
     * failed request never creates or truncates the file.
     */
    void copyFileFromResponse(HttpResponse response, String toFile) throws Exception {
        logger.i("copying file from response");
        if (response == null) {
            throw new Exception("response is null!");
        }
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(
                    "got http status code: " + response.getStatusLine().getStatusCode());
        }

        BufferedInputStream bfr = null;
        FileOutputStream fr = null;
        try {
            bfr = new BufferedInputStream(response.getEntity().getContent());

            File fFile = new File(toFile);
            fr = new FileOutputStream(fFile);

            // Makes the file readable by all users; the result is only logged and does not stop
            // the copy.
            boolean isReadable = fFile.setReadable(true, false);
            logger.d("Permissions Set for apk file :" + isReadable);

            int len = 0;
            int BUFFER_SIZE = 16384;
            byte[] baContents = new byte[BUFFER_SIZE];

            // Reads 16 KiB at a time until read returns -1 at the end of the stream. The tracker
            // is notified after every block, so a 1 MiB file gives 64 progress updates.
            while ((len = bfr.read(baContents, 0, BUFFER_SIZE)) > 0) {
                putFileInfo.doneSize += len;
                fr.write(baContents, 0, len);
                notifyFileTransferInfoChanged_non_static(true);
            }
            // end and finished are set only after the whole stream has been copied; on an
            // exception the record stays unfinished.
            logger.d("Finished with size: " + putFileInfo.doneSize);
            putFileInfo.end = new Date();
            putFileInfo.finished = true;
            notifyFileTransferInfoChanged_non_static(true);

            bfr.close();
            fr.flush();
            fr.close();
        } catch (Exception e) {
            logger.e("got exception: ", e);
            // Rethrown so the download thread sends the code 6 reply. The finally block closes
            // whichever streams were opened.
            throw e;
        } finally {
            try {
                if (fr != null) {
                    fr.flush();
                    fr.close();
                }
                if (bfr != null) {
                    bfr.close();
                }
            } catch (IOException e) {
                logger.w("", e);
            }
        }
    }

    /**
     * Unlike a code 14 record, begin is stamped here at the start. The immediate notify reports 0%
     * before any data arrives.
     */
    void initProgress(FileCommand fileCmd) {
        TransferInfo info = new TransferInfo();
        info.packageId = fileCmd.getPackageName();
        info.path = FileTransfer.replaceVariables(ctxFile, fileCmd.getPath());
        info.displayName = fileCmd.getDisplayName();
        info.totalSize = fileCmd.getFileSize();
        info.begin = new Date();

        putFileInfo = info;
        logger.d("Receiving file:" + putFileInfo);
        notifyFileTransferInfoChanged_non_static(true);
    }

    /**
     * Mutable progress record shared between command handling, the download thread and the
     * tracker; all of its fields are written directly.
     */
    public class TransferInfo {
        public String packageId = null;
        public String path = null;
        public String displayName = null;
        public long totalSize = 0;
        public long doneSize = 0;
        public Date begin;
        public Date end;
        public byte[] icon = null;
        public boolean error = false;
        public boolean finished = false;

        /**
         * Returns 0 for an unknown size of 0, which avoids division by zero. Integer division
         * truncates before rounding; for example, 2,999 of 10,000 gives 299,900 / 10,000 = 29. The
         * result is not capped, so doneSize above totalSize gives more than 100.
         */
        public int progress() {
            if (totalSize == 0) {
                return 0;
            }
            return (Math.round((doneSize * 100) / totalSize));
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Null names and path print as "null", and a missing icon is shown as size 0.
            sb.append(displayName).append("(").append(packageId).append(")")
                    .append(";size=").append(totalSize)
                    .append(";done=").append(doneSize)
                    .append(";doneRatio=").append(progress())
                    .append(";").append(path)
                    .append(";icon size=")
                    .append(icon == null ? 0 : icon.length);
            return sb.toString();
        }
    }
}
