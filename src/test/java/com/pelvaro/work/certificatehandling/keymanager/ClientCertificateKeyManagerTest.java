/*
 * Before each test, the FileConn connection preferences are pointed at a ManagementServerStandIn,
 * the vaults are set up, the gateway-certificate policy is turned off and any stored certificate
 * is deleted. After each test that state is restored and the server closed. One test turns the
 * policy on, uses the key manager KeyManagerFactory returns, signs with its key and verifies
 * against its chain, then refetches. The other leaves the policy off and checks which manager is
 * returned and that no request is made.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;
import java.security.cert.X509Certificate;

import standin.mdm.ManagementServerStandIn;

/**
 * The client-certificate key manager a gateway connection offers: with the gateway-certificate
 * policy on, the certificate the management server issued to the user is chosen, with its own key,
 * and a refetch renews the chosen one; with the policy off nothing is fetched or chosen and the
 * user picks from the device's key chain.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCertificateKeyManagerTest {
    /**
     * The key types passed to chooseClientAlias; only RSA is offered.
     */
    private static final String[] RSA = {"RSA"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;

    @Before
    public void enrolledWithoutAGatewayCertificate() throws Exception {
        // The server path and the user's credentials. The same path goes into the preferences, so
        // requests go under /zdm/.
        server = new ManagementServerStandIn(0, "zdm", "alice", "Secret1");
        // Plain HTTP on the server's own port. commit writes synchronously, so the values are in
        // place before a key manager reads them.
        app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putString("path", "zdm")
                .putInt("port", server.getPort()).putBoolean("usePortSSL", false).commit();
        DeviceVaults.setUp(app);
        WorkUtils.setAGClientCertEnabled(app, false);
        // Removes a certificate left by an earlier run, so the first fetch starts from nothing.
        AGUserCertificateClient.deleteCertificate(app);
    }

    @After
    public void policyOff() {
        AGUserCertificateClient.deleteCertificate(app);
        WorkUtils.setAGClientCertEnabled(app, false);
        server.close();
    }

    @Test
    public void theIssuedCertificateIsChosenAndARefetchRenewsIt() throws Exception {
        WorkUtils.setAGClientCertEnabled(app, true);
        X509CtxKeyManager keys = KeyManagerFactory.getKeyManager(app);
        assertTrue(keys instanceof X509MDMKeyManager);

        String alias = keys.chooseClientAlias(RSA, null, null);
        X509Certificate[] chain = keys.getCertificateChain(alias);
        assertEquals("CN=alice", chain[0].getSubjectX500Principal().getName());
        // Signing three bytes with the returned key and verifying with the chain's first
        // certificate shows the key and certificate belong together.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivateKey(alias));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(chain[0]);
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));

        keys.refetchCertificate();
        // The refetch must be the last request, with overwrite=true and the id of the first issued
        // certificate.
        assertEquals("GET /zdm/cdg/getcredential?type=UserAuthForAG&overwrite=true&CertId=" + server.userCertIds.get(0),
                server.requests.get(server.requests.size() - 1));
        String renewed = keys.chooseClientAlias(RSA, null, null);
        // A different serial number shows the chosen alias now resolves to the renewed
        // certificate.
        assertNotEquals(chain[0].getSerialNumber(), keys.getCertificateChain(renewed)[0].getSerialNumber());
    }

    @Test
    public void withThePolicyOffNothingIsChosenAndTheUserPicksFromTheKeyChain() {
        assertTrue(KeyManagerFactory.getKeyManager(app) instanceof X509KeyChainKeyManager);
        // Even an MDM key manager built directly chooses nothing while the policy is off.
        assertNull(new X509MDMKeyManager(app).chooseClientAlias(RSA, null, null));
        // An empty log shows neither call fetched a certificate.
        assertTrue(server.requests.isEmpty());
    }
}
