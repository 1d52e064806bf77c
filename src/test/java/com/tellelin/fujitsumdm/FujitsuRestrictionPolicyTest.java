/*
 * Sends Fujitsu restriction and mail policies through a recording SHTP, then checks what reached
 * the simulated device and which status went back to the server. The setup makes the device look
 * like a Fujitsu one: it registers the access-control service, creates KernelService and puts the
 * recorder into its static SHTP field. fromServer builds a provisioning document with two
 * parameters, hands it to the recorder and waits until a reply has been sent. The probe answer is
 * set for each test and put back afterwards, and the mail test switches to a device without the
 * service partway through.
 */
package com.tellelin.fujitsumdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fujitsu.mobilephone.facm.AccessControlManager;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.start.MakerProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.oem.SimulatedDevice;

/** O6: on a Fujitsu device the server's restrictions go to the maker's management service, whose answer goes back to the server. */
@RunWith(RobolectricTestRunner.class)
public class FujitsuRestrictionPolicyTest {
    /**
     * Recorder placed in KernelService's static SHTP field; the setup makes a fresh one for each
     * test.
     */
    private RecordingShtp shtp;

    @Before
    public void fujitsuDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("FUJITSU");
        // Empties the device's call log, so calls() in the mail test counts only that test's
        // calls.
        SimulatedDevice.clear();
        MakerProbe.answer(Check.class, false, false);
        // Makes lookups of the "acm" system service return a manager bound to this application.
        shadowOf(app).setSystemService("acm", new AccessControlManager(app));
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        // Assigned after KernelService is created, so the recorder is what the static field holds
        // while the tests run.
        KernelService.shtp = shtp;
    }

    @After
    public void plainDeviceAgain() throws Exception {
        // Puts back the probe answer that the mail test uses for a device without the maker's
        // service, so later tests do not inherit the Fujitsu answer.
        MakerProbe.answer(Check.class, true, false);
    }

    private long fromServer(String type, String firstName, String first, String secondName, String second)
            throws Exception {
        // The packet count before sending tells the wait below when a new reply has gone out.
        int before = shtp.sent.size();
        shtp.xmlConfig("<wap-provisioningdoc><characteristic type=\"" + type + "\">"
                + "<parm name=\"" + firstName + "\" value=\"" + first + "\"/>"
                + "<parm name=\"" + secondName + "\" value=\"" + second + "\"/>"
                + "</characteristic></wap-provisioningdoc>");
        // the service answers on the app's message thread
        for (int i = 0; i < 100 && shtp.sent.size() == before; i++) {
            // Polls at most 100 times with 50 ms sleeps, about five seconds, and stops once one
            // more packet has been sent; if it times out, the last recorded status is still
            // returned.
            Thread.sleep(50);
        }
        return shtp.lastXmlConfigStatus();
    }

    private long restrictions(String camera, String bluetooth) throws Exception {
        return fromServer("fujitsuRestrictions", "camera", camera, "bluetooth", bluetooth);
    }

    @Test
    public void eachRestrictionIsSetOnTheDeviceAndTheLastOnesAnswerIsReported() throws Exception {
        assertEquals(0, restrictions("0", "1"));
        assertEquals("0", SimulatedDevice.query("AccessControlManager", "getcamera", null));
        assertEquals("1", SimulatedDevice.query("AccessControlManager", "getbluetooth", null));
        assertEquals("2.3", Version.getSdkVersion(RuntimeEnvironment.getApplication()));

        // only the last command's answer reaches the server: a refused first one goes unheard
        assertEquals(0, restrictions("maybe", "0"));
        // The refused "maybe" in last place gives 1, while in first place just above it still gave
        // 0.
        assertEquals(1, restrictions("1", "maybe"));
    }

    @Test
    public void theMailAccountGoesToTheDeviceAndItsAnswerToTheServerAndNoDeviceRefusesIt() throws Exception {
        assertEquals(0, fromServer("fujitsuEmailConfig", "param_EMAIL", "alice@corp.example", "param_SERVER", "127.0.0.1"));
        assertEquals("[AccessControlManager.set_eas[[param_EMAIL=alice@corp.example, param_SERVER=127.0.0.1]]]",
                String.valueOf(SimulatedDevice.calls()));

        // a device without the maker's service refuses both policies as unsupported (6)
        MakerProbe.answer(Check.class, true, false);
        assertEquals(6, fromServer("fujitsuEmailConfig", "param_EMAIL", "bob@corp.example", "param_SERVER", "127.0.0.1"));
        assertEquals(6, restrictions("0", "0"));
        // The refused attempts added no call, so the log holds only the mail account set earlier.
        assertEquals(1, SimulatedDevice.calls().size());
    }
}
