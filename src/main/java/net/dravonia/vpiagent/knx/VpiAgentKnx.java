/*
 * Each call to handleVpiRequest runs one agent step. It takes a pending request, expires idle
 * sessions at most about every ten seconds while requests keep arriving, and then either answers
 * with a 401 challenge or passes the request on to the target. Sessions come from a
 * VpiSessionContextKnx, so challenge responses are checked natively.
 */
package net.dravonia.vpiagent.knx;

import java.util.Enumeration;

import net.dravonia.vpiagent.VpiAgent;
import net.dravonia.vpiagent.VpiHttpRequest;
import net.dravonia.vpiagent.VpiSession;

public class VpiAgentKnx extends VpiAgent implements VpiConfig 
	{
	  protected long tsLastCheck;

	public VpiAgentKnx() 
		{
		super(new VpiSessionContextKnx());
		tsLastCheck = System.currentTimeMillis();
		}
	
	public boolean handleVpiAgentAuthentication(VpiHttpRequest vpi) {
		VpiSession session = vpi.getSession(true); 
		// A session created just now is still new, so the client gets a 401 carrying its ID as the
		// challenge and must send a response on its next request.
		if (session == null || !session.isValid() || session.isNew()) {
			vpi.setUnauthorized(APP_NAME);
			return false;
			}
		session.setLastAccessedTime();
		return true;
		}

	public void handleVpiAgentInvalidSessions() 
		{
		Enumeration<String> enumIds = vpiContext.getIds();
		while (enumIds.hasMoreElements()) 
			{
			VpiSession ses = vpiContext.getSession(enumIds.nextElement());
			// The result is ignored; the call is made because isValid invalidates and removes
			// expired sessions.
			ses.isValid();
			}
		tsLastCheck = System.currentTimeMillis();
		}
	
	@Override public void handleVpiRequest() 
		{
		if (vpiContext==null) throw(new IllegalStateException("VpiSessionContext is null!"));
		VpiHttpRequest vpiReq = getVpiRequest();
		if (vpiReq != null)
			{
			long now = System.currentTimeMillis();
			if (((now-tsLastCheck)/1000) > 10) handleVpiAgentInvalidSessions();
			if (!handleVpiAgentAuthentication(vpiReq)) postVpiResponse(vpiReq); // session.isNew: Unauthorized
			else if (handleTargetRequest(vpiReq)) postVpiResponse(vpiReq);
			} 
		 else 
		 	{
		 	handleVpiAgentInvalidSessions();
		 	}
		}	
	
	}
