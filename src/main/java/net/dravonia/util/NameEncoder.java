/*
 * Replaces each character that may not appear in a name with '+', so the output keeps the input's
 * length. The static block flags controls and space (0 to 32), DEL (127) and a fixed set of
 * punctuation in one shared bit set, and encode checks each char against it.
 */
package net.dravonia.util;

import java.util.BitSet;

public class NameEncoder {
	
	static BitSet needEncoding;
	
	static { // static initialiser
		needEncoding = new BitSet(256);
		for (int i = 0; i <= 32; i++)
			needEncoding.set(i);
		needEncoding.set('*');
		needEncoding.set('\'');
		needEncoding.set('`');
		needEncoding.set('"');
		needEncoding.set(':');
		needEncoding.set('&');
		needEncoding.set('=');
		needEncoding.set('/');
		needEncoding.set('\\');
		needEncoding.set('?');
		needEncoding.set('%');
		needEncoding.set('#');
		needEncoding.set('>');
		needEncoding.set('<');
		needEncoding.set('|');
		needEncoding.set(127);
		}
	
	
	private NameEncoder() { // static-only, class should never be instantiated
		}
	
	
	public static String encode(String s) {
		StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
        	int c = s.charAt(i);
	            // Chars above 255 lie past every set bit, so BitSet.get returns false and they are
	            // copied unchanged.
	            if (needEncoding.get(c))
	            	out.append('+');
	            else
	            	out.append((char) c);
	        }
	        return out.toString();
		}
	

	
	}
