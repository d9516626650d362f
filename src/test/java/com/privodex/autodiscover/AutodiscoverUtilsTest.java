/*
 * Checks AutodiscoverUtils' netmask arithmetic on a prefix that does not end on an octet boundary,
 * and the loopback filter of getAvailableInterfaces.
 */
package com.privodex.autodiscover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;

public class AutodiscoverUtilsTest {

	@Test
	public void prefixNotOnOctet() throws Exception {
		InetAddress addr = InetAddress.getByName("10.1.55.7");
		// For /20 the third octet keeps only its top four bits, 11110000 or 240.
		assertEquals("255.255.240.0", AutodiscoverUtils.netmaskConverter((short)20));
		assertArrayEquals(new byte[] {(byte)255, (byte)255, (byte)240, 0}, AutodiscoverUtils.netmaskCalculator((short)20));
		// 55 is 00110111; masked with 240 it gives 48, and setting the low four bits for the
		// broadcast gives 63.
		assertArrayEquals(InetAddress.getByName("10.1.48.0").getAddress(), AutodiscoverUtils.getNetwork(addr, (short)20));
		assertArrayEquals(InetAddress.getByName("10.1.63.255").getAddress(), AutodiscoverUtils.getBroadcast(addr, (short)20));
	}

	@Test
	public void loopbackListedOnlyOnRequest() throws Exception {
		boolean loopbackFound = false;
		for (NetworkInterface netif : AutodiscoverUtils.getAvailableInterfaces(false)) {
			assertFalse(netif.getName(), netif.isLoopback());
		}
		for (NetworkInterface netif : AutodiscoverUtils.getAvailableInterfaces(true)) {
			loopbackFound |= netif.isLoopback();
		}
		// Requires the host to have a loopback interface.
		assertTrue(loopbackFound);
	}

}
