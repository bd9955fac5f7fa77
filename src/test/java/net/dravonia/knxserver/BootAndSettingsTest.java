/*
 * Tests four things under Robolectric, with Host as the rule. A boot broadcast starts the server
 * and the micro browser as settings.txt tells it to. Changes on the settings screen reach
 * settings.txt once MainActivity gets the focus back. settings.txt is read back into preferences
 * in their stored types. The Info menu shows the version. Each boot test runs MainActivity once,
 * overwrites settings.txt, sends the broadcast, and then plays the host until the expected service
 * or activity shows up.
 */
package net.dravonia.knxserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Boot autostart, the settings screen with settings.txt, and the Info menu. */
@RunWith(RobolectricTestRunner.class)
public class BootAndSettingsTest {
    /**
     * These are the preference keys the settings screen must offer; the settings test looks each
     * one up on the screen.
     */
    static final String[] KEYS = {"mbautostart", "serverautostart", "http_port", "knx_device_name",
            "vpi_enabled", "vpi_portal", "knx_language_id", "knx_use_custom_hmi", "whitetheme_settings",
            "10_inch_visu_settings"};

    @Rule
    public final Host host = new Host();
    File settings;

    @Before
    public void setUp() {
        // Host's before step has already put a free port into http_port, so written files can be
        // checked against host.port.
        settings = new File(host.app.getFilesDir(), KNXConfig.DEFAULTSETTINGSFILE);
    }

    /** The app has run once, then the user puts these lines into settings.txt and boots. */
    void boot(String lines) throws Exception {
        // Setting up MainActivity first plays the app's earlier run, before the test replaces
        // settings.txt with its own lines.
        Robolectric.buildActivity(MainActivity.class).setup();
        Files.writeString(settings.toPath(), lines);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
    }

    Intent microBrowser() {
        // peekNextStartedActivity leaves the intent queued, so waitFor can poll microBrowser over
        // and over and a test can then read it again for its extras. The method returns null
        // unless the next started activity belongs to the micro browser's package.
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        return started != null && started.getComponent() != null
                && MBopen.MB_APP_PACKAGE_NAME.equals(started.getComponent().getPackageName()) ? started : null;
    }

    @Test
    public void bootStartsServerWhenAutostartIsSet() throws Exception {
        boot("serverautostart = true\n");
        assertTrue(host.waitFor(() -> host.service != null && KNX.isWebServerInitialized() == 1, 5000));
    }

    @Test
    public void bootStartsNothingWhenAutostartIsOff() throws Exception {
        boot("serverautostart = false\nmbautostart = true\n");
        // With a condition that never holds, waitFor just plays the host for 1.5 s, which gives a
        // wrongly started service time to appear.
        host.waitFor(() -> false, 1500);
        assertNull(host.service);
        assertNull(microBrowser());
    }

    @Test
    public void bootOpensMicroBrowserOnceServerAnswers() throws Exception {
        boot("serverautostart = true\nmbautostart = true\n");
        assertTrue(host.waitFor(() -> microBrowser() != null, 15000));
        // The micro browser must be pointed at the server root on the loopback address, using the
        // port Host chose.
        assertEquals("http://127.0.0.1:" + host.port + "/", microBrowser().getStringExtra("startURL"));
    }

    @Test
    public void bootOpensNoMicroBrowserWithoutIt() throws Exception {
        boot("serverautostart = true\nmbautostart = false\n");
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
        // Once the server is up, three more seconds of host play give a wrong micro browser start
        // the chance to show.
        host.waitFor(() -> false, 3000);
        assertNull(microBrowser());
    }

    @Test
    public void settingsScreenChangesReachSettingsFile() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Selecting the settings item must start SettingsActivity, and the screen is then built
        // from that same intent.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        for (String key : KEYS) {
            assertNotNull(key, screen.get().findPreference(key));
        }
        ((CheckBoxPreference) screen.get().findPreference("whitetheme_settings")).setChecked(true);
        // The screen's lifecycle is ended before MainActivity's focus changes, just as it is when
        // the user leaves the screen.
        screen.pause().stop().destroy();

        // The focus drop and return makes MainActivity write settings.txt. The file must then hold
        // the checked box and the port that Host set.
        main.windowFocusChanged(false);
        main.windowFocusChanged(true);
        String text = Files.readString(settings.toPath());
        assertTrue(text, text.contains("whitetheme_settings = true"));
        assertTrue(text, text.contains("http_port = " + host.port));
    }

    @Test
    public void settingsFileIsReadBackInStoredTypes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each line is "key = value", and the value keeps any later "=" signs, so "Hall=1="
        // survives. "TRUE" is not read as true. An empty value leaves the default. Unknown keys
        // and lines without a separator are dropped.
        Files.writeString(settings.toPath(), "http_port = 9090\nmbautostart = true\nvpi_enabled = TRUE\n"
                + "knx_device_name = Hall=1=\nvpi_portal = \nno_such_setting = 5\nnot a setting line\n");
        // This second setup is the one that reads settings.txt back into the default preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("9090", prefs.getString("http_port", null));
        assertTrue(prefs.getBoolean("mbautostart", false));
        assertFalse(prefs.getBoolean("vpi_enabled", true));
        assertEquals("Hall=1=", prefs.getString("knx_device_name", null));
        assertEquals(KNXConfig.DEF_VPI_PORTAL, prefs.getString("vpi_portal", null));
        assertFalse(prefs.contains("no_such_setting"));
    }

    @Test
    public void infoMenuShowsVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Version: 5.1 "));
    }
}
