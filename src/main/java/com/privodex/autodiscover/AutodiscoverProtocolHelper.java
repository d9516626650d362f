/*
 * Reads one packet from an input stream and writes a packet's bytes to an output stream.
 */
package com.privodex.autodiscover;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class which transforms a stream of bytes into a AutodiscoverPacket
 * and vice versa
 *
 */
public class AutodiscoverProtocolHelper {
	
	/**
	 * Reads the five protocol sequence bytes, then the rest of the header, then as many content
	 * bytes as the length byte gives. If a header read returns 0 or less, or a sequence byte
	 * differs, it returns null. If the content read hits end of stream, it starts over with a new
	 * header.
	 */
	public static AutodiscoverPacket marshall(InputStream in) throws Exception {
		boolean pros = true;
		while (pros) {
			byte[] header = new byte[AutodiscoverPacket.OFFSET_CONTENT];
			if (in.read(header, 0, AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER.length) <= 0) {
				pros = false;
			}
			if (pros) {
				for (int i = 0; (i < AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER.length) && pros; i++) {
					if (header[i] != AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER[i]) {
						pros = false;
					}
				}
				if (pros) {
					if (in.read(header, AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER.length, 
							AutodiscoverPacket.OFFSET_CONTENT - AutodiscoverPacket.PROTOCOL_SEQ_IDENTIFIER.length) <= 0) {
						pros = false;
					}
					int len = header[AutodiscoverPacket.OFFSET_CONTENT_LENGTH] & 0xFF;
					byte[] content = new byte[len];
					if (pros && in.read(content) >= 0) {
						// Have everything
						return new AutodiscoverPacket(header, content);
					}
				}
			}
		}
		return null;
	}
	
	public static void unmarshall(AutodiscoverPacket toPacket, OutputStream output) throws IOException {
		// Writes the packet's stored bytes, header then content, and flushes them.
		output.write(toPacket.getPacketBytes());
		output.flush();
	}

}
