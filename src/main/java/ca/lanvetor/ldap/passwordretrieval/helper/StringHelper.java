package ca.lanvetor.ldap.passwordretrieval.helper;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text, hex strings and bytes.
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * Decodes a hex string, two hex digits to a byte.
	 */
	public static byte[] hexStringtoByte(String hex) {
		// An odd length drops the last digit: "abc" gives the single byte 0xab; a non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Parses as an int first, so "ff" is 255 and the cast stores -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Returns the bytes of an attribute value, such as userPassword, as UTF-8 text.
	 */
	public static String byteToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
