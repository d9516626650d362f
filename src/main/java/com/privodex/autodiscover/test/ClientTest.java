/*
 * Runs an AutodiscoverClient on its own thread, waits for it to finish, and then prints every
 * collected response with the addresses it reports.
 */
package com.privodex.autodiscover.test;

import com.privodex.autodiscover.AutodiscoverClient;
import com.privodex.autodiscover.AutodiscoverIdentifyResponse;

import java.net.InetAddress;

public class ClientTest {

	public static void main(String[] args) {
		AutodiscoverClient ac = new AutodiscoverClient(null, false);
		Thread t = new Thread(ac);
		
		t.start();
		try {
			System.out.println("waiting termination " + ac.getTimeRemaining());
			// The join blocks until the client's run method returns, so the results are read only
			// after discovery ends.
			t.join();
			System.out.println("got " + ac.getResults().size() + " responses");
			for (AutodiscoverIdentifyResponse resp : ac.getResults()) {
				System.out.println("Resp (" +resp.getId() + ") from " + resp.getIdentifier() + " addr: " + resp.getRespondingAddress().toString());
				for (InetAddress iadd : resp.getInetAddresses()) {
					System.out.println("add: " + iadd.toString());
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

}
