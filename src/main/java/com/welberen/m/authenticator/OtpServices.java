/*
 * Turns an account name into its current code. The stored secret must exist and pass the Base32
 * check, or OtpException is thrown before any crypto. The decoded bytes become an HMAC-SHA1 key,
 * and the TimeCorrection time, turned into a step count by a TimeStepper with the 30-second
 * period, is the counter passed to Hotp. Both the clock and the time correction are shared with
 * callers through their getters.
 */
package com.welberen.m.authenticator;

import android.content.Context;

import org.apache.commons.codec.binary.Base32;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes the accounts' time-based codes from their stored secrets at the corrected time.
 */
public class OtpServices {

	private final AccountStore accountStore;
	private final TimeStepper clock = new TimeStepper(AccountStore.DEFAULT_PERIOD);
	private final TimeCorrection ticker;

	public OtpServices(Context context, AccountStore accountStore) {
		this.accountStore = accountStore;
		this.ticker = new TimeCorrection(context);
	}

	public TimeStepper getClock() {
		return clock;
	}

	public TimeCorrection getTicker() {
		return ticker;
	}

	public String generateCode(String name) throws OtpException {
		String secret = accountStore.getSecret(name);
		Base32 base32 = new Base32();
		if (secret == null || !base32.isInAlphabet(secret)) {
			throw new OtpException("No Base32 secret for " + name);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(base32.decode(secret), "HmacSHA1"));
			long step = clock.toStepCount(TimeUnits.toSeconds(ticker.currentTimeMillis()));
			return new Hotp(mac).generateForCounter(step);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new OtpException(e.toString());
		}
	}
}
