package com.privodex.autodiscover;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Class containing useful static utilities
 * 
 */
public class AutodiscoverUtils {
	
	/**
	 * Obtain a list of the Network interfaces present on the system.
	 * Loopback interfaces are only included when requested.
	 * 
	 * @param loopback include loopback interfaces.
	 * @return The interfaces, or null if they cannot be listed
	 */
	public static List<NetworkInterface> getAvailableInterfaces(boolean loopback) {
		Enumeration<NetworkInterface> net;
		try {
			net = NetworkInterface.getNetworkInterfaces();
			List<NetworkInterface> inets = new ArrayList<NetworkInterface>();
			for (NetworkInterface netif : Collections.list(net)) {
				System.out.println("Netif: " + netif.getName());
				// isLoopback can also throw SocketException. That drops the whole list, and the
				// method returns null rather than a partial list.
				if (loopback || ! netif.isLoopback()) {
					inets.add(netif);
				}
			}
			return inets;
		} catch (SocketException e) {
			// null here means listing failed, which callers can tell apart from an empty list of
			// interfaces.
			return null;
		}
	}

	/**
	 * Obtain the list of all available non-loopback NetworkInterfaces
	 * 
	 * @return A collection of NetworkInterface (possibly empty), or null if they cannot be listed
	 */
	public static List<NetworkInterface> getAvailableNetworkInterfaces() {
		return getAvailableInterfaces(false);
	}
	
	/**
	 * Given a network interface <code>iface</code> this method allow calculating
	 * its IP addresses by family, both ipv4 or ipv6
	 * 
	 * @param iface Network interface
	 * @param ipv4 Consider ipv4
	 * @param ipv6 Consider ipv6
	 * @return The collection of its addresses matching the ipv4 or ipv6 requirements
	 */
	public static List<InetAddress> getAddressesByInterface(NetworkInterface iface, boolean ipv4, boolean ipv6) {
		List<InetAddress> inets = new ArrayList<InetAddress>();
		for ( InetAddress i : Collections.list(iface.getInetAddresses()) )  {
			// With both flags false the result is always empty.
			if ( (ipv4 && (i instanceof Inet4Address)) || (ipv6 && (i instanceof Inet6Address)))
				inets.add(i);
		}
		return inets;
	}
	
	/**
	 * Given a network interface <code>iface</code> this method allow calculating
	 * its Interface address, both ipv4 or ipv6
	 * 
	 * @param iface Network interface
	 * @param ipv4 Consider ipv4
	 * @param ipv6 Consider ipv6
	 * @return The collection of its addresses matching the ipv4 or ipv6 requirements
	 */
	public static List<InterfaceAddress> getInterfaceAddressesByInterface(NetworkInterface iface, boolean ipv4, boolean ipv6) {
		List<InterfaceAddress> inets = new ArrayList<InterfaceAddress>();
		for ( InterfaceAddress i : iface.getInterfaceAddresses() )  {
			InetAddress x = i.getAddress();
			if ( (ipv4 && (x instanceof Inet4Address)) || (ipv6 && (x instanceof Inet6Address)))
				inets.add(i);
		}
		return inets;
	}
	
	/**
	 * Obtain the list of all Interface Addresses present on all the interfaces, both
	 * ipv4 or ipv6
	 * 
	 * @param ipv4 Consider ipv4
	 * @param ipv6 Consider ipv6
	 * @return The collection of all identified interface addresses.
	 */
	public static List<InterfaceAddress> getInterfaceAddresses(boolean ipv4, boolean ipv6) {
		List<InterfaceAddress> inets = new ArrayList<InterfaceAddress>();
		for (NetworkInterface sx : getAvailableNetworkInterfaces())
			inets.addAll(getInterfaceAddressesByInterface(sx, ipv4, ipv6));
		return inets;
	}
	
	/**
	 * Obtain all the ipv4 or ipv6 addresses present on the system
	 * 
	 * @param ipv4 Consider ipv4
	 * @param ipv6 Consider ipv6
	 * @return The collection of all identified addresses.
	 */
	public static List<InetAddress> getAddresses(boolean ipv4, boolean ipv6) {
		List<InetAddress> inets = new ArrayList<InetAddress>();
		for (NetworkInterface sx : getAvailableNetworkInterfaces())
			inets.addAll(getAddressesByInterface(sx, ipv4, ipv6));
		return inets;
	}
	
	/**
	 * Obtain all the ipv4 or ipv6 addresses present on the system, each paired
	 * with the display name of its interface
	 * 
	 * @param ipv4 Consider ipv4
	 * @param ipv6 Consider ipv6
	 * @return One container per identified address.
	 */
	public static List<NetintContainer> getAddressesNC(boolean ipv4, boolean ipv6) {
		List<NetintContainer> inets = new ArrayList<NetintContainer>();
		for (NetworkInterface sx : getAvailableNetworkInterfaces()) {
			
			// One container is made per address, so an interface with two matching addresses
			// yields two containers sharing one display name.
			for (InetAddress ia : getAddressesByInterface(sx, ipv4, ipv6)) {
				NetintContainer nucontainer = new NetintContainer();
				nucontainer.setName(sx.getDisplayName());
				nucontainer.setAddresses(ia);
				inets.add(nucontainer);
			}
		}
		return inets;
	}
	
	/**
	 * Calculate the netmask as String
	 * 
	 * @param cidr An ipv4 prefix length (1 to 32)
	 * @return A string representing the dotted decimal netmask
	 */
	public static String netmaskConverter(short cidr) {
		
		String stringa="";
		int intcidr=cidr;
		int restocidr = intcidr % 8;
		// divcidr is the number of full 255 octets; for example, 20 gives 2.
		int divcidr=  intcidr/8;
		
		for (int i=0; i<divcidr; i++) {
			if (i!=0) stringa+=".";
			stringa+="255";
			
		}
		
		// Partial octet: set its top restocidr bits
		if (restocidr>0) {
			int val=0;
			for (int k=0; k<restocidr; k++) 
				val+=Math.pow(2, 8-(k+1) );
			stringa+=(divcidr > 0 ? "." : "")+ String.valueOf(val);
		}
		
		if ( cidr <= 24 )
			stringa+=".0";
		
		if ( cidr <= 16 )
			stringa+=".0";
		
		if ( cidr <= 8 )
			stringa+=".0";
		
		return stringa;
	}

	/**
	 * Calculate the netmask as an array of bytes
	 * 
	 * @param cidr An ipv4 prefix length (0 to 32)
	 * @return The byte array of netmask bytes
	 */
	public static byte[] netmaskCalculator(short cidr) {
		
		// The array starts zeroed, so octets past the prefix stay 0. A cidr above 32 would index
		// past these four bytes.
		byte[] reval= new byte[4];
		
		int intcidr=cidr;
		int restocidr = intcidr % 8;
		
		System.out.println("My CIDR is: " + cidr);
		
		int divcidr=  intcidr/8;
		
		for (int i=0; i<divcidr; i++)
			reval[i] = (byte)0xff;
		
		// Partial octet: set its top restocidr bits
		if (restocidr>0) {
			int val=0;
			for (int k=0; k<restocidr; k++) 
				val+= Math.pow(2, 8-(k+1) );
			// The cast keeps the bit pattern, so 240 is stored as -16 (0xF0).
			reval[divcidr] = (byte)val;
		}
		
		if ( cidr <= 24 )
			reval[3] = 0;
		
		if ( cidr <= 16 )
			reval[2] = 0;
		
		if ( cidr <= 8 )
			reval[1] = 0;
		
		return reval;
	}
	
	/**
	 * Calculate the network address given an interface address and
	 * its cidr
	 * 
	 * @param addr An InetAddress interface address
	 * @param cidr The interface network cidr
	 * @return The network address
	 */
	public static byte[] getNetwork(InetAddress addr, short cidr) {
		byte[] reval = addr.getAddress();
		System.out.println("Going to calculate: " + addr.getHostAddress() + " " + cidr);
		byte[] netmask = netmaskCalculator(cidr);
		
		// Only the first four bytes are masked, so this fits IPv4 addresses. For example, octet
		// 0x37 with mask 0xF0 becomes 0x30.
		for (int i=0; i < 4; i++)
			reval[i] &= netmask[i];
		
		return reval;
	}
	
	/**
	 * Provide the network broadcast address given an ip address and its cidr
	 * 
	 * @param addr An InetAddress interface address
	 * @param cidr The interface network cidr
	 * @return The network broadcast address
	 */
	public static byte[] getBroadcast(InetAddress addr, short cidr) {
		System.out.println("Calculating over: " + addr.getHostAddress() + " c " + cidr);
		byte[] reval = addr.getAddress();
		byte[] netmask = netmaskCalculator(cidr);
		for (int i=0; i < 4; i++)
			reval[i] |= (~netmask[i]);
		
		return reval;
	}
}
