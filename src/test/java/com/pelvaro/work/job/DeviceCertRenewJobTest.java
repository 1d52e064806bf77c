package com.pelvaro.work.job;

import static com.pelvaro.work.job.ConnectedAgent.runWhenDue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.start.HostKeyStores;

import org.bouncycastle.openssl.PEMReader;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

/**
 * V3: the device-certificate renewal job, scheduled as KernelService schedules it when a renewal is
 * flagged and run by the job library through the app's JobCreator: over the open command channel it
 * sends a new CSR (none while a renewal is under way), and the certificate the management server
 * stand-in signs replaces the old one; once the flag is cleared the periodic job cancels itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCertRenewJobTest {

    private ConnectedAgent agent;
    private HostKeyStores keyStores;

    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @After
    public void stop() throws Exception {
        if (agent != null) {
            agent.stop();
        }
        DeviceCertRenewJob.cancelJobs(); // the job library's requests outlive the test
        KernelService.setForceRenewCert(false);
        Cert.deleteCerts(RuntimeEnvironment.getApplication());
        keyStores.restore();
    }

    /** An enrolled agent connected with the certificate enrollment had the server sign; answers that certificate. */
    private String enrolledWithCertificate(Context context) throws Exception {
        keyStores = HostKeyStores.useDeviceKeyStoreType();
        Cert.deleteCerts(context);
        agent = new ConnectedAgent(context);

        // enrollment's certificate: the server asks for a CSR and sends back what it signed
        SessionServiceHandler ask = new SessionServiceHandler();
        ask.setCSRRequest("");
        agent.server.send(ask);
        String pem = agent.server.issued.poll(30, TimeUnit.SECONDS);
        assertNotNull("the enrollment certificate", pem);
        await("installed", () -> Cert.haveCerts(context));
        // the install reconnects the channel
        assertNotNull(agent.server.channelRequests.poll(30, TimeUnit.SECONDS));
        await("connected", () -> KernelService.connectionState == ConnectionState.STATE_CONNECTED);
        WorkUtils.setFtuComplete(context, true);
        return pem;
    }

    @Test
    public void sendsANewCsrAndInstallsTheCertificateTheServerSigns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        enrolledWithCertificate(context);

        // a renewal is flagged (as an upgrade from an old version flags it) and scheduled
        KernelService.setForceRenewCert(true);
        int jobId = DeviceCertRenewJob.scheduleJob(360L);
        // a renewal already under way: no second CSR
        KernelService.certRenewing.set(true);
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, jobId));
        assertNull(agent.server.issued.poll(2, TimeUnit.SECONDS));
        KernelService.certRenewing.set(false);

        Thread.sleep(100); // with the wait above, past the two seconds the library holds a periodic job back after it ran
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, jobId));
        String pem = agent.server.issued.poll(30, TimeUnit.SECONDS);
        assertNotNull("the server signed the renewal's CSR", pem);
        await("the renewal clears the flag", () -> !KernelService.isForceRenewCertFlagged());
        X509Certificate renewed = (X509Certificate) new PEMReader(new StringReader(pem)).readObject();
        assertTrue(Cert.getCertificates(context));
        assertEquals(renewed, Cert.getClientCert());

        // nothing left to renew: the periodic job, due again (the library holds a periodic job back
        // for two seconds after it ran), removes itself
        Thread.sleep(2100);
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, jobId));
        assertTrue(JobManager.instance().getAllJobRequestsForTag("device_cert_renew_job").isEmpty());
        assertFalse(KernelService.certRenewing.get());
    }

    @Test
    public void aRenewedCertificateThatDoesNotInstallKeepsTheOldOneAndTheRenewalIsAskedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        X509Certificate enrolled = (X509Certificate) new PEMReader(new StringReader(enrolledWithCertificate(context))).readObject();
        KernelService.setForceRenewCert(true);
        int jobId = DeviceCertRenewJob.scheduleJob(360L);

        // the server's answer to a renewal carries no certificate the agent can read
        SessionServiceHandler unreadable = new SessionServiceHandler();
        unreadable.setCommandCode(SessionServiceHandler.CertificateInstallation);
        unreadable.setCertificate("not a certificate");
        agent.server.send(unreadable);
        assertNotNull("the agent reconnects", agent.server.channelRequests.poll(30, TimeUnit.SECONDS));
        await("connected", () -> KernelService.connectionState == ConnectionState.STATE_CONNECTED);
        assertTrue("the renewal is still wanted", KernelService.isForceRenewCertFlagged());
        assertTrue(Cert.getCertificates(context));
        assertEquals("the old certificate is kept", enrolled, Cert.getClientCert());

        // the job, due, renews again and installs what the server signs
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, jobId));
        String pem = agent.server.issued.poll(30, TimeUnit.SECONDS);
        assertNotNull("the server signed the new CSR", pem);
        await("the renewal clears the flag", () -> !KernelService.isForceRenewCertFlagged());
        assertTrue(Cert.getCertificates(context));
        assertEquals(new PEMReader(new StringReader(pem)).readObject(), Cert.getClientCert());
    }
}
