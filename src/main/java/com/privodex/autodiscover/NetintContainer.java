package com.privodex.autodiscover;

import java.net.InetAddress;

/**
 * Holds the display name of one network interface together with one of its
 * addresses
 *
 */
public class NetintContainer {

	private String name;
	private InetAddress address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InetAddress getAddresses() {
		return address;
	}

	public void setAddresses(InetAddress address) {
		this.address = address;
	}

}
