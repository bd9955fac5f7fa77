package net.dravonia.vpiagent;

public class VpiHttpRequest 
	{
	public static final String HTTP_VPI_EXTRA_TOKEN      = "X-VpiAgentAuth";
	public boolean finished;
	public String ticket;
	public String method;
	public String fileName;
	public String reqHeader;
	public byte[] reqBody;
	
	public String respHeader;
	public byte[] respBody;
	public int respBodySize;

	protected VpiSession session;
	protected VpiSessionContext context;
	
	
	public VpiHttpRequest(VpiSessionContext _context) {
		
		context = _context;
		finished = false;
		ticket = null;
		method = null;
		fileName = null;
		reqHeader = null;
		reqBody = null;
		
		respHeader = null;
		respBody = null;
		respBodySize = 0;
		
		session = null;
		}
	
	
	private boolean checkChallengeResponse(String sResponse) {
		String sChallenge = getChallengeCode();
		if (context!=null) return context.checkChallengeResponse(sChallenge,sResponse);
		return false;
		}
	

	
	protected String getChallengeCode() {
		if (session!=null && session.isValid()) return session.getId();
		return null;
		}

	
	/**
	 * Reuses the attached session while valid; otherwise reads challenge and resp from the
	 * X-VpiAgentAuth header. isNew is cleared only when the challenge names a live session and
	 * resp passes the context check; an authorized session whose resp fails is not attached. With
	 * create set, a fresh, unauthorized session replaces a missing, expired or refused one.
	 */
	public VpiSession getSession(boolean create) {
		if (session!=null && !session.isValid()) session = null;
		if (session == null) {
			String sId = null;
			String sResp = null;
			String sVpiAgentAuth = null;

			int index;
			String sToken = HTTP_VPI_EXTRA_TOKEN+": ";
			index = reqHeader.indexOf(sToken);
			// The token only counts after position 0; its value runs to the next '\r'.
			if (index>0) 
				{
				sVpiAgentAuth = reqHeader.substring(sToken.length()+index);
				index = sVpiAgentAuth.indexOf('\r');
				if (index>0) sVpiAgentAuth = sVpiAgentAuth.substring(0, index);
				}
			if (sVpiAgentAuth != null) 
				{
				sToken = "challenge=\"";
				index = sVpiAgentAuth.indexOf(sToken);
				if (index>=0)
					{
					sId = sVpiAgentAuth.substring(sToken.length()+index);
					index = sId.indexOf('"');
					if (index>0) sId = sId.substring(0, index);
					}

				sToken = "resp=\"";
				index = sVpiAgentAuth.indexOf(sToken);
				if (index>=0)
					{
					sResp = sVpiAgentAuth.substring(sToken.length()+index);
					index = sResp.indexOf('"');
					if (index>0) sResp = sResp.substring(0, index);
					}
				}
			
			if (sId != null)
				{
				session = context.getSession(sId);
				if (session != null) {
					if (session.isValid()) 
						{
						if (sResp!=null && checkChallengeResponse(sResp)) session.isNew = false; // session exist and is authorized !
						else if (!session.isNew) session = null; // an authorized session needs its own response
						} else session = null;
					}
				}

			if (session == null && create) if (context!=null) session = new VpiSession(context);
			}
		return session;
		}
	
	public VpiSession getSession() {
		return getSession(false);
		}
	
	public void setUnauthorized(String realm) {
		// The challenge sent is the current session id, so getSession(true) must run first to give
		// the client a usable one.
		respHeader = "HTTP/1.0 401 Unauthorized\r\n" +
				"WWW-Authenticate: Basic realm=\""+realm+"\"\r\n" +
				HTTP_VPI_EXTRA_TOKEN+": challenge=\""+getChallengeCode()+"\"\r\n" +
				"Content-Length: 0\r\n";
		}

	}
