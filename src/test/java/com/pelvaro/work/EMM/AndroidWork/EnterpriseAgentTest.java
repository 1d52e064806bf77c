package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The agent enrolled with Android Enterprise (the server has it on, the app is an active admin) and
 * the server's side of its channel: commands written as the server writes them, replies read back.
 */
public abstract class EnterpriseAgentTest {
    protected Application app;
    protected DevicePolicyManager dpm;
    protected ComponentName admin;
    protected SHTP shtp;

    @Before
    public void enrolledWithAndroidEnterprise() {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, AdminFunction.class);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        WorkUtils.setServerAWEnabled(app, true);
        shadowOf(dpm).setActiveAdmin(admin);
        shtp = new SHTP(app);
    }

    /** a server command, over the wire format, read back as the agent reads it */
    public static DynamicDataHandler fromServer(ServiceDataHandler command) throws Exception {
        ServiceDataHandler.isClient = false;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(command).writeUncounted(os, null);
        // the agent writes as the client, as KernelService sets it when it starts
        ServiceDataHandler.isClient = true;
        return read(os.toByteArray());
    }

    /** the reply the agent queued for the server */
    public static DynamicDataHandler posted(SHTP shtp) throws Exception {
        ByteBuffer buffer = shtp.getPendingPacket();
        assertNotNull(buffer);
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return read(b);
    }

    private static DynamicDataHandler read(byte[] bytes) throws Exception {
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh;
    }
}
