/*
 * Checks the control panel right after it is shown. After 0.7 s of host play with no service
 * started, it must show the stopped status, and its start/stop button must offer the start-server
 * label.
 */
package net.dravonia.knxserver;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void controlPanelComesUpStopped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a condition that never holds, waitFor just plays the host for 0.7 s, so any status
        // update has time to reach the views.
        host.waitFor(() -> false, 700);
        TextView status = (TextView) activity.findViewById(R.id.tv_status2);
        Button startStop = (Button) activity.findViewById(R.id.Button_StartStop);
        assertEquals(activity.getString(R.string.sta_service_stopped), status.getText().toString());
        assertEquals(activity.getString(R.string.start_server), startStop.getText().toString());
    }
}
