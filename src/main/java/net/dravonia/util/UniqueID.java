/*
 * Builds a 24-character device ID from a fixed prefix, 16 upper-case chars and a fixed suffix.
 * getSerial prefers ANDROID_ID and otherwise takes 16 chars from Installation.getId. getUniqueID
 * pads a failed lookup with zeros, so the length never changes.
 */
package net.dravonia.util;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

public class UniqueID
	{
	public static final String UID_PREFIX = "4B4E58";
	public static final String UID_SUFFIX = "00";
	private Context context = null;
	public UniqueID(Context context) {
		this.context = context;
		}
	private String getSerial() {
	    String serial = null;
	    try {
		    // ANDROID_ID, eine 64-bit Hex-Zahl
		    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    // bekannte fehlerhafte IDs ausschliessen
		    if (androidId != null && androidId.length() == 16) {
		    	// These two specific IDs are rejected, and the fallback is tried instead.
		    	if (!"9774d56d682e549c".equals(androidId) && !"0000000000000000".equals(androidId)) {
			    	return androidId;
			    }} 
		    serial = null;
		    String sUUID = Installation.getId(context);
		    // letzte Gruppe plus die 4 Zeichen davor ergeben 16 Zeichen
		    int index = sUUID.lastIndexOf('-');
		    if (index>4) {
		    	// Example: for a UUID ending in "-89ab-0123456789ab" this takes "89ab" plus the
		    	// 12-char last group, giving 16 chars.
		    	serial = sUUID.substring(index-4, index)+sUUID.substring(index+1);
		    	if (serial.length() == 16)  return serial.toUpperCase(Locale.US);
		    	}
		    serial = null;
		    }
		catch (Exception e) {
		    }
		// An exception in either path lands here with serial still null.
		return serial;
	}
	public String getUniqueID() {
		String uid = getSerial();
		// A null serial becomes zeros cut to 16, so the result is always 6+16+2 = 24 chars, which
		// getTunnelId in VpiThread relies on.
		if (uid  == null) uid = "000000000000000000000000";
		if (uid.length() > 16) uid = uid.substring(0, 16);
		return UID_PREFIX+uid.toUpperCase(Locale.US)+UID_SUFFIX;
		}
	}
