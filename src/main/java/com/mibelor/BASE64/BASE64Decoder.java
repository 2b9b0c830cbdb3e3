/*
 * Decodes MIME Base64 text into bytes; when the JDK decoder rejects malformed input with
 * IllegalArgumentException, it is rethrown as CEFormatException carrying the same message.
 */
package com.mibelor.BASE64;

import java.io.IOException;
import java.util.Base64;

/**
 * BASE64解码: line breaks and other characters outside the alphabet are skipped.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String str) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			throw new CEFormatException(e.getMessage());
		}
	}
}
