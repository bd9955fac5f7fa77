/*
 * Tests VPI remote access. Client requests go through the portal relay to the agent, which
 * challenges them, checks the X-VpiAgentAuth answer, and forwards authorized requests to the
 * running KNX server. Other tests cover the trigger that enables the agent, the portal shutdown
 * that disables it (both written to settings.txt), and the session rules of authentication,
 * checked directly on VpiAgentKnx. The agent's polling is also run against Portal, a scripted
 * portal with answers for each tunnel. Each test gets a new relay on a free port, and startService
 * points vpi_portal at it before creating KNXService.
 */
package net.dravonia.vpiagent.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import net.dravonia.knxserver.Host;
import net.dravonia.knxserver.KNX;
import net.dravonia.knxserver.KNXConfig;
import net.dravonia.knxserver.KNXService;
import net.dravonia.vpiagent.VpiHttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vpiportal.VpiPortalRelay;

/** VPI remote access through the portal relay in stubs/, the agent and the KNX server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpiAgentTest {
    @Rule
    public final Host host = new Host();
    VpiPortalRelay relay;
    String tunnel;

    @Before
    public void setUp() throws Exception {
        relay = new VpiPortalRelay(0);
        // The tunnel id comes from VpiThread for the test app, and client requests go to the relay
        // at "/" plus that id plus the path.
        tunnel = new VpiThread(host.app).getTunnelId();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    void startService(boolean vpiEnabled) {
        // commit stores the settings before the service is created. startService returns only once
        // the web server reports itself initialized, and fails the test after five seconds.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(KNXConfig._VPI_ENABLED, vpiEnabled)
                .putString(KNXConfig._VPI_PORTAL, "127.0.0.1:" + relay.getPort()).commit();
        host.service = Robolectric.buildService(KNXService.class).create();
        assertTrue(host.waitFor(() -> KNX.isWebServerInitialized() == 1, 5000));
    }

    /** A client's request through the relay: status code, X-VpiAgentAuth and body. */
    String[] client(String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + relay.getPort() + "/" + tunnel + path).openConnection();
        c.setRequestMethod(method);
        // The long read time-out covers the trip through the relay, the agent's polling and the
        // server.
        c.setReadTimeout(20000);
        if (auth != null) c.setRequestProperty(VpiHttpRequest.HTTP_VPI_EXTRA_TOKEN, auth);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // An error response can have no error stream, so a missing body reads as "".
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The auth header is null when the agent sent none.
        return new String[] {String.valueOf(code), c.getHeaderField(VpiHttpRequest.HTTP_VPI_EXTRA_TOKEN), text};
    }

    /**
     * Pulls the quoted challenge value out of an auth header: for challenge="abc", resp="x" it
     * gives abc. If no challenge is present, replaceAll finds no match and returns the header
     * unchanged.
     */
    static String challenge(String authHeader) {
        return authHeader.replaceAll("(?s).*challenge=\"([^\"]*)\".*", "$1");
    }

    /** Answers the agent's challenge as the device's check (the stand-in's) accepts it. */
    String authorize() throws Exception {
        // The first, unauthorized request only serves to get a challenge id, and the header built
        // from it repeats that id as resp.
        String[] first = client("GET", "/index.htm", null, null);
        String id = challenge(first[1]);
        return "challenge=\"" + id + "\", resp=\"" + id + "\"";
    }

    @Test
    public void clientGetIsChallengedThenForwarded() throws Exception {
        startService(true);
        // With no header, the request gets 401 and a non-empty challenge. A wrong resp gets 401
        // again with the same challenge id. The right resp lets the request through to the info
        // page.
        String[] first = client("GET", "/cgi-bin/knxupsi.htm", null, null);
        assertEquals("401", first[0]);
        String id = challenge(first[1]);
        assertFalse(id.isEmpty());

        String[] wrong = client("GET", "/cgi-bin/knxupsi.htm", "challenge=\"" + id + "\", resp=\"wrong\"", null);
        assertEquals("401", wrong[0]);
        assertEquals(id, challenge(wrong[1]));

        String[] page = client("GET", "/cgi-bin/knxupsi.htm", "challenge=\"" + id + "\", resp=\"" + id + "\"", null);
        assertEquals("200", page[0]);
        assertTrue(page[2], page[2].contains("uid: 4B4E58"));
    }

    @Test
    public void clientPostReachesTheKnxServer() throws Exception {
        startService(true);
        // The authorized POST body must reach the server's write handler, which answers "OK\n" and
        // stores the KNX value.
        String[] answer = client("POST", "/cgi-bin/writeVal.cgi", authorize(), "Hall.Light=on");
        assertEquals("200", answer[0]);
        assertEquals("OK\n", answer[2]);
        assertEquals("on", KNX.getKnxValue("Hall.Light"));
    }

    @Test
    public void triggerEnablesAgentAndShutdownDisablesIt() throws Exception {
        startService(false);
        // With VPI disabled, two seconds must pass without any open at the relay.
        Thread.sleep(2000);
        assertEquals(0, relay.opens.get());

        File settings = new File(host.app.getFilesDir(), KNXConfig.DEFAULTSETTINGSFILE);
        // Setting the trigger to 1 must make the agent open the tunnel and write vpi_enabled =
        // true to settings.txt.
        VpiKnxCk.setVpiTriggerValue(1);
        assertTrue(host.waitFor(() -> relay.opens.get() > 0, 5000));
        assertTrue(Files.readString(settings.toPath()).contains("vpi_enabled = true"));

        // A shutdown from the relay must turn VPI off and write vpi_enabled = false. After that,
        // the open count must stay the same for 2.5 s, which shows that polling has stopped.
        relay.requestShutdown();
        assertTrue(host.waitFor(() -> {
            try {
                return Files.readString(settings.toPath()).contains("vpi_enabled = false");
            } catch (Exception e) {
                return false;
            }
        }, 8000));
        int opens = relay.opens.get();
        Thread.sleep(2500);
        assertEquals(opens, relay.opens.get());
    }

    @Test
    public void sessionNeedsItsOwnResponseAndExpires() throws Exception {
        KNX.getSzVersion(); // the native check lives in the server's library
        // All requests share one session context, so the session started by the first challenge is
        // the one the later requests answer to.
        VpiAgentKnx agent = new VpiAgentKnx();
        VpiSessionContextKnx context = new VpiSessionContextKnx();
        VpiHttpRequest first = request(context, null);
        assertFalse(agent.handleVpiAgentAuthentication(first));
        String id = challenge(first.respHeader);

        VpiHttpRequest second = request(context, "challenge=\"" + id + "\", resp=\"" + id + "\"");
        assertTrue(agent.handleVpiAgentAuthentication(second));
        // A wrong resp fails even inside a valid session, and it gets a fresh challenge instead of
        // the old id.
        VpiHttpRequest other = request(context, "challenge=\"" + id + "\", resp=\"wrong\"");
        assertFalse(agent.handleVpiAgentAuthentication(other));
        assertNotEquals(id, challenge(other.respHeader));
        // With an inactive interval of zero, the session has expired after the 1.1 s sleep. The
        // former challenge id is then rejected, and a new one is handed out.
        second.getSession().setMaxInactiveInterval(0);
        Thread.sleep(1100);

        VpiHttpRequest third = request(context, "challenge=\"" + id + "\", resp=\"" + id + "\"");
        assertFalse(agent.handleVpiAgentAuthentication(third));
        assertNotEquals(id, challenge(third.respHeader));
    }

    static VpiHttpRequest request(VpiSessionContextKnx context, String auth) {
        VpiHttpRequest req = new VpiHttpRequest(context);
        // The header text is a GET of /index.htm, plus the auth line when auth is given, ending
        // with the blank line that closes an HTTP header.
        req.reqHeader = "GET /index.htm HTTP/1.1\r\n"
                + (auth != null ? VpiHttpRequest.HTTP_VPI_EXTRA_TOKEN + ": " + auth + "\r\n" : "") + "\r\n";
        return req;
    }

    /**
     * A portal for one test: each tunnel's opens get its queued answers, then none; sends are
     * answered "Done" and kept, but tunnel "mute"'s are never answered.
     */
    static class Portal extends Thread implements AutoCloseable {
        /**
         * The portal listens on a free port. held keeps every accepted socket, so that close can
         * end the ones left unanswered.
         */
        final ServerSocket server = new ServerSocket(0);
        /**
         * Each tunnel id has a queue of answers for its opens, and each open takes the next
         * answer. Once the queue is empty, opens get no reply.
         */
        final Map<String, Queue<String>> opens = new ConcurrentHashMap<>();
        final BlockingQueue<String> sends = new LinkedBlockingQueue<>();
        final List<Socket> held = new CopyOnWriteArrayList<>();

        Portal() throws IOException {
            setDaemon(true);
            start();
        }

        VpiAgentKnx agent(String tid, String... answers) {
            VpiAgentKnx agent = new VpiAgentKnx();
            agent.t_vpiHost = "127.0.0.1";
            agent.t_vpiPort = server.getLocalPort();
            agent.t_name = tid;
            opens.put(tid, new ConcurrentLinkedQueue<>(List.of(answers)));
            return agent;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket s = server.accept();
                    held.add(s);
                    InputStream in = s.getInputStream();
                    StringBuilder header = new StringBuilder();
                    int c;
                    while (header.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) header.append((char) c);
                    String request = header.toString();
                    // The tid is taken from "tid=" up to the next "&". For example,
                    // "?tid=post&x=1" gives "post".
                    String tid = request.replaceAll("(?s).*tid=([^&]*)&.*", "$1");
                    String answer;
                    if (request.contains("action=send")) {
                        // The length is parsed before the mute check. A mute send is left open
                        // without reply, so the agent has to give up on its own.
                        int length = Integer.parseInt(request.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                        if (tid.equals("mute")) continue;
                        sends.add(new String(in.readNBytes(length), StandardCharsets.ISO_8859_1));
                        answer = "Done\r\n";
                    } else if ((answer = opens.get(tid).poll()) == null) {
                        continue;
                    }
                    // The reply is an HTTP/1.0 status line with no headers, followed by the
                    // answer, and the socket is then closed.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + answer).getBytes(StandardCharsets.ISO_8859_1));
                    s.close();
                }
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            // Closing the held sockets ends any exchange still waiting on a reply that never came.
            for (Socket s : held) s.close();
        }
    }

    static Thread poll(VpiAgentKnx agent) {
        // Runs one handleVpiRequest on a daemon thread, so a test can check later that it ended,
        // without blocking while it runs.
        Thread thread = new Thread(agent::handleVpiRequest);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void postWithoutBodyIsForwardedAndSilentPortalTimesOut() throws Exception {
        startService(false);
        try (Portal portal = new Portal()) {
            // The first VPI answer carries ticket 1 and a GET with no auth header. The agent's
            // reply, caught in sends, therefore holds a challenge.
            String get = "VPI/1.0 200 OK\r\nticket=1\r\n\r\nGET /index.htm HTTP/1.1\r\n\r\n";
            // The "silent" tunnel's open never gets a reply, and the "mute" tunnel's send is never
            // answered. Both threads must still end within their joins of 40 s and 10 s.
            Thread silentOpen = poll(portal.agent("silent"));
            Thread silentSend = poll(portal.agent("mute", get));

            VpiAgentKnx agent = portal.agent("post", get);
            // The "post" tunnel forwards to the KNX server on Host's port.
            agent.setTargetHostname("127.0.0.1:" + host.port);
            agent.handleVpiRequest();
            String id = challenge(portal.sends.poll(5, TimeUnit.SECONDS));
            // The second request is a POST with no body. Its value is in the query string, and it
            // carries the echoed challenge. The reply must be 200, and the server must have stored
            // the value.
            portal.opens.get("post").add("VPI/1.0 200 OK\r\nticket=2\r\n\r\nPOST /cgi-bin/writeVal.cgi?Hall.Door=open HTTP/1.1\r\n"
                    + VpiHttpRequest.HTTP_VPI_EXTRA_TOKEN + ": challenge=\"" + id + "\", resp=\"" + id + "\"\r\n\r\n");
            agent.handleVpiRequest();
            String reply = portal.sends.poll(5, TimeUnit.SECONDS);
            assertTrue(reply, reply != null && reply.startsWith("HTTP/1.1 200"));
            assertEquals("open", KNX.getKnxValue("Hall.Door"));

            silentOpen.join(40000);
            silentSend.join(10000);
            assertFalse(silentOpen.isAlive());
            assertFalse(silentSend.isAlive());
        }
    }

    @Test
    public void unreachablePortalIsRetriedLater() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // agent's connection attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        VpiAgentKnx agent = new VpiAgentKnx();
        agent.t_vpiHost = "127.0.0.1";
        agent.t_vpiPort = closed;
        // A failed connection must still move tsLastCheck forward. The 5 ms sleep makes sure the
        // new timestamp can differ from the old one.
        long before = agent.tsLastCheck;
        Thread.sleep(5);
        agent.handleVpiRequest();
        assertTrue(agent.tsLastCheck > before);
    }
}
