package com.privodex.autodiscover;

/**
 * This is a TLV (Type Length Value class) it only support arrays of bytes.
 * 
 * TLV separates a data stream into datagrams, commonly called type-length-value
 * or tag-length-value (TLV).
 * 
 *
 */
public class TLV {
	
	private byte[] data;
	
	/**
	 * Create a TLV from an array of bytes. The array has to be a TLV structure:<br>
	 * The array has to be structured as follow: <br>
	 * - 1 byte for the Type (Tag)<br>
	 * - 1 byte for the length <b>NOT INCLUDING THIS AND TYPE BYTES</b><br>
	 * - N bytes of data<br>
	 * 
	 * <b>EACH TLV MUST HAVE AN AREA DATA OF AT LEAST 1 BYTE.</b>
	 * 
	 * @param data An array containing a TLV; null arrays or arrays whose length
	 * is outside 3..257 are ignored and leave the TLV empty.
	 */
	public TLV(byte[] data) {
		// 3 covers type, length and one value byte; 257 is 2 plus 255, the largest count one
		// length byte holds. Byte 1 is not compared with the array size.
		if ((data != null) && (data.length >= 3) && (data.length <= 257)) {
			// The caller's array is kept as is, so later writes to it change this TLV.
			this.data = data;
		}
	}
	
	/**
	 * Create a TLV from an array of bytes. 
	 * 
	 * @param type Type, a byte containing the Type value
	 * @param dataext An array of extra data if length >=1 &lt;= 255. null and
	 * arrays of zero length are not allowed.
	 */
	public TLV(byte type, byte[] dataext) {
		if ( (dataext != null) && (dataext.length>= 1) && (dataext.length <= 255)) {
			this.data = new byte[dataext.length+2];
			data[0] = type;
			// 255 is stored as (byte)-1, and getLength reads it back as 255.
			data[1] = (byte) ( ( dataext.length & 0xff));
			arraycopy(dataext, 0, data, 2, dataext.length);
		}
	}

	/**
	 * An utility function to copy N bytes from a source offset to a target offset
	 * 
	 * @param source Source array
	 * @param offset Offset in the source
	 * @param dest Target array
	 * @param destoffset Offset in the target
	 * @param length Number of bytes to copy
	 */
	public static void arraycopy(byte[] source, int offset, byte[] dest, int destoffset, int length) {
		for (int i=0; i < length; i++)
			dest[destoffset+i] = source[offset+i];
	}
	
	/**
	 * Create a TLV from a String, stored as its bytes: the same TLV as
	 * <code>new TLV(type, data.getBytes())</code>, with the same size rules.
	 * 
	 * @param type Type, a byte containing the Type value
	 * @param data String data; null leaves the TLV empty
	 */
	public TLV(byte type, String data) {
		this(type, (data != null) ? data.getBytes() : null);
	}
	
	/**
	 * Returns the type of the TLV
	 * @return A byte containing the type definition.
	 */
	public byte getType() {
		// data stays null when a constructor rejected its input, and this and the other getters
		// then throw NullPointerException.
		return data[0];
	}
	
	/**
	 * Returns the Length of the Value Part
	 * @return The length of the value part
	 */
	public int getLength() {
		// & 0xff undoes sign extension, so stored byte 0xC8 reads as 200, not -56.
		return data[1] & 0xff;
	}
	
	/**
	 * Returns the value part data bytes.
	 * 
	 * @return A byte[] containing the value part.
	 */
	public byte[] getValue() {
		byte[] arrc = new byte[this.getLength()];
		arraycopy(this.data, 2, arrc, 0, arrc.length);
		return arrc;
	}
	
	/**
	 * Return the TLV as a byte array. Useful for serialization and network
	 * communication
	 * @return The backing byte array
	 */
	public byte[] getAsByteArray() {
		// Returns the backing array itself, or null for an empty TLV.
		return this.data;
	}
}
