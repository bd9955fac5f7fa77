package net.dravonia.util;

/**
 * Base64 text of binary ids, on one line (no line breaks).
 */
public class Base64 {

	private Base64() { // static-only
		}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
		}
	}
