/*
 * Tests the KNX web server end to end in Robolectric. The server is started from the control
 * panel's buttons, through KNXService's messenger, and after its port was taken; the tests also
 * check the settings and ids the server receives. Host plays Android's side, so after each action
 * a test calls host.step or host.waitFor to let started services, binds and main-looper messages
 * take effect. The server is reached over real HTTP on the loopback address at Host's port, and
 * KNX's static calls read its state directly.
 */
package net.dravonia.knxserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The KNX web server jobs, through the app's own code and the native stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class KnxServerTest {
    @Rule
    public final Host host = new Host();
    /**
     * This is the activity from the latest build; text and click read and press its views.
     */
    MainActivity activity;

    /** GETs a path of the KNX server; returns the status code and the body, or -1 if closed. */
    String get(String path) {
        try {
            // The short connect and read time-outs keep a stopped server from stalling a test. Any
            // failure, including a refused connection, gives "-1", which tests compare directly.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.port + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            // For codes of 400 and up, HttpURLConnection throws on getInputStream, so their body
            // is read from the error stream.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "-1";
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        ((Button) activity.findViewById(id)).performClick();
    }

    ActivityController<MainActivity> startPanel() {
        // Builds and shows MainActivity, presses Start, and plays the host for up to ten seconds
        // until the status line reads running. The controller is returned so that a test can end
        // the activity's lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.Button_StartStop);
        String running = activity.getString(R.string.sta_service_running);
        assertTrue(host.waitFor(() -> running.equals(text(R.id.tv_status2)), 10000));
        return controller;
    }

    @Test
    public void startButtonRunsServerAndStopEndsIt() {
        startPanel();
        // A running server answers "/" with 200. After Stop, the status must read stopped, the
        // port must refuse connections, KNX must report no web server, and the button must offer
        // start again.
        assertTrue(get("/").startsWith("200 "));
        assertEquals(activity.getString(R.string.stop_server), text(R.id.Button_StartStop));

        click(R.id.Button_StartStop);
        String stopped = activity.getString(R.string.sta_service_stopped);
        assertTrue(host.waitFor(() -> stopped.equals(text(R.id.tv_status2)), 5000));
        assertEquals("-1", get("/"));
        assertEquals(0, KNX.isWebServerInitialized());
        assertEquals(activity.getString(R.string.start_server), text(R.id.Button_StartStop));
    }

    @Test
    public void serviceAnswersHelloAndRestartsOnTheSamePort() throws Exception {
        // Creating the service alone starts the server thread, without the panel or a start
        // command.
        host.service = Robolectric.buildService(KNXService.class).create();
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
        JNIThread first = host.service.get().jniThread;

        HandlerThread thread = new HandlerThread("client");
        thread.start();
        LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
        // Replies arrive on their own HandlerThread, not on the main looper that host.step idles,
        // so poll can block on the queue while they come in.
        Messenger client = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Wrapping onBind's binder in a Messenger is how a bound client talks to the service.
        Messenger service = new Messenger(host.service.get().onBind(new Intent()));
        Message hello = Message.obtain(null, KNXService.MSG_SAY_HELLO);
        hello.replyTo = client;
        service.send(hello);
        host.step();
        assertEquals(Integer.valueOf(KNXService.MSG_SAY_HELLO), replies.poll(2, TimeUnit.SECONDS));

        // The restart message must put a new thread into jniThread and end the old one within two
        // seconds. The server must then answer again on the same http port.
        service.send(Message.obtain(null, KNXService.MSG_RESTART_THREAD));
        host.step();
        JNIThread second = host.service.get().jniThread;
        assertNotEquals(first, second);
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(host.waitFor(() -> get("/").startsWith("200 "), 5000));
        assertEquals(host.port, KNX.getHttpPort());
        thread.quit();
    }

    @Test
    public void restartReplacesAServerThreadThatEnded() throws Exception {
        // Holding the port on the loopback address makes the first server thread fail and end.
        // After the socket is released, the restart must start a server that answers.
        try (ServerSocket taken = new ServerSocket(host.port, 1, InetAddress.getLoopbackAddress())) {
            host.service = Robolectric.buildService(KNXService.class).create();
            JNIThread ended = host.service.get().jniThread;
            ended.join(5000);
            assertFalse(ended.isAlive());
        }
        new Messenger(host.service.get().onBind(new Intent())).send(Message.obtain(null, KNXService.MSG_RESTART_THREAD));
        host.step();
        assertTrue(host.waitFor(() -> get("/").startsWith("200 "), 5000));
    }

    @Test
    public void handOverShowsOnTheInfoPage() throws Exception {
        // The device name is put into preferences before the service is created, and the info page
        // must then show it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(KNXConfig._DEVICE_NAME, "Hall").commit();
        host.service = Robolectric.buildService(KNXService.class).create();
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
        String page = get("/cgi-bin/knxupsi.htm?KNX.Spec.UpdateServerItems=1");
        assertTrue(page, page.contains("device name: Hall\n"));
        assertTrue(page, page.contains("languageID: 0\n")); // 9999 keeps the locale's (en)
        assertTrue(page, page.matches("(?s).*uid: 4B4E58[0-9A-F]{16}00\n.*"));
        File idFile = new File(host.app.getFilesDir(), KNXConfig.DEVICEID_FILENAME);
        // The id file holds the device id in hex, while the page shows it in decimal. A second
        // service start must reuse that same id from the file.
        int id = Integer.parseInt(Files.readAllLines(idFile.toPath()).get(0), 16);
        assertTrue(page, page.contains("device id: " + id + "\n"));

        host.stopService();
        host.service = Robolectric.buildService(KNXService.class).create();
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
        assertTrue(get("/cgi-bin/knxupsi.htm").contains("device id: " + id + "\n"));
    }

    @Test
    public void chosenLanguageAndCustomHmiReachTheServer() throws Exception {
        // Language 2 and the custom HMI flag must reach the server. With custom HMI on, index.htm
        // in the Downloads knx folder answers "/", and a missing file gives 404.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(KNXConfig._LANG_ID, "2")
                .putBoolean(KNXConfig._USE_CUSTOM_HMI, true).commit();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "knx");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "index.htm"))) {
            w.write("custom start page");
        }
        host.service = Robolectric.buildService(KNXService.class).create();
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
        String page = get("/cgi-bin/knxupsi.htm");
        assertTrue(page, page.contains("languageID: 2\n"));
        assertTrue(page, page.contains("useCustomHMI: 1\n"));
        assertEquals("200 custom start page", get("/"));
        assertTrue(get("/missing.htm").startsWith("404"));
    }

    @Test
    public void learnKeyTogglesWhileRunning() {
        startPanel();
        // Each press toggles KNX.Spec.Prg between "1" and "0", and the button's text must follow
        // within five seconds of host play.
        click(R.id.Button_LearnKey);
        String enabled = activity.getString(R.string.learn_key_enabled);
        assertTrue(host.waitFor(() -> enabled.equals(text(R.id.Button_LearnKey)), 5000));
        assertEquals("1", KNX.getKnxValue("KNX.Spec.Prg"));

        click(R.id.Button_LearnKey);
        String off = activity.getString(R.string.learn_key);
        assertTrue(host.waitFor(() -> off.equals(text(R.id.Button_LearnKey)), 5000));
        assertEquals("0", KNX.getKnxValue("KNX.Spec.Prg"));
    }

    @Test
    public void exitSwitchesLearnKeyOffAndReleasesThePanel() throws Exception {
        ActivityController<MainActivity> panel = startPanel();
        click(R.id.Button_LearnKey);
        String enabled = activity.getString(R.string.learn_key_enabled);
        assertTrue(host.waitFor(() -> enabled.equals(text(R.id.Button_LearnKey)), 5000));
        // Ending the panel's lifecycle while learn key is on must switch learn key off, end the
        // status update thread and unbind from the service. The started server must still answer.
        panel.pause().stop().destroy();
        assertTrue(host.waitFor(() -> "0".equals(KNX.getKnxValue("KNX.Spec.Prg")), 5000));
        activity.statusUpdateThread.join(2000);
        assertFalse(activity.statusUpdateThread.isAlive());
        assertFalse(activity.mBound);
        assertFalse(host.shadowApp.getUnboundServiceConnections().isEmpty());
        assertTrue(get("/").startsWith("200 ")); // the started server keeps running
    }

    @Test
    public void panelButtonsRefuseWhileStopped() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After KNX.exit, learn key must only show the not-running toast and leave KNX.Spec.Prg
        // unset. The micro browser button must show the stopped status and start no activity.
        KNX.exit(0);
        click(R.id.Button_LearnKey);
        host.step();
        assertEquals(activity.getString(R.string.service_not_running), ShadowToast.getTextOfLatestToast());
        assertNull(KNX.getKnxValue("KNX.Spec.Prg"));
        click(R.id.Button_MBStart);
        assertEquals(activity.getString(R.string.sta_service_stopped), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void microBrowserAndInfoButtonsOpenTheServer() {
        startPanel();
        // The micro browser is started by explicit package and class, with the server root as
        // startURL. The Info button opens the info page with an ACTION_VIEW intent.
        click(R.id.Button_MBStart);
        Intent mb = shadowOf(host.app).getNextStartedActivity();
        assertEquals("net.dravonia.ubtci", mb.getComponent().getPackageName());
        assertEquals("net.dravonia.app.MicroBrowser", mb.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + host.port + "/", mb.getStringExtra("startURL"));

        click(R.id.Button_Info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertEquals("http://127.0.0.1:" + host.port + "/cgi-bin/knxupsi.htm?KNX.Spec.UpdateServerItems=1",
                info.getDataString());
    }
}
