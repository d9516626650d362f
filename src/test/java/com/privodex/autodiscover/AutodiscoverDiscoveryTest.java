/*
 * Runs a real server and client over loopback, each in its own thread, and checks what the client
 * collects. The first test starts the server and lets it bind. It then points the client at the
 * IPv4 loopback address and polls the client's results until one arrives or five seconds pass. It
 * stops the client before the server and checks the single response against the host's IPv4
 * addresses and translated names. The second test gives the client an IPv6 loopback address and
 * checks that it is still running after a while.
 */
package com.privodex.autodiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Discovery between a server and a client on loopback only: the client is always given a
 * loopback interface address, so it sends nowhere else.
 */
public class AutodiscoverDiscoveryTest {

	private static InterfaceAddress loopback(boolean ipv4, boolean ipv6) throws Exception {
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		return AutodiscoverUtils.getInterfaceAddressesByInterface(lo, ipv4, ipv6).get(0);
	}

	@Test
	public void clientDiscoversServerOnLoopback() throws Exception {
		AutodiscoverServer server = new AutodiscoverServer(null, false, "loopbackServer");
		Thread serverThread = new Thread(server);
		serverThread.start();
		// Gives the server time to start before the client sends its request.
		Thread.sleep(500);

		AutodiscoverClient client = new AutodiscoverClient(null, false);
		client.setup(loopback(true, false));
		client.setInterfaceNameTranslator(name -> "local:" + name);
		Thread clientThread = new Thread(client);
		clientThread.start();
		long deadline = System.currentTimeMillis() + 5000;
		while (client.getResults().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		client.stopRunning();
		clientThread.join(5000);
		// Let the server finish its replies, so that it is idle when asked to stop
		Thread.sleep(500);
		server.stopRunning();
		serverThread.join(5000);
		assertFalse("server thread ended", serverThread.isAlive());

		List<AutodiscoverIdentifyResponse> results = client.getResults();
		assertEquals(1, results.size());
		AutodiscoverIdentifyResponse resp = results.get(0);
		assertEquals("loopbackServer", resp.getIdentifier());
		assertEquals(1, resp.getId());
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		List<String> names = new ArrayList<String>();
		for (NetintContainer nc : AutodiscoverUtils.getAddressesNC(true, false)) {
			addresses.add(nc.getAddresses());
			names.add("local:" + nc.getName());
		}
		// Lists compare in order, so the response must carry the addresses and names in the order
		// getAddressesNC returns them, each name with the "local:" prefix the translator adds.
		assertEquals(addresses, resp.getInetAddresses());
		assertEquals(names, resp.getInterfaceNames());
	}

	@Test
	public void clientSkipsAddressWithoutBroadcast() throws Exception {
		AutodiscoverClient client = new AutodiscoverClient(null, true);
		client.setup(loopback(false, true));
		Thread clientThread = new Thread(client);
		clientThread.start();
		Thread.sleep(1500);
		// Read before stopRunning, since the test is whether the client survived being given an
		// address with no broadcast.
		boolean running = client.isStillRunning();
		client.stopRunning();
		clientThread.join(5000);
		assertTrue("client still running with ::1", running);
	}

}
