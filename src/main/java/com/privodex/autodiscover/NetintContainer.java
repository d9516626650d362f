package com.privodex.autodiscover;

import java.net.InetAddress;

/**
 * Holds the display name of one network interface together with one of its
 * addresses
 *
 */
public class NetintContainer {

	private String name;
	private InetAddress addresses;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InetAddress getAddresses() {
		return addresses;
	}

	public void setAddresses(InetAddress addresses) {
		this.addresses = addresses;
	}

}
