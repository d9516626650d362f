/*
 * Checks AutodiscoverProtocolHelper's stream functions: unmarshall writes a packet to a stream,
 * marshall reads one back, and the round trip must give identical bytes.
 */
package com.privodex.autodiscover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;

public class AutodiscoverProtocolHelperTest {

	@Test
	public void streamRoundTrip() throws Exception {
		AutodiscoverPacket packet = new AutodiscoverIdentifyResponse(InetAddress.getByName("10.0.0.9"), "device",
				Collections.<InetAddress>emptyList(), Collections.<String>emptyList()).getPacket();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AutodiscoverProtocolHelper.unmarshall(packet, out);
		AutodiscoverPacket back = AutodiscoverProtocolHelper.marshall(new ByteArrayInputStream(out.toByteArray()));
		assertArrayEquals(packet.getPacketBytes(), back.getPacketBytes());
	}

	@Test
	public void wrongMagicGivesNull() throws Exception {
		// An identify request layout with its third byte zeroed; marshall returns null for it,
		// where the AutodiscoverPacket constructor throws.
		byte[] bytes = {0x4C, 0x4E, 0x00, 0x41, 0x44, (byte)0xCA, 0x1A, 1, 0};
		assertNull(AutodiscoverProtocolHelper.marshall(new ByteArrayInputStream(bytes)));
	}

}
