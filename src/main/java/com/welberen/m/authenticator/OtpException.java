package com.welberen.m.authenticator;

/**
 * Thrown where an account's code can't be computed.
 */
public class OtpException extends Exception {

	/**
	 * The message carries the account name or the underlying exception's text.
	 */
	public OtpException(String message) {
		super(message);
	}
}
