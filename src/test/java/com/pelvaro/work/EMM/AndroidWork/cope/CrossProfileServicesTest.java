package com.pelvaro.work.EMM.AndroidWork.cope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.EMM.AndroidWork.EnterpriseAgentTest;
import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.manager.ManagerSecurity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * O4: in a company-owned device the work profile and the device owner reach each other through
 * the device-admin services, bound as the other user would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossProfileServicesTest extends EnterpriseAgentTest {

    @Before
    public void companyOwnedDevice() {
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(UserHandle.of(10)));
        KernelService.shtp = shtp;
        // as on Android: unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    // the other user's service, as Android hands it to a binding of its own admin service
    private void otherUserServes(Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        Service s = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), s.onBind(intent));
    }

    @Test
    public void theProfileHandsTheServersLockToTheDeviceOwnerWhichLocks() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        otherUserServes(DeviceOwnerService.class);

        SecurityCommand lock = new SecurityCommand(SecurityServiceHandler.LOCK_REQUEST);
        lock.setData("9876");
        DynamicDataHandler incoming = fromServer(new SecurityServiceHandler(lock));

        // the command waits for the device owner's answer while the main thread serves the binding
        Thread receiver = new Thread(() -> new ManagerSecurity(app, shtp, incoming));
        receiver.start();
        while (receiver.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            receiver.join(50);
        }

        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        SecurityCommand reply = ((SecurityServiceHandler) posted(shtp).getDataHandler()).getCmdList().get(0);
        assertEquals(3, reply.getCommandCode());
        assertEquals(0, reply.getReturnCode());
    }

    @Test
    public void theDeviceOwnersPolicyResultIsSentByTheProfileWithBothSidesStatuses() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        otherUserServes(ProfileOwnerService.class);
        // the profile's own part of policy 77 is done, with status 1
        Response.getCopeStatusMap().put(77L, 1);
        // the agent writes as the client, as KernelService sets it when it starts
        ServiceDataHandler.isClient = true;

        ProfileOwnerService.send_XML_CONFIG_DO_ResponseInProfileOwner(app, Logger.getLogger("test"), 77L, 0,
                "androidPasswordPolicy", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        XmlConfigCommand reply = (XmlConfigCommand) ((XmlConfigServiceHandler) posted(shtp).getDataHandler())
                .getCmdList().get(0);
        // device owner's status in the second byte, the profile's in the first, bit 16 for both
        assertEquals((1 << 16) | (0 << 8) | 1, reply.getStatus());
    }
}
