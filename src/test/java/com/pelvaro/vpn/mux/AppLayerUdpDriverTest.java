package com.pelvaro.vpn.mux;

import static org.junit.Assert.assertEquals;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mux records from the gateway become UDP packets for the tunnel, however the stream is cut.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppLayerUdpDriverTest {
    private static final int TUN_IP = (int) RouteHelper.ipToLong("169.254.1.1");
    private static final int SERVER_IP = (int) RouteHelper.ipToLong("10.1.1.1");

    private static byte[] record(int sport, int cport, String payload) {
        byte[] data = payload.getBytes();
        return ByteBuffer.allocate(20 + data.length).put((byte) 1).put((byte) 0x12).putShort((short) data.length)
                .putInt(SERVER_IP).putInt(0).putShort((short) sport).putShort((short) cport).putInt(0)
                .put(data).array();
    }

    private static String payload(UDPPacket p) {
        return new String(p.getData(), p.getUdpDataoffset(), p.getUDPPacketByteLength() - 8);
    }

    private static AppLayerUdpDriver driverInto(final List<UDPPacket> out) {
        return new AppLayerUdpDriver(new StageAdapter() {
            @Override
            public void send(Command cmd) {
                out.add((UDPPacket) cmd);
            }
        }, TUN_IP);
    }

    @Test
    public void twoRecordsInOneChunkAndARecordSplitAcrossChunksAreAllDelivered() throws Exception {
        List<UDPPacket> out = new ArrayList<UDPPacket>();
        AppLayerUdpDriver driver = driverInto(out);

        ByteBuffer stream = ByteBuffer.allocate(200);
        stream.put(record(53, 5000, "first")).put(record(123, 5001, "second-one")).put(record(161, 5002, "third"));
        byte[] all = new byte[stream.position()];
        stream.flip();
        stream.get(all);
        int cut = all.length - 10;
        DataPacket dp = new DataPacket();
        dp.setData(java.util.Arrays.copyOfRange(all, 0, cut), 0, cut, DataPacket.DATA_NETWORK);
        driver.consumeData(dp);
        dp.setData(java.util.Arrays.copyOfRange(all, cut, all.length), 0, all.length - cut, DataPacket.DATA_NETWORK);
        driver.consumeData(dp);

        assertEquals(3, out.size());
        assertEquals("first", payload(out.get(0)));
        assertEquals(5000, out.get(0).getDestPort());
        assertEquals("second-one", payload(out.get(1)));
        assertEquals(123, out.get(1).getSourcePort());
        assertEquals(5001, out.get(1).getDestPort());
        assertEquals(TUN_IP, out.get(1).getDestIPAddress());
        assertEquals("third", payload(out.get(2)));
        assertEquals(161, out.get(2).getSourcePort());
    }

    @Test
    public void aHeaderCutTwiceAfterAWholeRecordIsDeliveredWhole() throws Exception {
        List<UDPPacket> out = new ArrayList<UDPPacket>();
        AppLayerUdpDriver driver = driverInto(out);
        byte[] all = ByteBuffer.allocate(51).put(record(53, 5000, "first")).put(record(123, 5001, "second")).array();
        for (int[] cut : new int[][] {{0, 30}, {30, 35}, {35, 51}}) {
            DataPacket dp = new DataPacket();
            dp.setData(java.util.Arrays.copyOfRange(all, cut[0], cut[1]), 0, cut[1] - cut[0], DataPacket.DATA_NETWORK);
            driver.consumeData(dp);
        }

        assertEquals(2, out.size());
        assertEquals("second", payload(out.get(1)));
        assertEquals(5001, out.get(1).getDestPort());
    }
}
