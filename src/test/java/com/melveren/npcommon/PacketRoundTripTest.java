/*
 * Writes packets with Packet and reads them back, once from a stream and once a byte at a time
 * through the non-blocking moreData reader, checking the header flags and the payload.
 * writeServicePacket sets service 0x26, a counter request and the packet index, and asserts that
 * the writer compressed the payload. checkService checks each of these fields on the packet that
 * was read back. A small tunnel packet without a checksum covers the other header kind.
 */
package com.melveren.npcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A packet written by Packet is read back whole, by the blocking and the non-blocking reader. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoundTripTest {

	private static byte[] payload() {
		StringBuilder sb = new StringBuilder();
		// Forty entries over seven repeating keys make a repetitive text, which the writer
		// compresses, as asserted in writeServicePacket.
		for (int i = 0; i < 40; i++) sb.append("key").append(i % 7).append("=value;");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Service 0x26, checksum, compression and counter: every optional field is on the wire. */
	private static byte[] writeServicePacket(byte[] data) throws Exception {
		// Header(true) builds a service header, as isServiceHeader confirms after reading.
		Header h = new Header(true);
		h.setServiceId(0x26);
		h.askCounter();
		Packet p = new Packet(h, new RawDataHandler(data));
		// The index written with the counter comes back from getRcvCounter on the reading side.
		p.setPacketIndex(0x01020304L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.writeCounted(out, null);
		assertTrue("payload was compressed", h.isCompression());
		return out.toByteArray();
	}

	private static void checkService(Packet r, byte[] data) throws Exception {
		Header h = r.getHeader();
		assertTrue(h.isServiceHeader());
		assertEquals(0x26, h.getServiceId());
		assertTrue(h.hasChecksum());
		assertTrue(h.isCompression());
		assertTrue(h.hasAskCounter());
		assertTrue(h.hasRcvCounter());
		assertEquals(0x01020304L, r.getRcvCounter());
		assertEquals(data.length, r.getSize());
		assertArrayEquals(data, r.getDataHandler().toByteArray());
	}

	@Test
	public void blockingReadGetsBackHeaderAndPayload() throws Exception {
		byte[] data = payload();
		byte[] wire = writeServicePacket(data);

		Packet r = new Packet(new RawDataHandler(null));
		// read returns the raw bytes consumed, which must be the whole wire image.
		int raw = r.read(new ByteArrayInputStream(wire), null);
		assertEquals(wire.length, raw);
		checkService(r, data);

		// a small tunnel packet without checksum
		Header th = new Header(false);
		th.setTunnelId(3);
		// A tunnel packet with the checksum off; checks below confirm it comes back uncompressed
		// as well.
		th.setHasChecksum(false);
		byte[] small = {1, 2, 3, 4, 5};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Packet(th, new RawDataHandler(small)).writeUncounted(out, null);
		Packet t = new Packet(new RawDataHandler(null));
		t.read(new ByteArrayInputStream(out.toByteArray()), null);
		assertFalse(t.getHeader().isServiceHeader());
		assertEquals(3, t.getHeader().getTunnelId());
		assertFalse(t.getHeader().hasChecksum());
		assertFalse(t.getHeader().isCompression());
		assertArrayEquals(small, t.getDataHandler().toByteArray());
	}

	@Test
	public void nonBlockingReadByteByByteGetsBackHeaderAndPayload() throws Exception {
		byte[] data = payload();
		byte[] wire = writeServicePacket(data);

		Packet r = new Packet(new RawDataHandler(null));
		PacketReadState st = Packet.startRead();
		ByteBuffer bb = ByteBuffer.wrap(wire);
		Packet.NPByteBuffer buff = new Packet.NPByteBuffer(bb);
		// The limit grows by one each turn, so moreData sees exactly one new byte per call, and
		// the packet must not report complete before the last one.
		for (int i = 1; i <= wire.length; i++) {
			assertFalse("complete before the last byte", st.isComplete());
			bb.limit(i);
			r.moreData(st, buff);
		}
		assertTrue(st.isComplete());
		// The buffer position equal to the wire length shows that every byte was consumed.
		assertEquals(wire.length, bb.position());
		checkService(r, data);
	}
}
