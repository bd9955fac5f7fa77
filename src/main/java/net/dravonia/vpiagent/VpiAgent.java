/*
 * Relays HTTP requests from a VPI portal to a local HTTP target and sends the answers back, one
 * poll cycle per handleVpiRequest call. getVpiRequest sends an "open" GET to the portal and parses
 * the reply into a VpiHttpRequest holding ticket, method, path, header and body.
 * handleTargetRequest replays the method, path and body against targetHostname:targetPort and
 * stores a rebuilt response header and a buffered body on the same object. postVpiResponse posts
 * them back with action=send and the ticket. The shared firstConnect flag shortens the hold period
 * until a 200 reply arrives and is set again after each portal failure or enable toggle.
 */
package net.dravonia.vpiagent;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.dravonia.vpiagent.knx.VpiConfig;
import net.dravonia.vpiagent.knx.VpiKnxCk;

/**
 * Andoid HTTP-Proxy client
 * "Tunnel-technology"
 */

public class VpiAgent implements VpiConfig
{
	/**
	 * Timeouts in milliseconds: the VPI pair applies to portal connections and the TARGET pair to
	 * the local target. VPI_RECV_TIMEOUT_MS also limits the zero-byte read loops in readBody and
	 * in the stream copy of handleTargetRequest.
	 */
	public final static int VPI_CONNECT_TIMEOUT_MS = 30000; /* 30 sec */
	public final static int VPI_RECV_TIMEOUT_MS = 20000; /* 20 sec */
	public final static int TARGET_CONNECT_TIMEOUT_MS = 10000; /* 10 sec */
	public final static int TARGET_RECV_TIMEOUT_MS = 20000; /* 20 sec */
	

	/**
	 * Endpoint that portal requests are replayed against; setTargetHostname sets host and port
	 * together.
	 */
	String targetHostname = "127.0.0.1";
	int targetPort = 80;

	/**
	 * debug logs the full traffic; showRequest logs only the method and target URL of each relayed
	 * request.
	 */
	public boolean debug = false;
	public boolean showRequest = false;
	
	// VPI-Portal parameter:
	public String t_name   = "t_xxx"; 
	/**
	 * Query parameters for the portal open request: t_page is sent only when non-empty, t_vid only
	 * when above 0, t_aboKey and t_pass only when non-null, and t_managed always.
	 */
	public String t_page   = "";
	public String t_pass   = null; 
	public String t_aboKey = null;
	public int t_managed   = 0;
	public int t_vid       = VPI_VID; //virtuelle Verbindungsnr.
	public int t_debug     = 0;

	public String t_vpiHost = "localhost";
	public int t_vpiPort    = 80;
	/**
	 * Sent as period only when above 0; getVpiRequest replaces it with 1 while firstConnect is
	 * set.
	 */
	public int t_period     = 0; //Verbindungsoffenhaltezeit
	
	/**
	 * Stays true until the portal answers with HTTP 200, so the next open request uses the short
	 * period.
	 */
	boolean firstConnect = true;
	
	
	protected boolean enabled = true;
	/**
	 * Handed to every VpiHttpRequest built in getVpiRequest.
	 */
	protected VpiSessionContext vpiContext = null;
	
	
	
	/**
	 * Construktor
	 */
	public VpiAgent(VpiSessionContext ctx)
	{
		this.vpiContext = ctx;
		return;
	} // end of VpiAgent()
	
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		// Only a real change resets firstConnect; setting the same value again leaves it as it is.
		if (enabled != this.enabled)
			firstConnect = true;
		this.enabled = enabled;
	}


	/**
	 * shutdown your VpiAgentKnx
	 */
	public void shutdown()
	{
		Log.e(TAG, "VpiAgent Shutdown!");
		// Passes -1 as the trigger value; getVpiRequest calls this when the portal sends the
		// Shutdown status.
		VpiKnxCk.setVpiTriggerValue(-1);
	}
	
	
	/**
	 * Empty here; getVpiRequest passes "Ready!" on a 200 reply and the error text on each failure,
	 * so an override can show the link status.
	 */
	protected void setResultMessage(String message) {
	}


	protected void setVpiRemoteLink() {
	}

	
	/**
	 * check if there is a ssl connection to vpiodin
	 * @return
	 */
	public boolean isSSLTunnel()
	{
		return (t_vpiPort == 443);
	}
	
	
	/**
	 * compute the base-href to make the URL to vpiodin
	 * @return
	 */
	public String getVpiBaseHref()
	{
		String href;
		
		if (this.t_vpiPort == 80)
		{
			href = "http://" + this.t_vpiHost + "/";
		}
		else if (this.t_vpiPort == 443)
		{
			href = "https://" + this.t_vpiHost + "/";
		}
		else if (isSSLTunnel())
		{
			href = "https://" + this.t_vpiHost + ":" + this.t_vpiPort + "/";
		}
		else
		{
			href = "http://" + this.t_vpiHost + ":" + this.t_vpiPort + "/";
		}
		return href;
	}
	

	String getVpiHref()
	{
		// getVpiRequest and postVpiResponse both append their query strings to this URL.
		return getVpiBaseHref() + VPI_OPEN;
	}

	
	/**  
	 * set the target hostname
	 * @param hostname
	 */
	public void setTargetHostname(String hostname)
	{
		targetHostname = hostname;
		
		int nPos = targetHostname.indexOf(':');
		
		if (nPos > 0)
		{
			this.targetPort = Integer.parseInt(targetHostname.substring(nPos + 1));
			targetHostname = targetHostname.substring(0, nPos);
		}
		else
		{
			this.targetPort = 80;
		}
	}
	
	
	public String getTargetHref()
	{
		String href;
		
		// Port 443 switches to https without a port; any port other than 80 and 443 gets plain
		// http with the port. handleTargetRequest appends req.fileName directly after the trailing
		// slash.
		if (this.targetPort == 80)
		{
			href = "http://" + targetHostname + "/";
		}
		else if (this.targetPort == 443)
		{
			href = "https://" + targetHostname + "/";
		}
		else
		{
			href = "http://" + targetHostname + ":" + this.targetPort + "/";
		}
		return href; 
	}
	

	public void printProgramInfo()
	{
		Log.v(TAG, "-------------------------------------------------------------------");
		Log.v(TAG, APP_NAME);
		Log.v(TAG, " Version: " + APP_VERSION);
		Log.v(TAG, " Built-Date: " + APP_BUILD_DATE);
		Log.v(TAG, " " + COPYRIGHTS);
	} // printProgramInfo()



	
	/**
	 * get request from VPI_Portal
	 * @return
	 */
	protected VpiHttpRequest getVpiRequest()
	{
		// Returns a request only for a "VPI/1.0 200 OK" reply, and null otherwise. Every caught
		// failure sets firstConnect, reports through setResultMessage and sleeps 5 seconds, which
		// paces the caller's retries.
		DataInputStream in = null;
		String sURL = null;
		String sLogURL = null; // URL without password, for messages and logs
		VpiHttpRequest vpiReq = null;
		
		try
		{
			//---------------------------------------
			// request
			//---------------------------------------
			/* send HTTP-request */
			int period=t_period;
			HttpURLConnection httpConn;
			
			
			if (firstConnect)
				period=1; // short hold time on first connect
			
			
			// Example with t_name "t_xxx", empty page, t_vid 0, no key and first connect:
			// "...?tid=t_xxx&action=open&impl=3&managed=0&period=1".
			sURL = getVpiHref() + "?tid=" + t_name + "&action=open&impl=3";
			
			if (t_page != null && t_page.length() > 0) {
				sURL += "&page=" + t_page;
			}
			if (t_vid>0)
			{
				sURL+="&vid=" + t_vid;
			}
			sURL += "&managed="+t_managed;
			if (t_aboKey != null)
			{
				sURL += "&abo=" + t_aboKey;
			}
			if (period>0)
			{
				sURL += "&period=" + period;
			}
			// The log copy splits off here, so the password shows only as *** in logs and messages
			// while the debug parameter is still mirrored.
			sLogURL = sURL;
			if (t_pass != null)
			{
				sURL += "&pass=" + t_pass;
				sLogURL += "&pass=***";
			}
			if (t_debug>0)
			{
				sURL += "&debug=" + t_debug;
				sLogURL += "&debug=" + t_debug;
			}
			if (debug)
			{
				Log.v(TAG, "-");
				Log.v(TAG, "GET: " + sLogURL);
			}

			httpConn = (HttpURLConnection) new URL(sURL).openConnection();
			httpConn.setDoInput(true);

			httpConn.setConnectTimeout(VPI_CONNECT_TIMEOUT_MS);
			httpConn.setReadTimeout(VPI_RECV_TIMEOUT_MS);
	
			//to read response header we must connect here
			httpConn.connect();
			
			
			
			if (debug)
			{
				Log.v(TAG, "Using proxy: " + httpConn.usingProxy());
			}
			
			
			
			in = new DataInputStream(new BufferedInputStream(httpConn.getInputStream()));
			
			// The first body line is the VPI status line; s1 keeps it for the branch below while
			// str moves on.
			String str = in.readLine();
			String s1 = str;
			int nLine = 0;
			if (str != null)
			{
				nLine++;
				
				// The Ready path depends on HTTP 200, not on the VPI status. Clearing firstConnect
				// means "Ready!" is logged once per connection phase.
				if (httpConn.getResponseCode() == 200)
				{
					setResultMessage("Ready!");
					setVpiRemoteLink();
					
					if (firstConnect)
						Log.v(TAG, "Ready!\n");
					firstConnect = false;
				}
				
				if (debug)
				{
					Log.v(TAG, "---------------------------------");
					Log.v(TAG, str);
				}

				// Reply layout: status line, key lines such as ticket=..., a blank line, then the
				// embedded request line and its headers up to another blank line, then an optional
				// body.
				if (s1.equals("VPI/1.0 200 OK"))
				{
					String sTicket = null;
					
					while (true)
					{
						str = in.readLine();
						if (str == null)
							break;
						nLine++;
						if (debug)
							Log.v(TAG, str);
						if (str.isEmpty())
							break; // end of HTTP header
						if (str.startsWith("ticket="))
						{
							// 7 is the length of "ticket="; when several ticket lines arrive, the
							// last one wins.
							sTicket = str.substring(7);
						}
					}
					
					vpiReq = new VpiHttpRequest(this.vpiContext);
					vpiReq.ticket = sTicket;

					// Collects the request line and every header line with CRLF endings, including
					// the closing blank line.
					StringBuffer sbRq = new StringBuffer(1024);

					str = in.readLine();
					if (str != null && str.length() > 0)
					{
						sbRq.append(str);
						sbRq.append("\r\n");
						
						int nPos = str.indexOf(' ');
						
						// Example "GET /index.html HTTP/1.1": method "GET". nPos becomes 4 and
						// nPos2 becomes 15, and substring(5,15) gives "index.html". The leading
						// slash is dropped because getTargetHref already ends with one.
						vpiReq.method = str.substring(0, nPos);
						
						nPos++;
						int nPos2 = str.indexOf(' ', nPos);
						
						vpiReq.fileName = str.substring(nPos+1, nPos2);
									
						nLine++;
						if (debug)
							Log.v(TAG, str);
						
						// Read HTTP header
						do
						{
							str = in.readLine();
							if (str == null)
								break;
							nLine++;
							if (debug)
								Log.v(TAG, str);
							sbRq.append(str);
							sbRq.append("\r\n");
						} while (!str.isEmpty());
					}
					
					
					// Only POST bodies are read. The length comes from the portal connection's
					// Content-Length, and a missing or zero length leaves reqBody null.
					if (str != null && vpiReq.method.equals("POST"))
					{
						byte[] buf = null;
						int len = httpConn.getContentLength();
						long to = System.currentTimeMillis();
						
						if (len > 0)
						{
							buf = readBody(in, len, to);
						}
						vpiReq.reqBody = buf;

						if (debug)
						{
							Log.v(TAG, "HTTP boby: " + len + "bytes");
						}
					}
					if (debug)
						Log.v(TAG, "---- End of request ----");

					vpiReq.reqHeader = sbRq.toString();
				}
				else if (s1.equals("VPI/1.0 0 None"))
				{
					// None status means no request is waiting: the header is drained and null is
					// returned, so the caller just polls again.
					while (true)
					{
						str = in.readLine();
						if (str == null)
							break;
						if (str.isEmpty())
							break; // end of HTTP header
						if (debug)
							Log.v(TAG, str);
					}
				}
				else if (s1.equals("VPI/1.0 9 Shutdown"))
				{
					// Shutdown status: drains the header, calls shutdown() and returns null.
					while (true)
					{
						s1 = in.readLine();
						if (s1 == null)
							break;
						if (s1.isEmpty())
							break; // end of HTTP header
						if (debug)
							Log.v(TAG, s1);
					}
					shutdown();
				}
				else if (s1.startsWith("VPI/1.0 4"))
				{
					// For statuses starting with 4, a non-empty next line becomes a VpiException,
					// caught below with the 5-second back-off. An empty or missing line returns
					// null with no back-off.
					StringBuffer sbErrorMsg = new StringBuffer();
					
					s1 = in.readLine();
					if (s1 != null)
					{
						if (!s1.isEmpty())
						{
							sbErrorMsg.append(s1);
							sbErrorMsg.append("\n");
							
							throw new VpiException(sbErrorMsg.toString());
						}
					}				
				}
				else
				{
					// In debug mode the status line was already logged above.
					if (!debug)
						Log.v(TAG, s1);
									
					// read lines ...
	
					while ((str = in.readLine()) != null)
					{
						nLine++;
						if (nLine < 20)
							Log.v(TAG, str);
						if (nLine == 20)
							Log.v(TAG, "...");
					}
					if (debug)
						Log.v(TAG, "---- End of request ----");
				}
			}
		}
		catch (VpiException ex)
		{
			firstConnect = true;
			String message = "Failed to connect on VPI-Portal,\n" + ex.getMessage();
			
			Log.e(TAG, message);
			
			try 
			{
				setResultMessage(message);
				Thread.sleep(5000);  // wait 5 seconds
			} 
			catch (InterruptedException e1) 
			{
			}	
		} 
		catch (ConnectException e)
		{
			firstConnect = true;
			String message = "Failed to connect on VPI-Portal with following URL:\n"+sLogURL+"\n"+e.getMessage();

			Log.e(TAG, message);

			try 
			{
				setResultMessage(message);
				Thread.sleep(5000);  // wait 5 seconds
			} 
			catch (InterruptedException e1) 
			{
			}	
		} 
		catch (FileNotFoundException e)
		{
			firstConnect = true;
			// HttpURLConnection.getInputStream throws FileNotFoundException for a 404 reply, which
			// explains the fixed text.
			String message = "Failed to connect on VPI-Portal with following URL:\n"+sLogURL+"\n404 Not Found";

			Log.e(TAG, message);

			try 
			{
				setResultMessage(message);
				Thread.sleep(5000);  // wait 5 seconds
			} 
			catch (InterruptedException e1) 
			{
			}	
		} 
		catch (Exception e)
		{
			firstConnect = true;
			String message = "Failed to connect on VPI-Portal with following URL:\n"+sLogURL+"\n" + "Exception: " + e.toString();
			
			Log.e(TAG, message);
			e.printStackTrace();
			
			try 
			{
				setResultMessage(message);
				Thread.sleep(5000);  // wait 5 seconds
			} 
			catch (InterruptedException e1) 
			{
			}
		} 
		finally 
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					
					Log.e(TAG, "Failed to close input stream, " + e.toString());
				}					
			}
		}

		return vpiReq;
	}


	
	/**
	 * initiate a new request to request target
	 * @param req
	 * @return
	 */
	protected boolean handleTargetRequest(VpiHttpRequest req)
	{
		// Only the method, path and body of req reach the target. Returns true on success and on
		// I/O errors, with an empty-body header if one was started. Returns false on other
		// exceptions, which makes handleVpiRequest skip the reply.
		int nread=0;
		int len = -1;
		BufferedInputStream targetIn = null;
		BufferedOutputStream targetOut = null;
		StringBuffer sb = null;
		String firstLine = null;
		
		try
		{
			//---------------------------------------
			// request
			//---------------------------------------
			/* send HTTP-request */
			
			String sURL = getTargetHref() + req.fileName;
	
			if (debug || showRequest)
			{
				if (debug)
					Log.v(TAG, "handleTargetRequest()...");
				Log.v(TAG, req.method + ": " + sURL);
			}
    
			URL url;
			HttpURLConnection httpConn;
	
			url = new URL(sURL);
			httpConn = (HttpURLConnection) url.openConnection();
			// open new connection
			
			httpConn.setConnectTimeout(TARGET_CONNECT_TIMEOUT_MS);
			httpConn.setReadTimeout(TARGET_RECV_TIMEOUT_MS);

			// Any other method keeps the HttpURLConnection defaults, which means a GET with no
			// body.
			if (req.method.equals("GET"))
			{
				httpConn.setDoInput(true);
				httpConn.setDoOutput(false);
			}
			else if (req.method.equals("HEAD"))
			{
				httpConn.setDoInput(true);
				httpConn.setDoOutput(false);
				httpConn.setRequestMethod("HEAD");
			}
			else if (req.method.equals("POST"))
			{
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");
			}
			
			if (debug)
			{
				Log.v(TAG, "connect()...");
			}
			httpConn.connect();
			
			// A body is sent only for POST; a POST with a null reqBody sends an empty body.
			if (httpConn.getDoOutput())
			{
    			targetOut = new BufferedOutputStream(httpConn.getOutputStream());
    			if (req.reqBody != null) targetOut.write(req.reqBody);
    			targetOut.close();
			}
			
			sb = new StringBuffer(1024);

			String str;
			String sVal;
			int nIdx = 0;
			
			// Index 0 holds the status line. If it does not start with HTTP, a status line is
			// built from code and message, and field 0 is copied as an ordinary header.
			sVal = httpConn.getHeaderField(nIdx);
			if (sVal != null)
			{
				if (sVal.startsWith("HTTP"))
				{
					str = sVal;
					firstLine = str; // save first response line for trace messages
					
					sb.append(str);
					sb.append("\r\n");
				}
				else
				{
					firstLine = "HTTP/1.1 " + httpConn.getResponseCode() + " " + httpConn.getResponseMessage();
					sb.append(firstLine);
					sb.append("\r\n");

					// first field ...
					String sKey = httpConn.getHeaderFieldKey(nIdx);

					sb.append(sKey);
					sb.append(": ");
					if (sVal != null)
					{
						sb.append(sVal);
					}
					sb.append("\r\n");
				}
			}
			if (debug)
			{
				Log.v(TAG, "Target resp.:\n" + firstLine);
			}

			// Records whether Content-Length was present. If the header exists but the length is
			// -1, the body is not read to the end of the stream.
			boolean bFoundContentLength = false;

			for (nIdx = 1;; ++nIdx)
			{
				String sKey = httpConn.getHeaderFieldKey(nIdx);
				sVal = httpConn.getHeaderField(nIdx);

				if (sKey == null)
					break;
				if (debug)
					Log.v(TAG, sKey + ": " + sVal);

				// The body is fully buffered, so chunked encoding is not applied again, and length
				// and connection headers are rewritten at the end.
				if (sKey.equalsIgnoreCase("transfer-encoding"))
					continue; // remove transfer-encodings
				
				// content-length is written after the body has been read
				if (sKey.equalsIgnoreCase("content-length"))
				{
					bFoundContentLength = true;
					continue;
				}
				
				// remove connection: keep-alive
				if (sKey.equalsIgnoreCase("connection"))
					continue;
				
				sb.append(sKey);
				sb.append(": ");
				if (sVal != null)
				{
					sb.append(sVal);
				}
				sb.append("\r\n");
			}

			//////////////////////////////
			// read response body
			//////////////////////////////

			if (debug)
			{
				Log.v(TAG, "-");
			}
			byte[] buf = null;
			len = httpConn.getContentLength();
			nread = 0;
			
			if (httpConn.getDoInput())
			{
				// A length of 0 skips the body and a positive length uses readBody. -1 without the
				// header copies until end of stream, an IOException, or a zero-byte read after the
				// timeout.
				if (len != 0)
				{
					targetIn = new BufferedInputStream(httpConn.getInputStream());
					long to = System.currentTimeMillis();
					int nbytes;
					
					if (len > 0)
					{
						buf = readBody(targetIn, len, to);
						// nread can be below len if the stream ends early, since readBody returns
						// only what arrived.
						nread = buf.length;
					}
					else if (!bFoundContentLength)
					{
						// not specified, transmit stream to headend and close the connection
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						buf = new byte[1024];
						try
						{
							while (true)
							{
								nbytes = targetIn.read(buf);
								if (nbytes > 0)
								{
									// write to output stream
									baos.write(buf, 0, nbytes);
									nread += nbytes;
								}
								else if (nbytes < 0)
									break;
								else if (System.currentTimeMillis() - to > VPI_RECV_TIMEOUT_MS)
									break;
							}
						}
						catch (IOException ioe)
						{
							// IOexception means that this is the end
							Log.e(TAG, "Exception: " + ioe.toString());
						}
						// copy the data in buf
						buf = baos.toByteArray();
						baos.close();
					}
					if (debug)
					{
						Log.v(TAG, " Body: " + nread + "/CL:" + len + " bytes");
					}
				}
			}
			req.respBody = buf;
			req.respBodySize = nread;

			// write content-length to response header
			String s = "Content-Length: " + nread + "\r\n";

			// Content-Length reflects the bytes actually buffered. The header still lacks its
			// closing blank line, which postVpiResponse adds.
			sb.append(s);
			// no keep-alive
			sb.append("Connection: close\r\n");
			req.respHeader = sb.toString();
		}
		catch (IOException ioe)
		{
			// Still returns true so the portal gets an answer: a header with Content-Length 0, or
			// a null header if the failure came before the header buffer was created.
			if (ioe instanceof FileNotFoundException)
			{
				Log.e(TAG, firstLine + " [" + ioe.getMessage() + "]");
			}
			else
			{
				Log.e(TAG, "IOException: " + ioe.getMessage());
				Log.e(TAG, "Target Resp: " + firstLine);
				if (len >= 0)
					Log.e(TAG, "Content-Length: " + len);				
			}
			req.respBody = null;
			req.respBodySize = 0;
			if (sb != null)
			{
				sb.append("Content-Length: 0\r\n"); // write content-length to response header
				// no keep-alive
				sb.append("Connection: close\r\n");
				req.respHeader = sb.toString();
			}
			else
			{
				req.respHeader = null;
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: \"" + e.getMessage() + "\",\n " + e.toString() + "\n");
			e.printStackTrace();
			return false;
		} 
		finally
		{
			if (targetIn != null)
			{
				try
				{
					targetIn.close();
				}
				catch (Exception e)
				{
					
					Log.e(TAG, "Failed to close input stream, " + e.toString());
				}
			}
			if (targetOut != null)
			{
				try
				{
					targetOut.close();
				}
				catch (Exception e)
				{
					
					Log.e(TAG, "Failed to close output stream, " + e.toString());
				}
			}
		}
		return true;		
	} // handleTargetRequest()

	
	protected boolean postVpiResponse(VpiHttpRequest vpi)
	{
		BufferedOutputStream out = null;
		BufferedReader reader = null;
		
		try
		{
			// The ticket from getVpiRequest ties this reply to its request.
			String sURL = getVpiHref() + "?tid=" + t_name + "&action=send&impl=3&ticket=" + vpi.ticket;
			if (debug)
			{
				Log.v(TAG, "POST: " + sURL);
			}
    			
			URL url = new URL(sURL);
			URLConnection httpConn = url.openConnection();
			
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestProperty("Content-Type", "text/plain");
			httpConn.setReadTimeout(VPI_RECV_TIMEOUT_MS);

			httpConn.connect();
			
			
			
			// The cast only serves the proxy debug line.
			if (httpConn instanceof HttpURLConnection)
			{
				HttpURLConnection httpUrlConn = (HttpURLConnection) httpConn;
				
				if (debug)
				{
					Log.v(TAG, "Using proxy: " + httpUrlConn.usingProxy());
				}
			}
   			
			out = new BufferedOutputStream(httpConn.getOutputStream());
			if (vpi.respHeader != null)
			{
				// Adds the blank line that ends the header block, changing vpi.respHeader itself.
				vpi.respHeader += "\r\n";
				out.write(vpi.respHeader.getBytes("ASCII7"));
				// post response body
				if (vpi.respBody != null && vpi.respBodySize > 0)
				{
					// respBodySize limits the write to the filled bytes. With a null respHeader
					// nothing is written, and an empty POST is sent.
					out.write(vpi.respBody, 0, vpi.respBodySize);
				}
			}
			out.flush();
			reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			String str;
			
			str = reader.readLine();
			if (str != null)
			{
				if (debug)
				{
					Log.v(TAG, str);
				}
				// Success only when the first reply line is exactly "Done". Any other text is
				// logged and false is returned, as it is after exceptions.
				if (str.equals("Done"))
				{
					return true; // everything is done.
				}
				while ((str = reader.readLine()) != null)
				{
					Log.v(TAG, str);
				}
			}				
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: \"" + e.getMessage() + "\",\n " + e.toString() + "\n");
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					
					Log.e(TAG, "Failed to close input stream, " + e.toString());
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					
					Log.e(TAG, "Failed to close output stream, " + e.toString());
				}
			}
		}
		return false;
	} // postVpiResponse()


	
	/**
	 * read up to len bytes of a body, growing the buffer as data arrives
	 */
	private static byte[] readBody(InputStream in, int len, long startTime) throws IOException
	{
		// Example len 20000: chunk size 8192, and the reads ask for 8192, 8192, then 3616 (the
		// remainder). An early end of stream returns a shorter array. Zero-byte reads repeat until
		// VPI_RECV_TIMEOUT_MS after startTime, and IOExceptions reach the caller.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int nread = 0;
		do
		{
			int nbytes = in.read(chunk, 0, Math.min(chunk.length, len - nread));

			if (nbytes > 0)
			{
				baos.write(chunk, 0, nbytes);
				nread += nbytes;
			}
			else if (nbytes < 0)
				break;
			else if (System.currentTimeMillis() - startTime > VPI_RECV_TIMEOUT_MS)
				break;
		} while (nread < len);
		return baos.toByteArray();
	}


	/**
	 * One poll cycle: fetch from the portal, replay on the target, reply to the portal. Each step
	 * runs only if the previous one gave a request or succeeded.
	 */
	public void handleVpiRequest()
	{
		VpiHttpRequest vpiReq = null;
		if ((vpiReq = getVpiRequest()) != null)
		{
			if (handleTargetRequest(vpiReq))
			{
				postVpiResponse(vpiReq);
			}
		}
	}


} // end VpiAgent
