/*
 * Runs the agent on a background thread until killme is called. Each round reloads settings from
 * shared preferences, waits in 50 ms steps while the agent is disabled and polls the native
 * trigger, then handles requests over and over while the agent is enabled. A trigger that switches
 * the agent on or off writes that choice back to the preferences, so the next readSettings keeps
 * it.
 */
package net.dravonia.vpiagent.knx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.dravonia.knxserver.KNXConfig;
import net.dravonia.knxserver.SettingsHandler;
import net.dravonia.util.NameEncoder;
import net.dravonia.util.NetworkState;
import net.dravonia.util.UniqueID;
import net.dravonia.vpiagent.VpiAgent;

public class VpiThread extends Thread implements VpiConfig
	{
	private Context context = null;
	/**
	 * Volatile, so a killme call from another thread is seen by the loops, which check it after
	 * each step.
	 */
	private volatile boolean killme = false;
	VpiAgentKnx vpi = null;
	public VpiThread(Context context) {
		super();
		this.context = context;
		vpi = new VpiAgentKnx();
		vpi.setEnabled(false);
		vpi.showRequest = true;
		}
	
	public void killme() {
		Log.v(TAG, "Kill "+APP_NAME);
		killme = true;
		}
	@Override public void run() 
		{			   
		// ##############################################################
		// Hier kommt der Programmcode, der im eigenen thread laufen soll
		if (context == null) {
			Log.e(TAG, "VpiThread unable to execute: context is null!");
			throw(new IllegalStateException("VpiThread: Android app context is null!"));
			}
		if (vpi == null) throw(new IllegalStateException("VpiThread: VpiAgent is null!"));		
	    // A missing network is only logged, and the loop starts anyway.
	    if (!new NetworkState(context).isNetworkAvailable()) {
			Log.e(TAG, "VpiThread: No Network Available!");
	    	}	   
		try {	   
			   Thread.sleep(1000); // damit Objekte (wlan...) erstellt werden können
			   vpi.printProgramInfo();		
			   while (!killme) {
			     // vpi config read in intervals
				 readSettings(vpi);
				 if (!vpi.isEnabled()) {
				   Log.w(TAG, "VpiThread: VpiAgent is not enabled!");
				   // Settings are not reread inside this wait, so the trigger poll is what can end
				   // it here.
				   while (!vpi.isEnabled()) {
				       Thread.sleep(50);
					   checkVpiTriggerValue(); // check API state
					   if (killme) break;
					   }		
				   Log.w(TAG, "VpiThread: VpiAgent becomes enabled.");
				   readSettings(vpi);
				   }
				 while (vpi.isEnabled()) {
					// An exception in a single step is printed and the loop goes on.
					try {	
						vpi.handleVpiRequest();
						checkVpiTriggerValue(); // check API state
						} catch (Exception e) {e.printStackTrace();}
				     if (killme) break;
					}
				if (killme) break;
				Thread.sleep(1000);
				}
		} catch (InterruptedException ie) {ie.printStackTrace();
		} catch (Exception e) {e.printStackTrace();}
		
		Log.v(TAG, "Kill "+APP_NAME+" done.");
		}
	
	
	/**
	 * Returns 1 or -1 only when the native trigger actually flips the enabled flag, and 0 when the
	 * trigger matches the current state. Any other value is returned as it is and still rewrites
	 * the stored flag.
	 */
	private int checkVpiTriggerValue() {
		// entweder triggert "vpi.dll" die Aktivierung...
        // return: -1,0,1 (akces denied, no change, access allowed)
		int trigger = net.dravonia.vpiagent.knx.VpiKnxCk.getVpiTriggerValue();
		    if (trigger == 1 ) { // vpi.dll triggers ALLOW
		       if (vpi.isEnabled()) trigger = 0; 
		       else vpi.setEnabled(true);
		       } else if (trigger == -1 ) { // vpi.dll triggers DENY
		       if (!vpi.isEnabled()) trigger = 0; 
		       else vpi.setEnabled(false);
		       }
		// to do, own AppSettings later...
		if (trigger !=0) {
			SettingsHandler sh = new SettingsHandler(context);
			sh.readSettingsFromFile();
			// The write matters because readSettings resets the flag from this preference, right
			// after the wait loop for example; without it, an agent the trigger enabled would be
			// disabled again.
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(KNXConfig._VPI_ENABLED, vpi.isEnabled());
					editor.commit();
		    sh.writeSettingsToFile();
			}
		return trigger;
		}
	
	String getTunnelId() {
		// UniqueID always gives 24 chars, so the KNXA form is taken, and characters 6 to 21 are
		// the 16-char serial without prefix and suffix.
		String sUID = new UniqueID(context).getUniqueID(); // "4B4E58"+XXXXXXXXXXXXXXXX+"00" (24 chars)
		// for KNX: substring(6, 22)
		return sUID.length()==24 ? "KNXA"+sUID.substring(6, 22) : "t_"+sUID;
		}
	
	
	void readSettings(VpiAgent vpi) {
		  if (vpi==null) throw(new IllegalStateException("VpiAgent is null"));
		  int http_port;
		  boolean vpi_enabled = false;
		  String
		  s = null;
		  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		        vpi_enabled = sp.getBoolean(KNXConfig._VPI_ENABLED, false);
	    Log.v(TAG, "vpi_enabled: " + String.valueOf(vpi_enabled));
		vpi.setEnabled(vpi_enabled);
	    s = getTunnelId();
	    Log.v(TAG, "Tunnel-ID: " + s);
	    // Spaces, control chars and URL-special chars in the name become '+'.
	    vpi.t_name = NameEncoder.encode(s);
	    
	    http_port = KNXConfig.DEF_HTTP_PORT; // to do, later from own AppSettings...
	    s = sp.getString(KNXConfig._HTTP_PORT, Integer.toString(KNXConfig.DEF_HTTP_PORT));
	    // A non-numeric port leaves the default in place.
	    if (s!=null) {try{http_port = Integer.parseInt(s);} catch (NumberFormatException e) {}}
	    s = "127.0.0.1";
	    if (http_port != 80) s = s+":"+String.valueOf(http_port);
	    Log.v(TAG, "VPITargetHost: " + s);
	    vpi.setTargetHostname(s);


        s = sp.getString(KNXConfig._VPI_PORTAL, "vpi.portal.example");
   	    if (s!=null) {
   	    	s = s.trim(); 
   	    	if (s.length()>0) {
   	    		Log.v(TAG, "VPIHostname: " + s);
   		    	// Example: "portal.host:8443" sets host "portal.host" and port 8443. Without a
   		    	// colon, or with one at position 0, the whole string becomes the host. A bad port
   		    	// keeps t_vpiPort's earlier value.
   		    	int index = s.indexOf(':');
   		    	if (index>0) {
   		    		vpi.t_vpiHost = s.substring(0, index);
   		    		index++;
   		    		try {vpi.t_vpiPort = Integer.parseInt(s.substring(index));} catch (NumberFormatException e) {}
   		    		} else vpi.t_vpiHost = s;
   	    		}
   	    	}
   	    
	    Log.v(TAG, "VPIManaged: " + vpi.t_managed);
	    
	    if (vpi.t_name.length() == 0) Log.e(TAG, "Please, specify a target name in HTML parameter \"VPITargetName\"!");
	    
	    }
	}
