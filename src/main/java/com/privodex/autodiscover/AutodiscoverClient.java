package com.privodex.autodiscover;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Runnable class which is used to discover devices which respond the discovery request
 * 
 * This Client does not make use of multicast messages
 *
 */
public class AutodiscoverClient implements Runnable {
	
	// Default validity of the device discovery, 20 seconds in milliseconds
	public static final long DURATION = 20000;

	/**
	 * keepRunning is the stop request checked by the run loop; stillRunning reports whether run()
	 * is active, and setup() refuses to run while it is set.
	 */
	private AtomicBoolean keepRunning = new AtomicBoolean(true);
	private AtomicBoolean stillRunning = new AtomicBoolean(false);
	private InterfaceAddress myInterfaceAddress;

	/**
	 * Guarded by accessLock. cleanResults() swaps in a new list instead of clearing it, so copies
	 * already returned by getResults() are left as they were.
	 */
	private List<AutodiscoverIdentifyResponse> results;
	private Lock accessLock = new ReentrantLock();
	private boolean useIpv6;
	private AtomicLong timeRemaining;
	/**
	 * Request id placed in each outgoing identify request. It starts at 1 and moves on after every
	 * datagram sent.
	 */
	private byte seqreq;
	// This object is used to translate interfaces names between remote and local interfaces
	private InterfaceNameTranslator translator;

	/**
	 * Is the Client using Ipv6 ?
	 * @return
	 */
	public boolean isUseIpv6() {
		return useIpv6;
	}
	
	/**
	 * timeRemaining stays at 0 until setup() or run() sets it. translator starts as a
	 * NullTranslator, so run() can call translate without a null check. A null interfaceAddress
	 * means every interface.
	 */
	public AutodiscoverClient(InterfaceAddress interfaceAddress, boolean useipv6) {
		myInterfaceAddress = interfaceAddress;
		useIpv6 = useipv6;
		timeRemaining = new AtomicLong(0);
		seqreq = 1;
		cleanResults();
		System.out.println("Autodiscover Client v. 2");
		translator = new NullTranslator();
	}
	
	/**
	 * Defines a remote / local interface translator
	 * @param translator
	 */
	public void setInterfaceNameTranslator(InterfaceNameTranslator translator) {
		this.translator = translator;
	}
	
	/**
	 * Clean result list
	 */
	private void cleanResults() {
		accessLock.lock();
		try {
			results = new ArrayList<AutodiscoverIdentifyResponse>();
		} catch (Exception ex1) {
			// ignore
		} finally {
			accessLock.unlock();
		}
	}
	
	/**
	 * Is the Client running ?
	 * @return
	 */
	public boolean isStillRunning() {
		return stillRunning.get();
	}
	
	public void stopRunning() {
		keepRunning.set(false);
	}
	
	/**
	 * Returns all result packets discovered so far
	 * @return
	 */
	public List<AutodiscoverIdentifyResponse> getResults() {
		// The copy is taken under the lock, so callers can iterate it while run() keeps adding
		// responses.
		List<AutodiscoverIdentifyResponse> alist = new ArrayList<AutodiscoverIdentifyResponse>();
		accessLock.lock();
		try {
			for (AutodiscoverIdentifyResponse aresp : results) {
				alist.add(aresp);
			}
		} catch (Exception ex1) {
			// ignore
		} finally {
			accessLock.unlock();
		}
		return alist;
	}

	/**
	 * Setup the Client
	 * @throws AutodiscoverProtocolException
	 */
	public void setup(InterfaceAddress interfaceAddress) throws AutodiscoverProtocolException {
		// A null interfaceAddress makes prepareIfaces() probe every available interface.
		if (stillRunning.get() == false) {
			cleanResults();
			myInterfaceAddress = interfaceAddress;
			timeRemaining = new AtomicLong(DURATION);
		} else {
			throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_GENERAL_ERROR, "Cannot setup while still running");
		}
	}
	
	/**
	 * Adds an AutodiscoverPacket to the result list
	 * @param aresp
	 */
	private void addToResults(AutodiscoverIdentifyResponse aresp) {
		accessLock.lock();
		try {
			// Duplicates are judged by equals(), which compares only identifier and addresses. The
			// copy received first is kept, with its interface names.
			if (!results.contains(aresp)) {
				results.add(aresp);
			}
		} catch (Exception ex1) {
			// ignore
		} finally {
			accessLock.unlock();
		}
	}
	
	/**
	 * Sends a message to the desired interfaces 
	 * @param ds
	 * @param interfaces
	 * @throws Exception
	 */
	private void sendAll(DatagramSocket ds, List<InterfaceAddress> interfaces) throws Exception {
		for (InterfaceAddress iface : interfaces) {
			// Creates the request
			AutodiscoverIdentifyRequest air = new AutodiscoverIdentifyRequest(seqreq);
			byte[] requestBytes = air.getPacket().getPacketBytes();
			InetAddress broadaddr = null;
			// Compute the broadcast address
			short cidr = iface.getNetworkPrefixLength();
			// IPv6 addresses, and IPv4 addresses whose prefix is longer than 32, take the
			// broadcast address reported by the interface instead of one computed from the prefix.
			// An address that reports none, as IPv6 addresses do, is skipped.
			if (((iface.getAddress() instanceof Inet4Address) && (cidr > 32)) || (iface.getAddress() instanceof Inet6Address)) {
				broadaddr = iface.getBroadcast();
				if (broadaddr == null) {
					continue;
				}
				// When the interface reports the limited broadcast, a directed broadcast for a /24
				// prefix is computed from the address instead.
				if (broadaddr.getHostAddress().equals("255.255.255.255")) {
					// Workaround for windows 7
					broadaddr = InetAddress.getByAddress(AutodiscoverUtils.getBroadcast(iface.getAddress(), (short)24));
					System.out.println("Windows7 patching: cidr " + cidr + " over address " + iface.getAddress().getHostAddress() + " changing from 255.255.255.255 to " + broadaddr.getHostAddress());
				} else {
					System.out.println("Windows7 patching: cidr " + cidr + " over address " + iface.getAddress().getHostAddress() + " using " + broadaddr.getHostAddress());
				}
			} else {
				broadaddr = InetAddress.getByAddress(AutodiscoverUtils.getBroadcast(iface.getAddress(), cidr));
			}
			
			System.out.println("ADP2: " + requestBytes.length + " "  + broadaddr.getHostAddress());
			// Send the request
			DatagramPacket dp = new DatagramPacket(requestBytes, requestBytes.length, broadaddr, AutodiscoverPacket.AUTODISCOVER_SERVER_PROTOCOL_DEFAULT_PORT);
			ds.send(dp);
			// Each interface gets its own request id, even within a single sendAll() call.
			seqreq = (byte)((seqreq + 1) % 250);
		}
	}
	
	/**
	 * Retrieves the network interfaces to use
	 * @return
	 */
	private List<InterfaceAddress> prepareIfaces() {
		List<InterfaceAddress> ifaces = new ArrayList<InterfaceAddress>();
		if (myInterfaceAddress == null) {
			List<NetworkInterface> nets = AutodiscoverUtils.getAvailableInterfaces(false);
			for (NetworkInterface net : nets) {
				ifaces.addAll(AutodiscoverUtils.getInterfaceAddressesByInterface(net, true, useIpv6));
			}
		} else {
			ifaces.add(myInterfaceAddress);
		}
		return ifaces;
	}
	
	/**
	 * Retrieves the time remaining
	 * @return
	 */
	public long getTimeRemaining() {
		return timeRemaining.get();
	}
	
	/**
	 * Updates the time remaining; returns false once the timer reached the end.
	 * @param starttime
	 */
	public boolean checkAndRefreshTimeRemaining(long starttime) {
		// Example: started 5000 ms ago, remaining is 20000 - 5000 = 15000. Past 20000 ms the value
		// is clamped to 0 and false is returned.
		long diff = System.currentTimeMillis() - starttime;
		long toset = DURATION - diff;
		timeRemaining.set((toset > 0) ? toset : 0);
		if (toset > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void run() {
		DatagramSocket ds = null;
		try {
			// Reset the run state
			timeRemaining.set(DURATION);
			keepRunning.set(true);
			stillRunning.set(true);
			// Binds the fixed client port. If a second client is already running, binding fails;
			// run() then exits through the catch and stillRunning is reset.
			ds = new DatagramSocket(AutodiscoverPacket.AUTODISCOVER_CLIENT_PROTOCOL_DEFAULT_PORT);
			ds.setBroadcast(true);
			// The 1 s timeout wakes the loop to check keepRunning, resend and refresh the timer
			// even when no datagram arrives.
			ds.setSoTimeout(1000);
			// Prepare interfaces
			List<InterfaceAddress> ifaces = prepareIfaces();
			// Send discovery broadcast request
			sendAll(ds, ifaces);
			// Setup status data structure
			long start = System.currentTimeMillis();
			long lastsent = start;
			boolean timeoutreach = false;
			while (keepRunning.get() && !timeoutreach) {
				// Receives responses
				byte[] buffer = new byte[AutodiscoverPacket.MAXIMUM_SIZE];
				try {
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					ds.receive(dp);
					byte[] header = new byte[AutodiscoverPacket.HEADER_SIZE];
					TLV.arraycopy(buffer, 0, header, 0, header.length);
					// The buffer holds HEADER_SIZE + 255 bytes, so any length byte (0..255) stays
					// within it. The header is not validated here; parse failures are caught just
					// below.
					byte[] data = new byte[header[AutodiscoverPacket.OFFSET_CONTENT_LENGTH] & 0xFF];
					TLV.arraycopy(buffer, AutodiscoverPacket.HEADER_SIZE, data, 0, data.length);
					AutodiscoverPacket packet = new AutodiscoverPacket(header, data);
					// Parses the response
					try {
						// Parse errors in one datagram are printed and skipped, and the loop
						// continues.
						AutodiscoverIdentifyResponse aresp = new AutodiscoverIdentifyResponse(packet);
						List<String> translatedNames = new ArrayList<String>();
						// Translate the names
						for (String name : aresp.getInterfaceNames()) {
							translatedNames.add(translator.translate(name));
						}
						aresp.setInterfaceNames(translatedNames);
						// Store the response
						addToResults(aresp);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} catch (SocketTimeoutException ex2) {
					//ignore
				}
				// Verify when to send
				if ((System.currentTimeMillis() - lastsent) >= 1000) {
					// Resend the request
					sendAll(ds, ifaces);
					lastsent = System.currentTimeMillis();
				}
				timeoutreach = !checkAndRefreshTimeRemaining(start);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the socket, also after a failure, so the client port is free again.
			if (ds != null) {
				ds.close();
			}
			// Reset even after a failure, so setup() can be called again.
			stillRunning.set(false);
		}
	}

}
