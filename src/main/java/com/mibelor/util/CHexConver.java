/*
 * Conversions between bytes, hex text, ints and strings, all of them stateless static helpers.
 * byte2HexStr and hexStringToBytes are inverses for even-length hex, and the XOR helpers reuse
 * both to work on hex strings.
 */
package com.mibelor.util;

import java.nio.charset.Charset;

/**
 * Hex and byte conversions used by the drivers' wire formats. Hex text is upper case without
 * separators; "30 encoding" (addHex30) sends each hex digit as its own byte 0x30 + digit.
 */
public class CHexConver {

	private static final String HEX = "0123456789ABCDEF";

	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// The shift is masked with 0x0F so a negative byte's sign bits do not reach the high
			// digit: (byte) 0xAB gives "AB", not an index out of range.
			sb.append(HEX.charAt((x >> 4) & 0x0F)).append(HEX.charAt(x & 0x0F));
		}
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null) {
			return new byte[0];
		}
		// Upper-casing lets lower-case digits match HEX; a character outside 0-9 and A-F makes
		// indexOf return -1, and no exception is thrown.
		String hex = hexString.toUpperCase();
		// An odd length drops the last digit: "ABC" gives { 0xAB }.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (HEX.indexOf(hex.charAt(2 * i)) << 4 | HEX.indexOf(hex.charAt(2 * i + 1)));
		}
		return b;
	}

	/** "0A" becomes "303A": every hex digit is sent as the byte 0x30 + digit. */
	public static String addHex30(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			sb.append('3').append(hex.charAt(i));
		}
		return sb.toString();
	}

	/** Undoes addHex30: keeps the low digit of each byte, "303A" becomes "0A". */
	public static String removeHex30(String hex30) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < hex30.length(); i += 2) {
			sb.append(hex30.charAt(i));
		}
		return sb.toString();
	}

	/** XOR of all bytes of a hex string, as two hex digits. */
	public static String hexStrXOR(String hex) {
		return byte2HexStr(byteXOR(hexStringToBytes(hex)));
	}

	/** XOR of all bytes, as a one-byte array. */
	public static byte[] byteXOR(byte[] b) {
		// Starting from 0 means empty input gives { 0x00 }; for example, bytes 0x12 and 0x34 give
		// { 0x26 }.
		byte x = 0;
		for (byte v : b) {
			x ^= v;
		}
		return new byte[] { x };
	}

	/** Hex digits to int; eight digits are read as 32 bits, so values past 0x7FFFFFFF are negative. */
	public static int hexStr2Int(String hex) {
		// Parsing as a long lets eight digits above 7FFFFFFF parse, and the cast keeps the low 32
		// bits, so "FFFFFFFF" gives -1. Non-hex characters or a value beyond a long throw
		// NumberFormatException.
		return (int) Long.parseLong(hex, 16);
	}

	/** Big-endian, unsigned: { 0x01, 0x2C } gives 300. */
	public static int byteArray2int(byte[] b) {
		int v = 0;
		for (byte x : b) {
			// Masking with 0xFF reads each byte as unsigned; with more than four bytes, only the
			// last four survive the shifts.
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}

	/** The low len bytes of value, big-endian: int2bytes(300, 2) gives { 0x01, 0x2C }. */
	public static byte[] int2bytes(int value, int len) {
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			// Fills from the last index backwards, and the cast keeps only the low 8 bits. Bytes
			// above len are dropped, so int2bytes(300, 1) gives { 0x2C }, and the arithmetic shift
			// fills a negative value with 0xFF.
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	public static String hexStr2Str(String hex) {
		// The result depends on the device's default charset.
		return new String(hexStringToBytes(hex), Charset.defaultCharset());
	}

	public static String hexStr2Str(String hex, String charsetName) {
		// Charset.forName throws for an unknown or unsupported charset name.
		return new String(hexStringToBytes(hex), Charset.forName(charsetName));
	}

	public static boolean isNumeric(String str) {
		// An empty string gives false, and null throws NullPointerException; Character.isDigit
		// also accepts non-ASCII digits such as full-width ones.
		return str.length() > 0 && str.chars().allMatch(Character::isDigit);
	}
}
