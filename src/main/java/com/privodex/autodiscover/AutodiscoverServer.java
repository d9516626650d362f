package com.privodex.autodiscover;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This Server is used to make available a device for an autodiscover
 * client
 *
 */
public class AutodiscoverServer implements Runnable {
	// Number of times each response is sent
	private static final int REPETITA = 3;
	// Interval between repeated message [ms]
	private static final int REPETITA_INTERVAL = 100;
	
	// Interface given at construction
	private NetworkInterface bindTo;
	// Run Control Flag
	private AtomicBoolean keepRunning;
	// Use IpV6 ?
	private boolean useipv6;
	
	/**
	 * Sent as the identifier tag in every response.
	 */
	private String identifier;
	// Optional status source (may be null)
	private AutodiscoverStatusSource statusSource;
	private InterfaceNameTranslator translator;
	
	public AutodiscoverServer(NetworkInterface bindInterface, boolean ipv6, String ident) {
		this(bindInterface, ipv6, ident, null);
	}
	
	public AutodiscoverServer(NetworkInterface bindInterface, boolean ipv6, String ident, AutodiscoverStatusSource statusSource) {
		super();
		bindTo = bindInterface;
		keepRunning = new AtomicBoolean(true);
		useipv6 = ipv6;
		identifier = ident;
		this.statusSource = statusSource;
		translator = new NullTranslator();
		System.out.println("Autodiscover Server v. 2");
	}
	
	public void stopRunning() {
		keepRunning.set(false);
	}
	
	@Override
	public void run() {
		DatagramSocket ds = null;
		try {
			// Binds the fixed server port. The 1 s read timeout wakes the loop to check
			// keepRunning even when no datagram arrives.
			ds = new DatagramSocket(AutodiscoverPacket.AUTODISCOVER_SERVER_PROTOCOL_DEFAULT_PORT);
			ds.setBroadcast(true);
			ds.setSoTimeout(1000);
			while (keepRunning.get() == true) {
				// Listen
				byte[] buffer = new byte[AutodiscoverPacket.MAXIMUM_SIZE];
				try {
					DatagramPacket dp = new DatagramPacket(buffer, AutodiscoverPacket.MAXIMUM_SIZE);
					ds.receive(dp);
					// Read request
					try {
						byte[] header = new byte[AutodiscoverPacket.HEADER_SIZE];
						TLV.arraycopy(buffer, 0, header, 0, header.length);
						// Drops short datagrams, bad magic, responses and other request types. The
						// check runs before the copy, so the content copied never exceeds the
						// bytes actually received.
						if (!isIdentifyRequest(header, dp.getLength())) {
							continue;
						}
						byte[] data = new byte[header[AutodiscoverPacket.OFFSET_CONTENT_LENGTH] & 0xFF];
						TLV.arraycopy(buffer, AutodiscoverPacket.HEADER_SIZE, data, 0, data.length);
						AutodiscoverPacket req = new AutodiscoverPacket(header, data);
						// Detect source of the request ...
						InetAddress dest = dp.getAddress();
						// Detect source socket address ...
						InetSocketAddress sourceSocketAddress = (InetSocketAddress)(dp.getSocketAddress());
						// Create AutodiscoverIdentifyResponse ... and prepare it
						List<NetintContainer> nifs = AutodiscoverUtils.getAddressesNC(true, useipv6);
						List<InetAddress> addressList = new ArrayList<InetAddress>();
						List<String> nameList = new ArrayList<String>();
						for (NetintContainer nc : nifs) {
							addressList.add(nc.getAddresses());
							nameList.add(translator.translate(nc.getName()));
						}
						AutodiscoverIdentifyResponse aip =
								new AutodiscoverIdentifyResponse(dest, identifier, addressList, nameList);
						// The response carries the id of the request it answers
						aip.setId(req.getRequestId());
						byte[] sendBuffer = aip.getPacket().getPacketBytes();
						// Replies go to the requester's address on the fixed client port, not its
						// source port.
						dp = new DatagramPacket(sendBuffer, sendBuffer.length, sourceSocketAddress.getAddress(), AutodiscoverPacket.AUTODISCOVER_CLIENT_PROTOCOL_DEFAULT_PORT);
						// Three copies are sent 100 ms apart to survive datagram loss. The loop is
						// busy for about 300 ms per request, and the client drops the copies
						// through equals().
						for (int rep = 0; rep < REPETITA; rep++) {
							ds.send(dp);
							Thread.currentThread().sleep(REPETITA_INTERVAL);
						}
					} catch (Exception err2) {
						err2.printStackTrace();
					}
				} catch (SocketTimeoutException ex2) {
					// ignore
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the socket, also when an exception ended the loop
			if (ds != null) {
				ds.close();
			}
		}
	}

	public void setTranslator(InterfaceNameTranslator translator) {
		this.translator = translator;
	}

	/**
	 * The declared content must fit inside the received length, so a datagram claiming 20 content
	 * bytes must be at least 29 bytes long.
	 */
	private static boolean isIdentifyRequest(byte[] header, int received) {
		if (received < AutodiscoverPacket.HEADER_SIZE
				|| received < AutodiscoverPacket.HEADER_SIZE + (header[AutodiscoverPacket.OFFSET_CONTENT_LENGTH] & 0xFF)) {
			return false;
		}
		for (int i = 0; i < AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER.length; i++) {
			if (header[AutodiscoverPacket.OFFSET_PROTOCOL_SEQ_IDENTIFIER + i] != AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER[i]) {
				return false;
			}
		}
		return header[AutodiscoverPacket.OFFSET_PACKET_TYPE] == AutodiscoverPacket.PACKET_TYPE_REQUEST
				&& header[AutodiscoverPacket.OFFSET_REQUEST_TYPE] == AutodiscoverPacket.REQ_TYPE_IDENTIFY;
	}

}
