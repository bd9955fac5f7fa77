/*
 * Holds one client session. The constructor registers it with its VpiSessionContext, which assigns
 * the ID, and the session starts new, valid and with the default inactivity limit. isValid expires
 * it lazily through invalidate, which removes it from the context; after that most accessors throw
 * IllegalStateException. Named values live in a Hashtable, and isNew stays true until a request
 * clears it after a passing challenge response.
 */
package net.dravonia.vpiagent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;

public class VpiSession {

	/**
	 * This is public and mutable, and it is read only in the constructor, so a change affects only
	 * sessions created later.
	 */
	public static int DEFAULT_SESSION_TIMEOUT_SEC = 60;
	
	protected VpiSessionContext context;
	protected String id;
	protected long creationTime;
	protected long lastAccessedTime;
	protected int maxInactiveInterval;
	public boolean isNew;
	protected boolean valid;
	protected Hashtable<String, Object> values;
	protected Observer obs;
	
	public VpiSession(VpiSessionContext _context) {
		context = _context;
		creationTime = System.currentTimeMillis();
		lastAccessedTime = creationTime;
		values = new Hashtable<String, Object>();
		id = context.putSession(this);
		isNew = true;
		valid = true;
		maxInactiveInterval = DEFAULT_SESSION_TIMEOUT_SEC;
		
		System.out.println("New VpiSession("+id+")");
		}

	public String getId() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return id;
		}

	public VpiSessionContext getSessionContext() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return context;
		}

	public long getCreationTime() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return creationTime;
		}

	public long getLastAccessedTime() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return lastAccessedTime;
		}

	public void setLastAccessedTime() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		lastAccessedTime = System.currentTimeMillis();
		}
	public void setObserver(Observer obs) {this.obs = obs;}
	
	public void invalidate() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		System.out.println("DELETE VpiSession("+id+")");
		// getId is called while valid is still true; clearing valid first would make it throw and
		// leave the session in the context.
		context.removeSession(getId());
		valid = false;
		}

	public boolean isValid() {
		if (valid) {
			
			// A negative limit turns off expiry.
			if (maxInactiveInterval<0) return true;
			
			long now = System.currentTimeMillis();
			// Whole seconds are compared: with a limit of 60, an idle time of 60.9 s gives 60 and
			// the session stays valid, while 61.2 s gives 61 and invalidates it.
			if (((now-lastAccessedTime)/1000) > maxInactiveInterval) invalidate();
			}
		return valid;
		}

	public void putValue(String name, Object value) {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		values.put(name, value);
		}

	public Object getValue(String name) {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return values.get(name);
		}

	/**
	 * Unlike getValue, this has no validity check, so it still reads the kept map after
	 * invalidation.
	 */
	public Object retrieveValue(String name) {
		return values.get(name);
		}

	public void removeValue(String name) {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		values.remove(name);
		}

	public String[] getValueNames() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		// Takes a snapshot of the keys at call time, in Hashtable order.
		String[] valueNames = new String[values.size()];
		
		Enumeration<String> enum_value = values.keys();
		
		int cnt=0;
		while (enum_value.hasMoreElements()) valueNames[cnt++] = enum_value.nextElement();
		return valueNames;
		}

	public boolean isNew() {
		if (!valid) throw(new IllegalStateException("Invalid session"));
		return isNew;
		}

	/**
	 * There is no range check; any negative value means the session never expires in isValid.
	 */
	public void setMaxInactiveInterval(int interval) {maxInactiveInterval = interval;}
	
	public int getMaxInactiveInterval() {return maxInactiveInterval;}

	}
