package com.pelvaro.work.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.mdm.ManagementServerStandIn;

/**
 * U14: the gateway's key manager asks for the user's gateway certificate; with the server's
 * policy on, the app fetches it from the management server and keeps its id; a renewal asked for
 * the current id replaces it, one asked for another id is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayUserCertificateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void userCertificateIsFetchedAndRenewedOnlyForTheCurrentId() throws Exception {
        try (ManagementServerStandIn server = new ManagementServerStandIn(0, "zdm", "alice", "Secret1")) {
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                    .putString("ip", "127.0.0.1").putString("path", "zdm")
                    .putInt("port", server.getPort()).putBoolean("usePortSSL", false).commit();
            // the launcher sets up the secret vaults; the enrollment's policy turns the gateway certificate on
            DeviceVaults.setUp(app);
            WorkUtils.setAGClientCertEnabled(app, true);

            ClientCertificate certificate = TellelinHelper.getAGUserCertificate(app);
            String first = server.userCertIds.get(0);
            assertEquals(first, certificate.getCertificateId());
            assertEquals("CN=alice", certificate.getCertificateChain()[0].getSubjectX500Principal().getName());
            assertEquals(first, TellelinHelper.getAGUserCertificate(app).getCertificateId());

            TellelinHelper.revokeAndFetchNewAGClientCert(app, "an-older-id");
            assertEquals(1, server.userCertIds.size());

            TellelinHelper.revokeAndFetchNewAGClientCert(app, first);
            String second = server.userCertIds.get(1);
            assertEquals(second, AGUserCertificateClient.getCertificateId(app));
            assertEquals(Arrays.asList(
                    "GET /zdm/cdg/getcredential?type=UserAuthForAG&overwrite=false",
                    "GET /zdm/cdg/getcredential?type=UserAuthForAG&overwrite=true&CertId=" + first),
                    server.requests);
        }
    }
}
