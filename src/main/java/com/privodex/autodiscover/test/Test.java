/*
 * Prints each non-loopback interface with its IPv4 addresses, their prefix lengths and their
 * broadcast addresses, as reported by the platform.
 */
package com.privodex.autodiscover.test;

import com.privodex.autodiscover.AutodiscoverUtils;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class Test {

	public static void main(String[] args) {
		for (NetworkInterface ifcfg : AutodiscoverUtils.getAvailableInterfaces(false)) {
			System.out.println(ifcfg.getDisplayName());
			
			
			for (InterfaceAddress z : AutodiscoverUtils.getInterfaceAddressesByInterface(ifcfg, true, false)) {
				System.out.println(z.getAddress().getHostAddress() + "/" + z.getNetworkPrefixLength());
				System.out.println(z.getBroadcast());
			}
			
			System.out.println();
		}
	}

}
