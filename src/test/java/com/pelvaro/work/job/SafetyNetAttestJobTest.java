package com.pelvaro.work.job;

import static com.pelvaro.work.job.ConnectedAgent.runWhenDue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.certificate.Cert;
import com.tellelin.start.DeviceVaults;
import com.tellelin.start.HostKeyStores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * V3/V6: the attestation job, scheduled as the server's answer that turns attestation on schedules it
 * and run by the job library through the app's JobCreator, on an enrolled device with its certificate:
 * it takes a nonce from the management server stand-in, has the play service (a stand-in: a device
 * that is not attested) attest it, posts the statement, and keeps the server's verdict and schedule;
 * a schedule under a day is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetAttestJobTest {

    private ManagementServerStandIn server;
    private HostKeyStores keyStores;

    @After
    public void stop() {
        SafetyNetAttestJob.cancelJobs(); // the job library's requests outlive the test
        Cert.deleteCerts(RuntimeEnvironment.getApplication());
        keyStores.restore();
        if (server != null) {
            server.close();
        }
    }

    @Before
    public void enrolledDeviceWithItsCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        keyStores = HostKeyStores.useDeviceKeyStoreType();
        keyStores.useHostTrustStore();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", server.getPort()).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).commit();
        DeviceVaults.setUp(context);
        // the device's certificate, as the server's certificate installation leaves it
        Cert.deleteCerts(context);
        String csr = new String(Cert.getCSR(null, "5f3a9c2e81d4b607"), "US-ASCII");
        assertTrue(Cert.setClientCertificate(context, server.sign(csr)));
    }

    /** Runs the one-time attestation job when due and waits for the verdict it keeps. */
    private void attest(Context context) throws Exception {
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, SafetyNetAttestJob.scheduleOneTimeJob()));
        assertNotNull("a statement for the server's nonce", server.attestedNonces.poll(60, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && GenericSecretVault.getSafetyCTSProfileMatch(context) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(Boolean.FALSE, GenericSecretVault.getSafetyNetBasicIntegrity(context));
        assertEquals(Boolean.FALSE, GenericSecretVault.getSafetyCTSProfileMatch(context));
    }

    @Test
    public void postsTheStatementForTheServersNonceAndKeepsItsVerdictAndSchedule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.attestationSchedule = 48;

        // attestation off: the job asks nothing
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, SafetyNetAttestJob.scheduleOneTimeJob()));
        assertTrue(server.requests.isEmpty());

        WorkUtils.setSafetyNetAttestEnabled(context, true);
        attest(context);
        // a device without basic integrity counts as rooted
        assertTrue(PolicyCheck.isRooted(context));
        // the server's schedule replaces the default of 24 hours
        assertEquals(48, GenericSecretVault.getIntValue(context, "safetyNetAttestSchedule"));
        assertEquals(TimeUnit.HOURS.toMillis(48), JobManager.instance()
                .getAllJobRequestsForTag("safetynet_attest_job").iterator().next().getIntervalMs());
    }

    @Test
    public void aServerScheduleUnderADayIsNotTaken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.attestationSchedule = 12;
        WorkUtils.setSafetyNetAttestEnabled(context, true);
        attest(context);
        assertNotEquals(12, GenericSecretVault.getIntValue(context, "safetyNetAttestSchedule"));
        assertTrue(JobManager.instance().getAllJobRequestsForTag("safetynet_attest_job").isEmpty());
    }
}
