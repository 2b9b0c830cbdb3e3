/*
 * Encodes bytes as MIME Base64 with '\n' only between lines; the appended '\n' ends the last line
 * as well, so empty input yields just "\n".
 */
package com.mibelor.BASE64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * BASE64编码: lines of at most 76 characters, each ending with a line break.
 */
public class BASE64Encoder {

	public String encodeBuffer(byte[] data) {
		byte[] lines = Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(data);
		return new String(lines, StandardCharsets.US_ASCII) + "\n";
	}
}
