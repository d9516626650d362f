/*
 * Starts an AutodiscoverServer named by the first argument on a daemon thread and waits for that
 * thread to end.
 */
package com.privodex.autodiscover.test;

import com.privodex.autodiscover.AutodiscoverServer;

public class ServerTest {

	public static void main(String[] args) {
		// A missing or blank first argument falls back to defaultName.
		String usename = (args != null && args.length >=1 && (args[0].trim().length() > 0) ) ? args[0] : "defaultName";
		AutodiscoverServer server = new AutodiscoverServer(null, false, usename);
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		System.out.println("Serving");
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Shutdown");
	}

}
