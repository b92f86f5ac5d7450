package com.welberen.m.authenticator;

/**
 * The account server's answer for a secret: the encrypted secret and its salt, or the failure.
 */
public class SecretResponse {

	private String secret;
	private String salt;
	private String message;
	/**
	 * False only when statusCode was OK. Secret and salt are set only in that case.
	 */
	private boolean failed;

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
