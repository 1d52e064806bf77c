package com.pelvaro.work.certificatehandling.pinning;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.tellelin.autodiscovery.DiscoveryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.auth.Certificates;

/**
 * Certificate pinning: the public keys that discovery pins for the company's hosts (the app's own
 * check, which the first-time-use trust manager runs) and the keys a secure-browse profile pins for
 * the gateway (the proxy's check). A host whose certificate changed to another key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatePinningTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FirstSeenCertificatePinningManager pins = FirstSeenCertificatePinningManager.getInstance();

    @After
    public void unpin() {
        pins.setCertInfo(new HashMap<>());
        pins.clearAllPinnedCertificates();
        DiscoveryManager.setCertificatePinned(context, false);
        com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager.getInstance().initialize(null, true);
    }

    private static X509Certificate[] chain(KeyPair keys) throws Exception {
        return new X509Certificate[] {Certificates.ca("CN=server", keys)};
    }

    /** The pin of a key as discovery keeps it (the Base64 of the encoded public key) for the hosts. */
    private static HashMap<String, ArrayList<String>> pin(KeyPair keys, String... hosts) {
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        map.put(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT), new ArrayList<>(Arrays.asList(hosts)));
        return map;
    }

    @Test
    public void discoveryPinsRefuseAChangedKeyAndNoneAreCheckedWithPinningOff() throws Exception {
        KeyPair pinned = Certificates.keys();
        KeyPair changed = Certificates.keys();
        DiscoveryManager.setCertificatePinned(context, true);
        pins.setCertInfo(pin(pinned, "mdm.example.com"));

        pins.validateWithPinnedCertificate("mdm.example.com", chain(pinned));
        assertThrows(CertificateMismatchException.class, () -> pins.validateWithPinnedCertificate("mdm.example.com", chain(changed)));

        DiscoveryManager.setCertificatePinned(context, false);
        pins.validateWithPinnedCertificate("mdm.example.com", chain(changed));
    }

    @Test
    public void aWildcardPinCoversTheDomainsHostsAndRemembersThem() throws Exception {
        KeyPair pinned = Certificates.keys();
        DiscoveryManager.setCertificatePinned(context, true);
        HashMap<String, ArrayList<String>> map = pin(pinned, "*.example.com");
        pins.setCertInfo(map);

        pins.validateWithPinnedCertificate("store.example.com", chain(pinned));
        assertTrue(pins.getPinnedKeysPKToArrayList().values().iterator().next().contains("store.example.com"));
        assertThrows(CertificateMismatchException.class, () -> pins.validateWithPinnedCertificate("store.example.org", chain(pinned)));
    }

    @Test
    public void aHostNameWrittenInCapitalsMatchesItsPin() throws Exception {
        KeyPair pinned = Certificates.keys();
        DiscoveryManager.setCertificatePinned(context, true);
        pins.setCertInfo(pin(pinned, "mdm.example.com"));

        pins.validateWithPinnedCertificate("MDM.Example.com", chain(pinned));
    }

    @Test
    public void theDiscoveryServiceHostKeepsItsBuiltInKeyWithPinningOff() throws Exception {
        KeyPair other = Certificates.keys();
        DiscoveryManager.setCertificatePinned(context, false);
        assertThrows(CertificateMismatchException.class, () -> pins.validateWithPinnedCertificate("ads.xm.cloud.com", chain(other)));
    }

    @Test
    public void secureBrowsePinsRefuseAChangedGatewayKeyWhileRequired() throws Exception {
        com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager proxyPins =
                com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager.getInstance();
        KeyPair pinned = Certificates.keys();
        KeyPair changed = Certificates.keys();
        proxyPins.initialize(pin(pinned, "gw.example.com"), true);

        proxyPins.validateWithPinnedCertificate("GW.example.com", chain(pinned));
        assertThrows(CertificateException.class, () -> proxyPins.validateWithPinnedCertificate("gw.example.com", chain(changed)));

        proxyPins.initialize(null, false);
        proxyPins.validateWithPinnedCertificate("gw.example.com", chain(changed));
    }
}
