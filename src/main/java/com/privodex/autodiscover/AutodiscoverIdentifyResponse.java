/*
 * Holds one device's identify reply: its identifier string, the responding address, its addresses
 * and its interface names. One constructor decodes these fields from a packet's TLVs by tag.
 * getPacket encodes them back as TLVs behind a response header that carries id. The client decodes
 * replies and uses equals, through contains, to drop duplicates. The server builds a reply from
 * its own data and sets the id to the request's id before encoding.
 */
package com.privodex.autodiscover;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represent an autodiscover device
 *
 */
public class AutodiscoverIdentifyResponse implements Packetizable {
	
	public static final byte IDENTIFIER_TAG = 0x22;
	public static final byte RESPONDINGADDRESS_TAG = 0x24;
	public static final byte ADDRESS_TAG = 0x26;
	public static final byte INTERFACE_NAME_TAG = 0x27;
	
	private InetAddress respondingAddress;
	private List<InetAddress> addresses;
	private String identifier;
	private byte id;
	private List<String> interfaceNames;
	
	
	/**
	 * Only the address list and the identifier are compared, so replies that differ only in
	 * responding address, id or interface names count as equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AutodiscoverIdentifyResponse other = (AutodiscoverIdentifyResponse) obj;
		if (addresses == null) {
			if (other.addresses != null)
				return false;
		} else if (!addresses.equals(other.addresses))
			return false;
		if (identifier == null) {
			if (other.identifier != null)
				return false;
		} else if (!identifier.equals(other.identifier))
			return false;
		return true;
	}

	public AutodiscoverIdentifyResponse(InetAddress respondingAddress, String identifier, List<InetAddress> addresses, List<String> interfaceNames) {
		super();
		this.respondingAddress = respondingAddress;
		this.identifier = identifier;
		this.addresses = addresses;
		this.interfaceNames = interfaceNames;
	}
	
	/**
	 * Unknown tags are skipped. For a repeated identifier or responding-address tag the last one
	 * wins, while address and name tags accumulate in order. An address value that is not 4 or 16
	 * bytes makes getByAddress throw, and that entry is dropped. Without an identifier tag,
	 * identifier stays null.
	 */
	public AutodiscoverIdentifyResponse(AutodiscoverPacket ap) {
		super();
		List<TLV> tlv = ap.getTLVs();
		addresses = new ArrayList<InetAddress>();
		interfaceNames = new ArrayList<String>();
		for (TLV item : tlv) {
			if (item.getType() == IDENTIFIER_TAG) {
				identifier = new String(item.getValue());
			} else if (item.getType() == RESPONDINGADDRESS_TAG) {
				try {
					respondingAddress = InetAddress.getByAddress(item.getValue());
				} catch (UnknownHostException ex) {
					// ignore
				}
			} else if (item.getType() == ADDRESS_TAG) {
				try {
					addresses.add(InetAddress.getByAddress(item.getValue()));
				} catch (UnknownHostException ex) {
					// ignore
				}
			} else if (item.getType() == INTERFACE_NAME_TAG) {
				try {
					interfaceNames.add(new String(item.getValue()));
				} catch (Exception ex) {}
			}
		}
		id = ap.getRequestId();
	}

	@Override
	public AutodiscoverPacket getPacket() {
		List<TLV> tlvs = new ArrayList<TLV>();
		// identifier and respondingAddress must be non-null here. The 0 passed to buildHeader is
		// replaced by the TLV total when the packet constructor writes the content length.
		tlvs.add(new TLV(IDENTIFIER_TAG, identifier.getBytes()));
		tlvs.add(new TLV(RESPONDINGADDRESS_TAG, respondingAddress.getAddress()));
		for (InetAddress addit : addresses) {
			tlvs.add(new TLV(ADDRESS_TAG, addit.getAddress()));
		}
		for (String iname : interfaceNames) {
			tlvs.add(new TLV(INTERFACE_NAME_TAG, iname.getBytes()));
		}
		return new AutodiscoverPacket(
				AutodiscoverPacket.buildHeader(
						AutodiscoverPacket.REQ_TYPE_IDENTIFY, 
						AutodiscoverPacket.PACKET_TYPE_RESPONSE, 
						id,
						0
						),
				tlvs
		);
	}

	public InetAddress getRespondingAddress() {
		return respondingAddress;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public List<InetAddress> getInetAddresses() {
		return addresses;
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}
	
	public List<String> getInterfaceNames() {
		return interfaceNames;
	}

	public void setInterfaceNames(List<String> astr) {
		interfaceNames = astr;
	}
	
}
