/*
 * Builds the identify request the client broadcasts: a header with the identify and request type
 * codes and the given id, with no content, so the packet is only the header.
 */
package com.privodex.autodiscover;

/**
 * This class represents an autodiscover request
 *
 */
public class AutodiscoverIdentifyRequest implements Packetizable {

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	private byte id;
	
	public AutodiscoverIdentifyRequest(byte id) {
		this.id = id;
	}
	
	@Override
	public AutodiscoverPacket getPacket() {
		return new AutodiscoverPacket(
				AutodiscoverPacket.buildHeader(
						AutodiscoverPacket.REQ_TYPE_IDENTIFY, 
						AutodiscoverPacket.PACKET_TYPE_REQUEST, 
						id,
						0
						),
				(byte[])null
		);
	}
	
}
