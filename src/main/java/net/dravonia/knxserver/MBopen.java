/*
 * Launches the MicroBrowser activity of another package by explicit component name. It points the
 * activity at the local server's root page on the port stored in preferences. Results are reported
 * as a boolean, and the delayed variant sleeps first.
 */
package net.dravonia.knxserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class MBopen {

	public final static String MB_APP_PACKAGE_NAME = "net.dravonia.ubtci";
	private Context context = null;

	public MBopen(Context appcontext) {
		context = appcontext;
	}

	public boolean startMicroBrowser(long delay_ms) {

		// wait before starting the MicroBrowser
		try {
			// Blocks the calling thread; an interrupt returns false without launching.
			TimeUnit.MILLISECONDS.sleep(delay_ms);
		} catch (InterruptedException e2) {
			Log.e(KNXConfig.TAG, "Unable to delay autostart for " + delay_ms + " ms");
			return false;
		}

		return startMicroBrowser();
	}

	public boolean startMicroBrowser() {

		boolean success = false;
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int port = Integer.parseInt(prefs.getString(KNXConfig._HTTP_PORT, 
				Integer.toString(KNXConfig.DEF_HTTP_PORT)));

			try {
				Intent javaIntent = new Intent(Intent.ACTION_MAIN);
				javaIntent.setComponent(new ComponentName(MB_APP_PACKAGE_NAME,
						"net.dravonia.app.MicroBrowser"));
				// Needed when the context is not an Activity, since starting an activity from such
				// a context requires a new task.
				javaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// start the default home page
				javaIntent.putExtra("startURL", "http://127.0.0.1:" + port + "/");

				// Failure, for example when the package is not installed, is caught below and the
				// method returns false.
				context.startActivity(javaIntent);
				success = true;
			} catch (Exception e) {
				Log.e(KNXConfig.TAG, "Unable to start MicroBrowser");
			}
		}

		return success;
	}

}
