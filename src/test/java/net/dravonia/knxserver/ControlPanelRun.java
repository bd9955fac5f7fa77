package net.dravonia.knxserver;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import net.dravonia.util.UniqueID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the control panel in its host, Robolectric, for a person to try (see README): it opens
 * MainActivity, presses Start and keeps the server serving for run.seconds. With run.vpi
 * (host:port of the VPI portal relay in stubs/) it also enables the VPI remote access.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        String vpi = System.getProperty("run.vpi");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(KNXConfig._HTTP_PORT, System.getProperty("run.port", "8080"))
                .putBoolean(KNXConfig._VPI_ENABLED, vpi != null)
                .putString(KNXConfig._VPI_PORTAL, vpi != null ? vpi : KNXConfig.DEF_VPI_PORTAL).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.tv_status2);
        Button startStop = (Button) activity.findViewById(R.id.Button_StartStop);
        host.waitFor(() -> false, 1000);
        System.out.println("[panel] " + status.getText() + " | button: " + startStop.getText());
        startStop.performClick();
        host.waitFor(() -> status.getText().toString().equals(activity.getString(R.string.sta_service_running)), 10000);
        System.out.println("[panel] " + status.getText() + " | button: " + startStop.getText()
                + " | " + activity.getBaseURL());
        if (vpi != null) {
            String uid = new UniqueID(host.app).getUniqueID();
            System.out.println("[panel] VPI tunnel: http://" + vpi + "/KNXA" + uid.substring(6, 22) + "/");
        }
        host.waitFor(() -> false, 1000L * Integer.parseInt(System.getProperty("run.seconds", "60")));
        startStop.performClick();
        host.waitFor(() -> host.service == null, 5000);
        host.waitFor(() -> false, 1000);
        System.out.println("[panel] " + status.getText() + " | button: " + startStop.getText());
    }
}
