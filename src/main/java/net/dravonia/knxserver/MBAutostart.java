/*
 * Broadcast receiver that starts the MicroBrowser launch. It applies the settings file, then goes
 * on only when both the MicroBrowser and the server autostart preferences are true. It then reads
 * the HTTP port and hands it and the context to a WaitForKNXServer that it executes.
 */
package net.dravonia.knxserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MBAutostart extends BroadcastReceiver implements KNXConfig {

	@Override
	public void onReceive(Context context, Intent arg1) {

		// read settings
		SettingsHandler setfile = new SettingsHandler(context);
		setfile.readSettingsFromFile();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean autostart = prefs.getBoolean(
				KNXConfig._MB_AUTOSTART, KNXConfig.DEF_MB_AUTOSTART);
		if (!autostart) {
			Log.v(TAG, "MircroBrowser autostart is disabled");
		} else {
			// check for if KNXServer is running or must be started
			autostart = prefs.getBoolean(
					KNXConfig._SERVER_AUTOSTART, KNXConfig.DEF_SERVER_AUTOSTART);
			// The browser depends on the server, so without server autostart it is not launched
			// even if its own autostart is enabled.
			if (!autostart) {
				Log.v(TAG,
						"KNXServer autostart is disabled -> Microbrowser will not be started");
			} else {
				// The stored port string is parsed here without a NumberFormatException handler.
				int port = Integer.parseInt(prefs.getString(
						KNXConfig._HTTP_PORT,
						Integer.toString(KNXConfig.DEF_HTTP_PORT)));
				WaitForKNXServer waiter = new WaitForKNXServer();
				waiter.setContext(context);
				waiter.setPort(port);
				waiter.execute();
			}
		}
	}
}
