/*
 * Stand-in for the VPI portal, a server that can't be had here: a small working relay between
 * web clients and the VPI agent (net.dravonia.vpiagent) that polls it. A client's request to
 * /<tunnel id>/<path> is queued for that tunnel; the agent fetches it with
 * GET /vpiagent.dll?tid=T&action=open, forwards it to its target and posts the answer back with
 * POST /vpiagent.dll?tid=T&action=send&ticket=K, which the relay hands to the waiting client.
 * Header lines pass unchanged (a plain ServerSocket keeps the case of their names).
 *
 * Run beside the app: java -cp target/test-classes vpiportal.VpiPortalRelay [port]
 */
package vpiportal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VpiPortalRelay implements Closeable {
    static final long OPEN_WAIT_MS = 2000;
    static final long ANSWER_WAIT_MS = 30000;

    /** A client's request waiting in a tunnel for the agent's answer. */
    static final class Pending {
        final String ticket;
        final byte[] request;
        final CompletableFuture<byte[]> answer = new CompletableFuture<>();

        Pending(String ticket, byte[] request) {
            this.ticket = ticket;
            this.request = request;
        }
    }

    private final ServerSocket server;
    private final Map<String, BlockingQueue<Pending>> tunnels = new ConcurrentHashMap<>();
    private final Map<String, Pending> byTicket = new ConcurrentHashMap<>();
    private final AtomicInteger tickets = new AtomicInteger();
    private final AtomicBoolean shutdownRequested = new AtomicBoolean();
    /** How many opens the agents have made. */
    public final AtomicInteger opens = new AtomicInteger();

    public VpiPortalRelay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "vpi-portal-relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next open of an agent is answered with VPI/1.0 9 Shutdown. */
    public void requestShutdown() {
        shutdownRequested.set(true);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> handle(socket), "vpi-portal-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout((int) ANSWER_WAIT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String header = readHeader(in);
            if (header == null) return;
            byte[] body = in.readNBytes(contentLength(header));
            String[] requestLine = header.substring(0, header.indexOf("\r\n")).split(" ");
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            OutputStream out = s.getOutputStream();
            if (target.startsWith("/vpiagent.dll?")) {
                handleAgent(requestLine[0], target, body, out);
            } else {
                handleClient(requestLine[0], target, header, body, out);
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the connection ends
        }
    }

    private void handleAgent(String method, String target, byte[] body, OutputStream out)
            throws IOException, InterruptedException {
        String tid = param(target, "tid");
        String action = param(target, "action");
        if ("open".equals(action)) {
            opens.incrementAndGet();
            String vpi;
            byte[] request = new byte[0];
            Pending next;
            if (shutdownRequested.compareAndSet(true, false)) {
                vpi = "VPI/1.0 9 Shutdown\r\n\r\n";
            } else if ((next = tunnel(tid).poll(OPEN_WAIT_MS, TimeUnit.MILLISECONDS)) != null) {
                vpi = "VPI/1.0 200 OK\r\nticket=" + next.ticket + "\r\n\r\n";
                request = next.request;
            } else {
                vpi = "VPI/1.0 0 None\r\n\r\n";
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(vpi.getBytes(StandardCharsets.ISO_8859_1));
            answer.write(request);
            respond(out, "200 OK", answer.toByteArray());
        } else if ("send".equals(action) && "POST".equals(method)) {
            Pending pending = byTicket.remove(String.valueOf(param(target, "ticket")));
            if (pending != null) pending.answer.complete(body);
            respond(out, "200 OK", (pending != null ? "Done\r\n" : "Unknown ticket\r\n").getBytes(StandardCharsets.ISO_8859_1));
        } else {
            respond(out, "400 Bad Request", "VPI/1.0 400 Bad request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Queues /T/path for tunnel T and passes the agent's answer back as it came. */
    private void handleClient(String method, String target, String header, byte[] body, OutputStream out)
            throws IOException, InterruptedException {
        int slash = target.indexOf('/', 1);
        if (slash < 0) {
            respond(out, "404 Not Found", new byte[0]);
            return;
        }
        String tid = target.substring(1, slash);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        String headerLines = header.substring(header.indexOf("\r\n") + 2);
        request.write((method + " " + target.substring(slash) + " HTTP/1.1\r\n" + headerLines)
                .getBytes(StandardCharsets.ISO_8859_1));
        request.write(body);
        Pending pending = new Pending(tid + "-" + tickets.incrementAndGet(), request.toByteArray());
        byTicket.put(pending.ticket, pending);
        tunnel(tid).add(pending);
        try {
            out.write(pending.answer.get(ANSWER_WAIT_MS, TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            tunnel(tid).remove(pending);
            byTicket.remove(pending.ticket);
            respond(out, "504 Gateway Timeout", new byte[0]);
        }
    }

    private BlockingQueue<Pending> tunnel(String tid) {
        return tunnels.computeIfAbsent(String.valueOf(tid), k -> new LinkedBlockingQueue<>());
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** The header up to and with its empty line, or null at the end of the stream. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int c;
        int last = 0;
        while ((c = in.read()) >= 0) {
            header.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) return header.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static int contentLength(String header) {
        for (String line : header.split("\r\n")) {
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                return Integer.parseInt(line.substring(15).trim());
            }
        }
        return 0;
    }

    private static String param(String target, String name) {
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        VpiPortalRelay relay = new VpiPortalRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("VPI portal relay on 127.0.0.1:" + relay.getPort()
                + ": agents poll /vpiagent.dll, clients ask /<tunnel id>/<path>");
        Thread.currentThread().join();
    }
}
