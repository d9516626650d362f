/*
 * Checks the byte form of packets built by AutodiscoverIdentifyResponse,
 * AutodiscoverIdentifyRequest and TLV. responseBytes serializes a response with one IPv4 and one
 * IPv6 address. The tests either parse those bytes back whole, or damage one byte and have
 * parseErrorType report the AutodiscoverProtocolException type that the parse raises.
 */
package com.privodex.autodiscover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class AutodiscoverPacketTest {

	private static byte[] responseBytes() throws Exception {
		AutodiscoverIdentifyResponse resp = new AutodiscoverIdentifyResponse(
				InetAddress.getByName("10.0.0.9"), "device",
				Arrays.asList(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("fd00::1")),
				Arrays.asList("eth0", "eth1"));
		resp.setId((byte)7);
		return resp.getPacket().getPacketBytes();
	}

	/**
	 * Returns the type of the exception the constructor throws; fail throws AssertionError, so the
	 * final return never runs.
	 */
	private static int parseErrorType(byte[] data) {
		try {
			new AutodiscoverPacket(data);
		} catch (AutodiscoverProtocolException ex) {
			return ex.getType();
		}
		fail("no AutodiscoverProtocolException");
		return 0;
	}

	@Test
	public void responseRoundTrip() throws Exception {
		AutodiscoverIdentifyResponse parsed = new AutodiscoverIdentifyResponse(new AutodiscoverPacket(responseBytes()));
		assertEquals("device", parsed.getIdentifier());
		assertEquals(InetAddress.getByName("10.0.0.9"), parsed.getRespondingAddress());
		assertEquals(Arrays.asList(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("fd00::1")), parsed.getInetAddresses());
		assertEquals(Arrays.asList("eth0", "eth1"), parsed.getInterfaceNames());
		assertEquals(7, parsed.getId());
	}

	@Test
	public void identifyRequestIsNineBytes() {
		// The id passed to the request shows up as the eighth byte, 5 here.
		byte[] expected = {0x4C, 0x4E, 0x5A, 0x41, 0x44, (byte)0xCA, 0x1A, 5, 0};
		assertArrayEquals(expected, new AutodiscoverIdentifyRequest((byte)5).getPacket().getPacketBytes());
	}

	@Test
	public void parseErrors() throws Exception {
		byte[] badMagic = responseBytes();
		// Changing a header byte counts as a malformed packet, while a bad request-type byte gives
		// a different error type.
		badMagic[2] = 0;
		assertEquals(AutodiscoverProtocolException.ERROR_TYPE_MALFORMED_PACKET, parseErrorType(badMagic));
		byte[] badRequestType = responseBytes();
		badRequestType[AutodiscoverPacket.OFFSET_REQUEST_TYPE] = 0x1B;
		assertEquals(AutodiscoverProtocolException.ERROR_TYPE_UNKNOWN_REQUEST_TYPE, parseErrorType(badRequestType));
	}

	@Test
	public void tlvFromString() {
		TLV tlv = new TLV(AutodiscoverIdentifyResponse.IDENTIFIER_TAG, "name");
		assertEquals(AutodiscoverIdentifyResponse.IDENTIFIER_TAG, tlv.getType());
		// Length is the byte count of the value, 4 for "name".
		assertEquals(4, tlv.getLength());
		assertEquals("name", new String(tlv.getValue()));
	}

}
