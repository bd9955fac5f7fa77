/*
 * Keeps a registry of live sessions keyed by random IDs. VpiSession calls putSession when it is
 * created and removeSession when it is invalidated, and requests look sessions up by ID.
 * checkChallengeResponse here refuses every response, so a subclass supplies the real check.
 */
package net.dravonia.vpiagent;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import net.dravonia.util.Base64;

public class VpiSessionContext 
	{

	protected Hashtable<String, VpiSession> sessions;
	protected Random rand = new SecureRandom();
	
	public VpiSessionContext() 	{
		sessions = new Hashtable<String, VpiSession>();
		}

	public VpiSession getSession(String sessionId) {
		return sessions.get(sessionId);
		}
	
	public String putSession(VpiSession session) {
		String sid = generateID();
		// A repeated ID would replace the older session in the map.
		sessions.put(sid, session);
		return sid;	
		}
	
	public void removeSession(String sessionId) {
		sessions.remove(sessionId);
		}
	
	// Returns an Enumeration
	public Enumeration<String> getIds() {
		return sessions.keys();
		}

	/**
	 * Packs 15 bytes: the low 6 bytes of one SecureRandom long, the low 3 of a second, and the low
	 * 6 of the current millisecond time, then Base64-encodes them.
	 */
	protected String generateID()
		{
		long lnr = rand.nextLong();
		byte[] buf = new byte[15];
		buf[0]  = (byte)((lnr >> 40) & 0xff);
		buf[1]  = (byte)((lnr >> 32) & 0xff);
		buf[2]  = (byte)((lnr >> 24) & 0xff);
		buf[3]  = (byte)((lnr >> 16) & 0xff);
		buf[4]  = (byte)((lnr >>  8) & 0xff);
		buf[5]  = (byte)((lnr      ) & 0xff);
		lnr = rand.nextLong();
		buf[6]  = (byte)((lnr >> 16) & 0xff);
		buf[7]  = (byte)((lnr >>  8) & 0xff);
		buf[8]  = (byte)((lnr      ) & 0xff);
		lnr = System.currentTimeMillis();
		buf[9]  = (byte)((lnr >> 40) & 0xff);
		buf[10] = (byte)((lnr >> 32) & 0xff);
		buf[11] = (byte)((lnr >> 24) & 0xff);
		buf[12] = (byte)((lnr >> 16) & 0xff);
		buf[13] = (byte)((lnr >>  8) & 0xff);
		buf[14] = (byte)((lnr      ) & 0xff);
		return Base64.encode(buf);
		}
	
	protected boolean checkChallengeResponse(String sChallenge, String sResponse) { return false; }
	
	}
