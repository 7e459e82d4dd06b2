/*
 * Turns the hex cookie value written by SSOServer back into the account text with DES, and gives
 * null for any input it cannot decrypt.
 */
package com.zenronix.bp.sso.client.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ClassName: SSODesTool
 * @Description: 解密SSOServer写入cookie(bpsso_token)的用户账号（DES，密文为十六进制字符串）
 */
public class SSODesTool {
	/**
	 * DES needs exactly 8 key bytes; any other length makes init throw, so dec would return null
	 * for every input.
	 */
	private static final String DES_KEY = "zrxbpsso"; // 与SSOServer约定的DES密钥（8字节）

	// 解密，无法解密时返回null
	public static String dec(String hex) {
		try {
			// Each pair of hex digits becomes one byte, and an odd trailing digit is dropped. A
			// non-hex pair throws NumberFormatException, which the catch turns into null.
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
