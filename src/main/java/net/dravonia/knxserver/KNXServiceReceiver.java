package net.dravonia.knxserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * That simple autostartup service receiver checks the saved autostart settings
 * and starts the KNX service if required.
 * 
 */

public class KNXServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent arg1) {

    // read application settings
    SettingsHandler setfile = new SettingsHandler(context);
    // The settings file is read before the autostart preference is checked.
    setfile.readSettingsFromFile();

    // check if autostart is enabled
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    // Autostart defaults to false when the key is absent.
    boolean autostart = prefs.getBoolean(KNXConfig._SERVER_AUTOSTART, KNXConfig.DEF_SERVER_AUTOSTART);
    
    if (!autostart) {
      Log.v(KNXConfig.TAG, "KNXServer autostart is disabled");
    } else {

      // start the KNX service
      Log.v(KNXConfig.TAG, "Autostart KNXServer");
      Intent serviceIntent = new Intent(context, KNXService.class);
      // The service's onCreate starts the threads; starting an already created service does not
      // run onCreate again.
      context.startService(serviceIntent);
    }
  }
}
