/*
 * Converts between bytes and Base64 text. Encoding handles three bytes per four characters and
 * pads the last group; decoding first drops whitespace, then checks length and padding, and maps
 * characters back through the VALUES table.
 */
package com.talnora.android.followme;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks). Decoding skips line breaks and
 * spaces; any other character outside the alphabet, misplaced padding or a length that is not a
 * whole number of 4-character groups is a Base64DecoderException.
 */
public class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Maps an ASCII code to its 6-bit value, or -1 for characters outside the alphabet, including
	 * '='.
	 */
	private static final int[] VALUES = new int[128];
	static {
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = i;
		}
	}

	public static String encode(byte[] source) {
		// Four characters for each started group of three bytes; 5 bytes, for example, give
		// (5+2)/3*4 = 8.
		StringBuilder out = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int n = (source[i] & 0xff) << 16;
			if (i + 1 < source.length) n |= (source[i + 1] & 0xff) << 8;
			if (i + 2 < source.length) n |= source[i + 2] & 0xff;
			out.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]);
			// A missing second byte gives "==" at the end and a missing third byte gives "=",
			// since only the bits of the bytes present are written.
			out.append(i + 1 < source.length ? ALPHABET[(n >> 6) & 63] : '=');
			out.append(i + 2 < source.length ? ALPHABET[n & 63] : '=');
		}
		return out.toString();
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		if (s == null) {
			throw new Base64DecoderException("null input");
		}
		return decode(s.getBytes(Charset.forName("US-ASCII")));
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException {
		if (source == null) {
			throw new Base64DecoderException("null input");
		}
		StringBuilder chars = new StringBuilder(source.length);
		for (byte b : source) {
			if (b != '\n' && b != '\r' && b != ' ' && b != '\t') {
				chars.append((char) (b & 0xff));
			}
		}
		if (chars.length() % 4 != 0) {
			throw new Base64DecoderException("length " + chars.length() + " is not a multiple of 4");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length() / 4 * 3);
		for (int i = 0; i < chars.length(); i += 4) {
			boolean last = i + 4 == chars.length();
			// Padding is counted from the last two characters of the group; a '=' in third place
			// with no '=' in fourth counts as no padding, and that '=' is then rejected as a bad
			// character.
			int padding = chars.charAt(i + 3) != '=' ? 0 : chars.charAt(i + 2) == '=' ? 2 : 1;
			if (padding > 0 && !last) {
				throw new Base64DecoderException("padding before the end");
			}
			int n = 0;
			for (int j = 0; j < 4 - padding; j++) {
				char ch = chars.charAt(i + j);
				int value = ch < 128 ? VALUES[ch] : -1;
				if (value < 0) {
					throw new Base64DecoderException("bad character '" + ch + "' at " + (i + j));
				}
				n |= value << (18 - 6 * j);
			}
			// A group with two padding characters yields one byte and a group with one yields two.
			out.write(n >> 16);
			if (padding < 2) out.write((n >> 8) & 0xff);
			if (padding < 1) out.write(n & 0xff);
		}
		return out.toByteArray();
	}
}
