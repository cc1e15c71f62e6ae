package com.talnora.android.followme;

/**
 * Thrown by Base64.decode when the input is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	/**
	 * Exception is Serializable, so the version id is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}

	/**
	 * The cause constructor keeps the underlying failure attached to the exception.
	 */
	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
