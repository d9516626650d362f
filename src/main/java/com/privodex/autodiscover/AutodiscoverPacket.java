package com.privodex.autodiscover;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a packet with his content. Each field is composed by
 * 
 * - ProtocolSequenceIdentifier (5 Bytes): Hard coded
 * - PacketType (1 Byte): 0xAC response, 0xCA request
 * - RequestType (1 Byte): 0x1A
 * - RequestId (1 Byte): The identifier of the request
 * - ContentLength (1 Byte): The length of the content
 * - Content (Variable Length): The actual message payload
 *
 */
public class AutodiscoverPacket {
	
	// Signals that this packet is a response
	public static final byte PACKET_TYPE_RESPONSE = (byte)0xAC;
	// Signals that this packet is a request
	public static final byte PACKET_TYPE_REQUEST = (byte)0xCA;
	// The sequence used to identify a packet at the beginning of each message
	public final static byte PROTOCOL_SEQ_IDENTIFIER[] = {0x4C, 0x4E, 0x5A, 0x41, 0x44};
	// The code used to signal the type of request
	public final static byte REQ_TYPE_IDENTIFY = 0x1A;
	
	/** Edge Offsets */
	public final static int OFFSET_PROTOCOL_SEQ_IDENTIFIER = 0;
	/**
	 * Layout: magic at 0..4, packet type at 5, request type at 6, request id at 7, content length
	 * at 8, content from 9.
	 */
	public final static int OFFSET_PACKET_TYPE = OFFSET_PROTOCOL_SEQ_IDENTIFIER + PROTOCOL_SEQ_IDENTIFIER.length;
	public final static int OFFSET_REQUEST_TYPE = OFFSET_PACKET_TYPE + 1;
	public final static int OFFSET_REQUEST_ID = OFFSET_REQUEST_TYPE + 1;
	public final static int OFFSET_CONTENT_LENGTH = OFFSET_REQUEST_ID + 1;
	public final static int OFFSET_CONTENT = OFFSET_CONTENT_LENGTH + 1;
	
	//	Default sizes
	public final static int HEADER_SIZE = OFFSET_CONTENT;
	/**
	 * The content length is a single byte, so content holds at most 255 bytes and a datagram at
	 * most 264.
	 */
	public final static int MAXIMUM_SIZE = HEADER_SIZE + 255;
	
	// Default protocol UDP ports in the autodiscover protocol
	// (one for the requester and another one for the server)
	public final static int AUTODISCOVER_CLIENT_PROTOCOL_DEFAULT_PORT = 9769;
	public final static int AUTODISCOVER_SERVER_PROTOCOL_DEFAULT_PORT = 9768;

	private InetAddress sourceAddress;
	private byte[] packet;
	
	/**
	 * Creates a Packet by analyzing the byte array
	 * @param data Bytes received by the network
	 * @throws AutodiscoverProtocolException
	 */
	public AutodiscoverPacket(byte[] data) throws AutodiscoverProtocolException {
		super();
		parseAndSet(data);
	}
	
	public AutodiscoverPacket() {
		super();
	}
	
	/**
	 * Joins header and content as given. Nothing is validated, and the length byte is not updated
	 * to match the content.
	 */
	public AutodiscoverPacket(byte[] header, byte[] content) {
		packet = new byte[header.length + (content != null ? content.length : 0)];
		TLV.arraycopy(header, 0, packet, 0, header.length);
		if (content != null) TLV.arraycopy(content, 0, packet, header.length, content.length);
	}
	
	/**
	 * The header array is modified in place: its length byte is set to the total TLV size. Only
	 * the low 8 bits are kept, so the total must stay within 255 to be exact.
	 */
	public AutodiscoverPacket(byte[] header, List<TLV> tlv) {
		int totlen = 0;
		for (TLV item : tlv) {
			totlen += item.getAsByteArray().length;
		}
		packet = new byte[header.length + totlen];
		// TLVs are placed from HEADER_SIZE, which assumes header.length equals HEADER_SIZE.
		int offset = HEADER_SIZE;
		for (TLV item : tlv) {
			byte[] sourceBytes = item.getAsByteArray();
			TLV.arraycopy(sourceBytes, 0, packet, offset, sourceBytes.length);
			offset += sourceBytes.length;
		}
		header[OFFSET_CONTENT_LENGTH] = (byte)(totlen & 0xFF);
		TLV.arraycopy(header, 0, packet, 0, header.length);
	}
	
	/**
	 * Analyzes the received bytes and sets the instance variables.
	 * Does not detect tampering of the content
	 * @param data Bytes received by the network
	 * @throws AutodiscoverProtocolException
	 */
	public void parseAndSet(byte[] data) throws AutodiscoverProtocolException {
		// packet is assigned before validation, so it stays set even when an exception is thrown.
		// At least one content byte is required, so a 9-byte header-only packet is rejected.
		packet = data;
		if (packet == null) {
			throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_TYPE_MALFORMED_PACKET, "Null Packet");
		} else if (packet.length <= OFFSET_CONTENT) {
			throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_TYPE_MALFORMED_PACKET, "Invalid packet size. Packet size <= minimum length");
		}
		for (int i = OFFSET_PROTOCOL_SEQ_IDENTIFIER, j = 0; i < OFFSET_PROTOCOL_SEQ_IDENTIFIER + PROTOCOL_SEQ_IDENTIFIER.length; i++, j++) {
			if (packet[i] != PROTOCOL_SEQ_IDENTIFIER[j]) {
				throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_TYPE_MALFORMED_PACKET, "Invalid Protocol Identifier");
			}
		}
		if ((packet[OFFSET_PACKET_TYPE] != PACKET_TYPE_RESPONSE) && (packet[OFFSET_PACKET_TYPE] != PACKET_TYPE_REQUEST)) {
			throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_TYPE_MALFORMED_PACKET, "Invalid PacketType");
		}
		if (packet[OFFSET_REQUEST_TYPE] != REQ_TYPE_IDENTIFY) {
			throw new AutodiscoverProtocolException(AutodiscoverProtocolException.ERROR_TYPE_UNKNOWN_REQUEST_TYPE, "Unknown RequestType");
		}
	}
	
	public byte getPacketType() {
		return packet[OFFSET_PACKET_TYPE];
	}
	
	public int getContentLength() {
		return packet[OFFSET_CONTENT_LENGTH] & 0xff;
	}
	
	public byte getRequestId() {
		return packet[OFFSET_REQUEST_ID];
	}
	
	public byte getRequestType() {
		return packet[OFFSET_REQUEST_TYPE];
	}
	
	/**
	 * Returns null rather than an empty array when the content length is 0.
	 */
	public byte[] getContent() {
		if (getContentLength() > 0) {
			byte[] result = new byte[getContentLength()];
			TLV.arraycopy(packet, OFFSET_CONTENT, result, 0, getContentLength());
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Walks type, length, value entries from OFFSET_CONTENT to the end of the array, ignoring the
	 * length byte. A declared content length under 3 gives an empty list. An entry whose value
	 * would run past the end stops the walk, and the entry is dropped.
	 */
	public List<TLV> getTLVs() {
		List<TLV> tlvs = new ArrayList<TLV>();
		if (getContentLength() > 2) {
			int i = OFFSET_CONTENT;
			byte type, length;
			boolean tillsearch = true;
			while (tillsearch) {
				if (tillsearch) {
					type = packet[i];
					i++;
					if (i >= packet.length) {
						tillsearch = false;
					}
				}
				if (tillsearch) {
					length = packet[i];
					i++;
					int lengthValue = length & 0xFF;
					if (tillsearch) {
						if ((packet.length - i) < lengthValue) {
							tillsearch = false;
						} else {
							// Each TLV is rebuilt from its own type and length bytes plus the
							// value, hence 2 + lengthValue.
							byte[] tlvBytes = new byte[2 + lengthValue];
							TLV.arraycopy(packet, i - 2, tlvBytes, 0, tlvBytes.length);
							tlvs.add(new TLV(tlvBytes));
							i+= lengthValue;
							if (i >= packet.length) {
								tillsearch = false;
							}
						}
					}
				}
			}
			return tlvs;
		} else {
			return tlvs;
		}
	}
	
	/**
	 * @return The byte array
	 */
	public byte[] getPacketBytes() {
		return packet;
	}

	/**
	 * @return the source address
	 */
	public InetAddress getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * @param address the source address to set
	 */
	public void setSourceAddress(InetAddress address) {
		sourceAddress = address;
	}
	
	/**
	 * contentlength keeps only its low 8 bits, e.g. 300 is stored as 44.
	 */
	public static byte[] buildHeader(byte reqtype, byte packtype, byte id, int contentlength) {
		byte[] result = new byte[HEADER_SIZE];
		TLV.arraycopy(PROTOCOL_SEQ_IDENTIFIER, 0, result, 0, PROTOCOL_SEQ_IDENTIFIER.length);
		result[OFFSET_REQUEST_ID] = id;
		result[OFFSET_REQUEST_TYPE] = reqtype;
		result[OFFSET_PACKET_TYPE] = packtype;
		result[OFFSET_CONTENT_LENGTH] = (byte)(contentlength & 0xFF);
		return result;
	}

}
