/*
 * Stand-in for the game's two servers, which can't be had here: game-server.example (login and
 * registration, accounts kept in memory) and game-host.example (content objects served by hash
 * from a folder, stubs/content for the start). The app's URLs stay as written: start() points the
 * JVM's https.proxyHost/https.proxyPort at this loopback server, which accepts CONNECT for those
 * two hosts only and then answers TLS itself with the self-signed certificate in
 * stubs/game-server.p12, which start() adds to the JVM's own trusted certificates.
 */
package org.brinerix.beta.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Each loopback connection gets its own daemon thread: serve reads a CONNECT line and upgrades the
 * socket to server-side TLS. It then reads one request and hands it to account for
 * game-server.example or content for game-host.example, and every reply closes the connection. The
 * constructor sets a default HTTPS socket factory and proxy properties for the whole JVM; close
 * clears only the proxy properties.
 */
public final class GameServer implements Closeable {
    private static final Set<String> HOSTS = Set.of("game-server.example", "game-host.example");
    private static final Pattern OBJECT = Pattern.compile("/content/[a-z0-9-]{1,64}/objects/([a-f0-9]{64})");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-");
    private static final char[] SECRET = "brinerix".toCharArray();
    private static final long MINUTE = 60_000_000_000L;

    private final File objects;
    private final SSLContext tls;
    private final ServerSocket listener;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, Deque<Long>> failures = new HashMap<>();
    /** One line a request: method, host and path, and the Range header when there is one. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private GameServer(File objects) throws Exception {
        this.objects = objects;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/game-server.p12")) { keys.load(in, SECRET); }
        KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        serverKeys.init(keys, SECRET);
        tls = SSLContext.getInstance("TLS");
        tls.init(serverKeys.getKeyManagers(), null, null);
        // The client side trusts the JVM's own certificates and this one.
        TrustManagerFactory jvm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jvm.init((KeyStore) null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("game-server", keys.getCertificate("game"));
        for (X509Certificate certificate : ((X509TrustManager) jvm.getTrustManagers()[0]).getAcceptedIssuers())
            trusted.setCertificateEntry(certificate.getSubjectX500Principal().getName() + certificate.getSerialNumber(), certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread connection = new Thread(() -> serve(socket), "game-server-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) { return; }
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in on an ephemeral loopback port, serving content objects from objects. */
    public static GameServer start(File objects) throws Exception { return new GameServer(objects); }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        listener.close();
    }

    private void serve(Socket raw) {
        try (Socket socket = raw) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] connect = line(in).split(" ");
            headers(in);
            String host = connect.length == 3 && "CONNECT".equals(connect[0]) && connect[1].endsWith(":443")
                ? connect[1].substring(0, connect[1].length() - 4).toLowerCase(Locale.ROOT) : "";
            if (!HOSTS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true)) {
                secure.setUseClientMode(false);
                InputStream request = new BufferedInputStream(secure.getInputStream());
                String[] first = line(request).split(" ");
                Map<String, String> headers = headers(request);
                // Only a Content-Length body is read; a chunked request body is not decoded,
                // unlike a full HTTP server.
                byte[] body = request.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String range = headers.get("range");
                log.add(first[0] + " " + host + first[1] + (range == null ? "" : " " + range));
                Reply reply;
                try {
                    reply = host.equals("game-server.example") ? account(first[0], first[1], body) : content(first[0], first[1], range);
                } catch (Exception malformed) {
                    reply = new Reply(400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
                }
                reply.write(secure.getOutputStream());
            }
        } catch (IOException | RuntimeException ignored) {
            // The client went away; nothing is left to answer.
        }
    }

    private synchronized Reply account(String method, String path, byte[] body) throws Exception {
        boolean register = "/v1/user/registerByName".equals(path);
        if (!"POST".equals(method) || !register && !"/v1/user/loginByName".equals(path)) return Reply.text(404, "Not Found");
        String form = new String(body, StandardCharsets.UTF_8);
        if (!form.startsWith("data=")) throw new IllegalArgumentException("No data field");
        JSONObject user = new JSONObject(new String(Base64.getDecoder().decode(
            URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        String name = user.getString("username"), password = user.getString("password");
        if (register) {
            if (passwords.containsKey(name)) return Reply.json(new JSONObject().put("result", false).put("code", 409).put("msg", "Name taken"));
            passwords.put(name, password);
            uids.put(name, String.valueOf(10001 + uids.size()));
        } else {
            Deque<Long> failed = failures.computeIfAbsent(name, ignored -> new ArrayDeque<>());
            long now = System.nanoTime();
            while (!failed.isEmpty() && now - failed.peekFirst() > MINUTE) failed.removeFirst();
            if (failed.size() >= 5) return new Reply(429, "application/json",
                new JSONObject().put("result", false).put("code", 429).put("msg", "Too many attempts").toString().getBytes(StandardCharsets.UTF_8));
            if (!password.equals(passwords.get(name))) {
                failed.addLast(now);
                return Reply.json(new JSONObject().put("result", false).put("code", 401).put("msg", "Wrong name or password"));
            }
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) hex.append(String.format("%02x", b));
        return Reply.json(new JSONObject().put("result", true).put("code", 200)
            .put("data", new JSONObject().put("uid", uids.get(name)).put("token", hex.toString())));
    }

    private Reply content(String method, String path, String range) throws IOException {
        Matcher object = OBJECT.matcher(path);
        File file = object.matches() ? new File(objects, object.group(1)) : null;
        if (!"GET".equals(method) || file == null || !file.isFile()) return Reply.text(404, "Not Found");
        byte[] bytes = Files.readAllBytes(file.toPath());
        Matcher from = RANGE.matcher(range == null ? "" : range);
        // Only the open-ended form bytes=N- is honoured; any other Range value, such as
        // bytes=0-99, gets the whole object with 200.
        if (!from.matches()) return new Reply(200, "application/octet-stream", bytes);
        int start = (int) Math.min(Long.parseLong(from.group(1)), bytes.length);
        if (start == bytes.length) return new Reply(416, "text/plain", new byte[0], "Content-Range: bytes */" + bytes.length);
        return new Reply(206, "application/octet-stream", Arrays.copyOfRange(bytes, start, bytes.length),
            "Content-Range: bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("Connection closed");
            if (c != '\r') text.write(c);
        }
        return text.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String header; !(header = line(in)).isEmpty(); ) {
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        return headers;
    }

    private static final class Reply {
        final int status; final String type; final byte[] body; final String extra;
        Reply(int status, String type, byte[] body, String... extra) {
            this.status = status; this.type = type; this.body = body; this.extra = extra.length == 0 ? "" : extra[0] + "\r\n";
        }
        static Reply text(int status, String text) { return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(JSONObject json) { return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8)); }
        void write(OutputStream out) throws IOException {
            // The reason phrase is only OK below 300 and Error otherwise, not the standard phrase
            // for each status, so a 206 also reads OK.
            out.write(("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }
}
