package com.privodex.autodiscover;

/**
 * This interface declares that the implementing class is able to produce an
 * AutodiscoverPacket.
 * 
 */
public interface Packetizable {
	/**
	 * Lets callers obtain an AutodiscoverPacket without knowing the concrete class.
	 */
	public AutodiscoverPacket getPacket();
}
