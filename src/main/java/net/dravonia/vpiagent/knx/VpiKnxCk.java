/*
 * Native entry points; a ckeckResult of 1 counts as a passing response, and VpiThread polls the
 * trigger value.
 */
package net.dravonia.vpiagent.knx;

public class VpiKnxCk {
	public static final int version = 100;
	public static native int ckeckResult(String sChallenge, String sResponse);
	public static native String getVersion();
	public static native void setVpiTriggerValue(int v);
	public static native int getVpiTriggerValue();
	}
