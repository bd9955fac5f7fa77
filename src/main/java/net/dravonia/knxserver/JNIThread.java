/*
 * Background thread that starts the native KNX web server and wraps its native controls. run
 * checks the context, then gathers everything the native side needs: the web path from the cache
 * directory, the HTTP port, unique and device IDs, the portal host, device name and a KNXCfg
 * filled from preferences. It stores these in KNX's static fields, hands the config over, extracts
 * built-in files, copies in custom HMI files if enabled, and finally calls startEWebKNX. The other
 * methods let the owning service stop the server, exit the native side or ask whether the web
 * server has initialized.
 */
package net.dravonia.knxserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.dravonia.util.UniqueID;

public class JNIThread extends Thread implements KNXConfig {

	private Context context = null;
	
	public JNIThread(Context appcontext) {
		context = appcontext;
	}

	
	public void printProgramInfo() {
   		Log.v(TAG, "-------------------------------------------------------------------");
   		Log.v(TAG, APP_NAME);
   		Log.v(TAG, " Version: "+APP_VERSION);
   		Log.v(TAG, " Built-Date: "+APP_BUILD_DATE);
   		Log.v(TAG, " "+COPYRIGHTS);
	}

	/**
	 * Calls stopEWebKNX, then pauses 200 ms before returning; an interrupt during the pause ends
	 * it early and is swallowed.
	 */
	public void killNativeThreads() {
		Log.v(TAG, "Kill "+APP_NAME);
		KNX.stopEWebKNX();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
        Log.v(TAG, "Kill native thread done.");
	}


	public void jni_exit(int val) {
		KNX.exit(val);
	}

	
	/**
	 * True only when the native call returns exactly 1; 0 or any other value gives false.
	 */
	public boolean jni_isWebServerRunning() {
		boolean res = false;
		if (KNX.isWebServerInitialized()==1) {
			res = true;
		}
		return res;
	}
	
	public void run() {
		// Thrown before the try block, so the catch below does not see it and the thread ends
		// before any native call.
		if (context==null){
			Log.e(TAG, "JNIThread unable to execute: Android app context is null!");
			throw new IllegalStateException("JNIThread: Android app context is null!");
		}

		try {

			printProgramInfo();

			// A cache path without a trailing slash gets one appended, so later code can add file
			// names directly to this prefix.
			KNX.wwwpath = this.context.getCacheDir().getAbsolutePath();
			if (!KNX.wwwpath.endsWith("/")) {
				KNX.wwwpath = KNX.wwwpath + "/";
			}			
			Log.v(TAG, "KNX.wwwpath: " + KNX.wwwpath);


			
		     // read setting file
		      SettingsHandler setfile = new SettingsHandler(this.context);
		      // Runs before any preference lookup below, so those reads happen after it.
		      setfile.readSettingsFromFile();

		      // read user settings
		       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

			     // int http_port
			     KNX.http_port = DEF_HTTP_PORT;
			     // The port is stored as a string preference; an unparsable value such as "80a"
			     // keeps DEF_HTTP_PORT (8080).
			     String HTTPPortValue = prefs.getString(_HTTP_PORT, Integer.toString(DEF_HTTP_PORT));
			     if (HTTPPortValue != null) {
			       try {
					 KNX.http_port = Integer.parseInt(HTTPPortValue);
				   } catch (NumberFormatException e) {
				      // ignore
				   }
			     }
			     Log.v(TAG, "KNX.http_port: " + KNX.http_port);
			     
			      // String Unique ID
			      UniqueID uid = new UniqueID(this.context);
			      KNX.uid = uid.getUniqueID();
			      Log.v(TAG, "KNX.Unique-ID: " + KNX.uid);

			      // String DeviceID
			      DeviceId did = new DeviceId(this.context);
			      // DeviceId yields the ID read from its file, otherwise a freshly generated one,
			      // or 0 when both fail.
			      KNX.deviceID = did.getID();
			      Log.v(TAG, "KNX.Device-ID: " + KNX.deviceID);

			     // String VPI_URL
			      KNX.vpiurl = prefs.getString(_VPI_PORTAL, DEF_VPI_PORTAL);
			      Log.v(TAG, "KNX VPI hostname: " + KNX.vpiurl);

			     // Device_Name
			      KNX.devName = prefs.getString(_DEVICE_NAME, null);
			      Log.v(TAG, "KNX Device Name: " + KNX.devName);
			      // setDeviceName is only called when a name is stored, so null never reaches the
			      // native side.
			      if (KNX.devName!=null)
			    	  KNX.setDeviceName(KNX.devName);

			      // create KNXCfg object
			      // String PckName, ScreenWidth, ScreenHeight
			      KNXCfg cfg = new KNXCfg(this.context, TAG);

			     // Language_ID
			      String LanguageValue = prefs.getString(_LANG_ID, null);
			      if (LanguageValue != null) {
			       try {
					 int ival = Integer.parseInt(LanguageValue);
					 Log.v(TAG, "_LANG_ID: " + ival);
					 // 9999 keeps the locale-derived ID from KNXCfg; for example "1" sets
					 // languageID to 1, and a non-numeric value is ignored.
					 if (ival != 9999) {
						 cfg.languageID = ival;
				     }
				   } catch (NumberFormatException e) {
				      // ignore
				   }
			      }
			      Log.v(TAG, "KNX Language ID: " + cfg.languageID);

			     // Use_Custom_HMI
			      boolean use_hmi = prefs.getBoolean(_USE_CUSTOM_HMI, false);
			      if (use_hmi) {
			    	  cfg.useCustomHMI = 1;
			      }
			      Log.v(TAG, "KNX use custom HMI: " + cfg.useCustomHMI);
			      cfg.learnKey = 0;

			     // Use whiteTheme
			      boolean white_theme = prefs.getBoolean(_USE_WHITE_THEME, false);
			      if (white_theme) {
			    	  cfg.useWhiteTheme = 1;
			      }

			     // Use 10_inch_Visu
			      boolean use10InchVisu = prefs.getBoolean(_USE_10_INCH_VISU, false);
			      if (use10InchVisu) {
			    	  cfg.use10InchVisu = 1;
			      }

			      // Handed over only after all flags are set, and before files are extracted and
			      // the server started.
			      KNX.setKnxCfg(cfg);

			      // extract etc/www files
			      KNX.extractBuiltInFiles(KNX.wwwpath, cfg.useCustomHMI);
			      // Custom files are copied after the built-in extraction into the same cache
			      // directory, so an imported file replaces an extracted one with the same name.
			      if (cfg.useCustomHMI!=0) {
			    	  int nFiles = cfg.importCustomHMI();
				      Log.v(TAG, "Nr of files imported from custom HMI: " + nFiles);
			      }


				  // Uses the values gathered above; its int result is not checked.
				  KNX.startEWebKNX(KNX.wwwpath, KNX.http_port, KNX.uid, KNX.deviceID, KNX.vpiurl);
	    
	    } catch (Exception ex) {
	    	// Any exception during setup or start is printed and the thread falls through to the
	    	// final log line.
	    	ex.printStackTrace();
	    }
		
 		Log.v(TAG, "Kill "+APP_NAME+" done.");
	}
}
