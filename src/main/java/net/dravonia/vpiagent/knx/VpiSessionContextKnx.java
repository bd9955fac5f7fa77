/*
 * Replaces the base refusal with the native check and accepts only when ckeckResult returns 1.
 */
package net.dravonia.vpiagent.knx;

import net.dravonia.vpiagent.VpiSessionContext;

public class VpiSessionContextKnx extends VpiSessionContext 
	{

	@Override
	protected boolean checkChallengeResponse(String sChallenge,	String sResponse) {
		return (VpiKnxCk.ckeckResult(sChallenge,sResponse)==1);
		}

	}
