/*
 * Turns Base64 ciphertext back into a UTF-8 string. The method is static and keeps no state,
 * creating a new digest and cipher on each call.
 */
package com.pridelix.phonehelper.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding解密,密钥为key的MD5摘要(16字节)
 */
public class AesUtils {

	public static String decryptBase64(String content, String key) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
		// Errors from Base64 decoding or from decryption are passed to the caller as exceptions.
		byte[] result = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
		return new String(result, "UTF-8");
	}
}
