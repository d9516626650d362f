package com.privodex.autodiscover;

/**
 * This exception may be thrown for endpoints and message exchange protocol problems
 *
 */
public class AutodiscoverProtocolException extends Exception {

	/**
	 * Values returned by getType(): framing errors, an unsupported request type, and state errors
	 * such as setup() while running.
	 */
	public static final int ERROR_TYPE_MALFORMED_PACKET = 1;
	public static final int ERROR_TYPE_UNKNOWN_REQUEST_TYPE = 2;
	public static final int ERROR_GENERAL_ERROR = 3;
	private int type;
	public AutodiscoverProtocolException(int type, String message) {
		super(message);
		this.type = type;
	}
	
    public AutodiscoverProtocolException(int type) {
        this(type, null);
    }
	
	public int getType() {
		return type;
	}

}
