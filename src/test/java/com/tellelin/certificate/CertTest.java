package com.tellelin.certificate;

import static org.junit.Assert.assertThrows;

import com.pelvaro.work.http.HttpFactory;
import com.tellelin.start.DeviceCaStore;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.services.StoreServerStandIn;

/** The device certificate's clients check the server's certificate. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {

    private static void get(String url) throws IOException {
        HttpClient client = HttpFactory.createHttpClientWithCustomClientAuth(null, Cert.getTrustManager(), 10000, 60000);
        EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
    }

    @Test
    public void serverWhoseCaTheDeviceTrustsIsReachedOthersAreNot() throws Exception {
        RuntimeEnvironment.getApplication();
        byte[][] ca = new byte[1][];
        try (StoreServerStandIn server = new StoreServerStandIn(0, StoreServerStandIn.loopbackTls(ca))) {
            // nobody trusts the server's CA, and no screen is up to ask the user
            assertThrows(IOException.class, () -> get(server.getAddress() + "/"));
            try (DeviceCaStore device = DeviceCaStore.trust(ca[0])) {
                get(server.getAddress() + "/");
            }
        }
    }
}
