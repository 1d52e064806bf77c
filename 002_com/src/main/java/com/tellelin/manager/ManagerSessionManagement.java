/*
 * Handles one session-control command from the server and returns whether the connection must be
 * dropped. Codes 2 and 3 ask for a disconnect (3 also asks SHTP to resume), 4 reports bad
 * credentials to the user, 5 installs a new client certificate and reconnects, and 6 answers a
 * certificate signing request with a code 7 packet. Certificate installation splits into two
 * paths. Renewal after first-time setup rolls back to the backed-up certificate on failure. First
 * enrollment signals waiting enrollment code through a queue and a local broadcast.
 */
package com.tellelin.manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.S64;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.tellelin.R;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.gui.NPNotification;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ManagerSessionManagement
{
    static Logger logger = Logger.getLogger("ManagerSessionManagement");

    private Context ctxSessionManagement = null;
    private SHTP shtpSessionManagement = null;
    private DynamicDataHandler ddhSessionManagement = null;
    /**
     * Set by codes 2, 3 and 5 and never cleared, so once it is true, every later manager call on
     * this instance also returns true.
     */
    private boolean mustDisconnect = false;
    
    public ManagerSessionManagement(Context ctxt, SHTP shtp, DynamicDataHandler ddh)
    {
        ctxSessionManagement = ctxt;
        shtpSessionManagement = shtp;
        ddhSessionManagement = ddh;
    }    
    
    public boolean manager()
    {	 
        // The handler is cast without a check. Unrecognised codes change nothing and just return
        // the current mustDisconnect.
        SessionServiceHandler sess = (SessionServiceHandler)ddhSessionManagement.getDataHandler();
        if(sess.getCommandCode() == 2)
        {
        	mustDisconnect = true;
        }
        else if(sess.getCommandCode() == 3)
        {
        	mustDisconnect = true;
            // Code 3 asks SHTP to resume, sets disconnect and decrements the received packet
            // count.
            shtpSessionManagement.bResumeNow = true;        	
            shtpSessionManagement.packetReceived --;
        }
        else if(sess.getCommandCode() == 4)
        {
        	logger.w("Wrong username or password");
        	// Bad credentials move the connection state to anonymous, refresh the notification and
        	// show a warning. This branch does not request a disconnect.
        	KernelService.connectionState = ConnectionState.STATE_ANONYMOUS;
        	shtpSessionManagement.packetReceived --;
        	NPNotification.update();
        	NPNotification.errorNotification(ctxSessionManagement, ctxSessionManagement.getString(R.string.connection_warning));
        }
        else if(sess.getCommandCode() == 5)
        {
        	logger.i("Server sent certificate installation message");

        	//backup old certificate if there's any
        	if(Cert.haveCerts(ctxSessionManagement))
            {
                logger.i("There is old cert, back up the old cert and delete it in file");
                //backup the old certificate
                Cert.backupClientCert(ctxSessionManagement,false);
                //delete the old certificate save in file system.
                Cert.deleteCerts(ctxSessionManagement);
            }

            String clientCert = sess.getCertificate();
            // The old certificate is backed up and deleted before the new one is stored, so a
            // failed install can be undone with restoreWithOldClientCert.
            boolean clientCertUpdated = Cert.setClientCertificate(ctxSessionManagement, clientCert);
            mustDisconnect = true;
            shtpSessionManagement.bReconnectNow = true;
            // Clears the renewing flag only if it was set. A reconnect is requested whether or not
            // the install succeeded.
            KernelService.certRenewing.compareAndSet(true, false);

            if (WorkUtils.isFtuComplete(ctxSessionManagement)) {
                logger.i("FTU already complete, this is cert renew flow");
                // Re-verify the required certificates; if they are not available, force a renewal
                if(!clientCertUpdated) {
                    // A false return from setClientCertificate is rechecked by reloading the
                    // certificates. Success then needs stored certs plus a non-null client
                    // certificate and private key.
                    Cert.getCertificates(ctxSessionManagement);
                    clientCertUpdated = (Cert.haveCerts(ctxSessionManagement)) &&
                            Cert.getClientCert() != null && Cert.getClientCertPrivateKey() != null;
                }
                if(clientCertUpdated) {
                    //set force renew cert flag false
                    KernelService.setForceRenewCert(false);

                    int keySize = Cert.getKeySizeForEnrollmentCert(ctxSessionManagement, false);
                    WorkUtils.setEnrollmentCertKeysize(ctxSessionManagement, keySize);
                    AnalyticsHelper.sendCustomEvent("Enrollment",
                            "Enrollment Certification",
                            "Renew success",
                            keySize);
                } else {
                    logger.e("Failed to install new cert! Now restore with the old cert");
                    Cert.restoreWithOldClientCert(ctxSessionManagement,null);

                    //set force renew cert flag for renewal
                    KernelService.setForceRenewCert(true);
                    AnalyticsHelper.sendCustomEvent("Enrollment",
                            "Enrollment Certification",
                            "Renew fail");
                }
            } else if (!clientCertUpdated) {
                logger.e("Failed to install client cert during FTU enrollment");
            } else {
                logger.i("This is during FTU enrollment, proceed to enrollment flow");
                // The enrollment flow learns of success twice: through the pending queue and
                // through a CERT_INTENT broadcast carrying Success true and ErrorCode 200.
                KernelService.enrollPendingQueueWithStatus.offer(new AuthResultMessage(true, KernelService.SUCCESS));
                Intent intent = new Intent("com.tellelin.intent.CERT_INTENT");
                intent.putExtra("Success", true);
                intent.putExtra("ErrorCode", 200);
                LocalBroadcastManager.getInstance(ctxSessionManagement).sendBroadcast(intent);

                int keySize = Cert.getKeySizeForEnrollmentCert(ctxSessionManagement, false);
                WorkUtils.setEnrollmentCertKeysize(ctxSessionManagement, keySize);
                AnalyticsHelper.sendCustomEvent("Enrollment",
                        "Enrollment Certification",
                        "New", keySize);

                // Notify bulk enrollment that the device is enrolled
                BulkEnrollmentUtils.enrolled(ctxSessionManagement);
            }
        }
        else if(sess.getCommandCode() == 6)
        {
            logger.i("Server asked for CSR");
            String strongId = sess.getStrongId();
            String deviceId = shtpSessionManagement.getConnectionParameters().getCertDeviceId();

            // If no CSR can be built, nothing is sent and the server gets no reply.
            byte[] csr = Cert.getCSR(strongId,deviceId);
            if(csr != null)
            {
                String csrstring = S64.encodeBytes(csr);
                logger.d("Cert renewal. StrongId=[" + strongId + "]");
                logger.d("CSR=[" + csrstring + "]");

                SessionServiceHandler csrResponse = new SessionServiceHandler();
                // The reply reuses the session handler type with code 7 and echoes the server's
                // strongId along with the Base64 CSR.
                csrResponse.setCommandCode(7);
                csrResponse.setStrongId(strongId);
                csrResponse.setCSR(csrstring);

                //Communication send
                ByteArrayOutputStream bos = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    Packet pktRms = new Packet(csrResponse);
                    // The packet is first serialised into memory, and the whole byte array is sent
                    // in one call. An IOException is logged and the reply is dropped.
                    pktRms.writeUncounted(bos, null);

                    ByteBuffer bb = ByteBuffer.wrap(bos.toByteArray());
                    shtpSessionManagement.send(bb, true);
                }
                catch (IOException e)
                {
                    logger.e("", e);
                }
            }
        }
        return mustDisconnect;
    }    
}
