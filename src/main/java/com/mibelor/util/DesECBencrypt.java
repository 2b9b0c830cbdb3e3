/*
 * Encrypts or decrypts with single DES in ECB mode without padding. Both public methods go through
 * des(), which builds a new Cipher and key on every call.
 */
package com.mibelor.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES, ECB, no padding: the encryption of MessageUtils' wire frames. Data must be a multiple of
 * 8 bytes.
 */
public class DesECBencrypt {

	public byte[] encryptDES(byte[] data, byte[] key) throws Exception {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptDES2(String hexData, byte[] key) throws Exception {
		// The hex text is converted first, so an odd final digit is dropped before decryption.
		return des(Cipher.DECRYPT_MODE, CHexConver.hexStringToBytes(hexData), key);
	}

	private static byte[] des(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		// DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if there are fewer.
		// With NoPadding, doFinal throws IllegalBlockSizeException unless data is a multiple of 8
		// bytes.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
		return cipher.doFinal(data);
	}
}
