/*
 * Computes HOTP one-time codes. A counter, optionally followed by extra data, is MACed,
 * dynamically truncated to a 31-bit integer and reduced to a fixed number of decimal digits with
 * leading zeros. The MAC is supplied either as a javax.crypto Mac or as a MacFunction.
 */
package com.welberen.m.authenticator;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.Mac;

public class Hotp {

	/**
	 * Indexed by digit count; 10^9 is the largest power of ten that fits in an int.
	 */
	private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000,
			100000, 1000000, 10000000, 100000000, 1000000000 };

	private final MacFunction macFunction;
	private final int digits;

	public Hotp(final MacFunction macFunction, final int passCodeLength) {
		if ((passCodeLength < 0) || (passCodeLength > 9)) {
			throw new IllegalArgumentException(
					"PassCodeLength must be between 1 and 9 digits.");
		}
		this.macFunction = macFunction;
		this.digits = passCodeLength;
	}

	public Hotp(final Mac mac) {
		// Defaults to six-digit codes.
		this(mac, 6);
	}

	public Hotp(final Mac mac, final int passCodeLength) {
		this(new MacFunction() {

			@Override
			public byte[] compute(byte[] message) {
				return mac.doFinal(message);
			}
		}, passCodeLength);
	}

	/**
	 * Reads four bytes big-endian starting at offset. With fewer than four bytes left, readInt
	 * throws EOFException, which is rethrown unchecked.
	 */
	private int dynamicTruncate(final byte[] bytes, final int offset) {
		DataInput input = new DataInputStream(new ByteArrayInputStream(bytes,
				offset, bytes.length - offset));
		try {
			return input.readInt();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Left-pads to the digit count: 4321 at 6 digits gives "004321".
	 */
	private String padWithZeros(final int value) {
		String result = Integer.toString(value);
		for (int i = result.length(); i < digits; i++) {
			result = "0" + result;
		}
		return result;
	}

	public String generateForCounter(final long counter) {
		return generateForMessage(ByteBuffer.allocate(8)
				.putLong(counter).array());
	}

	public String generateForCounterAndData(final long counter,
			final byte[] message) {
		if (message == null) {
			return generateForCounter(counter);
		}
		return generateForMessage(ByteBuffer.allocate(message.length + 8)
				.putLong(counter).put(message, 0, message.length).array());
	}

	public String generateForMessage(final byte[] message) {
		byte[] hash = macFunction.compute(message);
		// The low four bits of the last byte pick an offset from 0 to 15. With a 20-byte HMAC-SHA1
		// hash, the four bytes always fit.
		int offset = hash[hash.length - 1] & 0xF;
		int truncatedHash = dynamicTruncate(hash, offset);
		// Clearing the sign bit keeps the value non-negative: 0x50EF7F19 = 1357872921, and mod
		// 10^6 that gives 872921.
		truncatedHash &= 0x7FFFFFFF;
		truncatedHash %= POWERS_OF_TEN[digits];

		return padWithZeros(truncatedHash);
	}

	interface MacFunction {
		public byte[] compute(byte[] message);
	}

}
