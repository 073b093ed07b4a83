/*
 * Stand-in for the tunnel's gateway (a "Sentry"), which runs on a server and is not available:
 * a loopback HTTPS server that requires a client certificate, forwards each request to the URL in
 * its X-ElreRo-App-OriginalURL header and hands the answer back; a redirect to the same origin is
 * handed back as "Location: tunnel:<path?query>". Its server key and the client PKCS#12 are made by
 * keytool in the given folder when missing (test keys only, never committed).
 */
package com.valmelix.sentry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class SentryGateway implements Closeable {
    public static final String PASSWORD = "standin";
    public static final String ORIGINAL_URL_HEADER = "X-ElreRo-App-OriginalURL";

    /** One request as the gateway received it. */
    public static final class Exchange {
        public String method, target, protocol;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public final File dir;
    public final byte[] serverCert;
    public final byte[] clientCert;
    public final byte[] clientP12;
    public final List<Exchange> exchanges = Collections.synchronizedList(new ArrayList<>());
    private final SSLServerSocket server;

    /**
     * Starts on a free loopback port. Protocols, when given, are the only TLS versions offered.
     */
    public static SentryGateway start(File dir, String... protocols) throws Exception {
        return new SentryGateway(dir, 0, protocols);
    }

    private SentryGateway(File dir, int port, String... protocols) throws Exception {
        this.dir = dir;
        KeyStore serverKs = load(keys(dir, "server"));
        KeyStore clientKs = load(keys(dir, "client"));
        clientP12 = Files.readAllBytes(new File(dir, "client.p12").toPath());
        serverCert = serverKs.getCertificate("server").getEncoded();
        Certificate client = clientKs.getCertificate("client");
        clientCert = client.getEncoded();
        Files.write(new File(dir, "server.cer").toPath(), serverCert);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKs, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("pkcs12");
        trusted.load(null, null);
        trusted.setCertificateEntry("client", client);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        if (protocols.length > 0) {
            server.setEnabledProtocols(protocols);
        }
        Thread t = new Thread(this::acceptLoop, "sentry-gateway");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Makes name.p12 (alias name, CN=localhost) with keytool unless it is there. */
    private static File keys(File dir, String name) throws IOException, InterruptedException {
        File p12 = new File(dir, name + ".p12");
        if (!p12.isFile()) {
            dir.mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "pkcs12",
                    "-keystore", p12.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed for " + p12);
            }
        }
        return p12;
    }

    private static KeyStore load(File p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                SSLSocket s = (SSLSocket) server.accept();
                Thread t = new Thread(() -> serve(s), "sentry-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(SSLSocket s) {
        try (SSLSocket sock = s) {
            sock.startHandshake();
            InputStream in = new BufferedInputStream(sock.getInputStream());
            Exchange x = new Exchange();
            x.protocol = sock.getSession().getProtocol();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] rl = line.split(" ");
            x.method = rl[0];
            x.target = rl.length > 1 ? rl[1] : "/";
            while (!(line = readLine(in)).isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) {
                    x.headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
                }
            }
            exchanges.add(x);
            byte[] body = in.readNBytes(Integer.parseInt(x.headers.getOrDefault("Content-Length", "0")));
            forward(x, body, sock.getOutputStream());
        } catch (Exception e) {
            // the client went away or failed the handshake
        }
    }

    private static void forward(Exchange x, byte[] body, OutputStream out) throws IOException {
        String original = x.headers.get(ORIGINAL_URL_HEADER);
        if (original == null) {
            respond(out, 400, "Bad Request", new TreeMap<>(), "no original URL".getBytes(StandardCharsets.UTF_8), x);
            return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(original).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(x.method);
        for (Map.Entry<String, String> h : x.headers.entrySet()) {
            String k = h.getKey();
            if (!k.regionMatches(true, 0, "X-ElreRo-", 0, 9) && !k.equalsIgnoreCase("Host")
                    && !k.equalsIgnoreCase("Connection") && !k.equalsIgnoreCase("Content-Length")) {
                c.setRequestProperty(k, h.getValue());
            }
        }
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        InputStream rs = status >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] answer = rs == null ? new byte[0] : rs.readAllBytes();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !h.getValue().isEmpty()) {
                headers.put(h.getKey(), h.getValue().get(0));
            }
        }
        String location = headers.get("Location");
        if (status / 100 == 3 && location != null) {
            URI from = URI.create(original);
            URI to = from.resolve(location);
            if (to.getScheme().equals(from.getScheme()) && to.getHost().equalsIgnoreCase(from.getHost())
                    && to.getPort() == from.getPort()) {
                location = "tunnel:" + to.getRawPath() + (to.getRawQuery() != null ? "?" + to.getRawQuery() : "");
            } else {
                location = to.toString();
            }
            headers.put("Location", location);
        }
        respond(out, status, c.getResponseMessage(), headers, answer, x);
    }

    private static void respond(OutputStream out, int status, String reason, Map<String, String> headers, byte[] body, Exchange x) throws IOException {
        headers.remove("Transfer-Encoding");
        headers.put("Content-Length", Integer.toString(body.length));
        headers.put("Connection", "close");
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason == null ? "" : reason).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(x.method)) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                b.write(ch);
            }
        }
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    /** For a run: java com.valmelix.sentry.SentryGateway <key folder>; prints the port, serves until killed. */
    public static void main(String[] args) throws Exception {
        SentryGateway g = new SentryGateway(new File(args.length > 0 ? args[0] : "target/sentry"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("sentry gateway on localhost:" + g.getPort() + ", keys in " + g.dir);
        Thread.currentThread().join();
    }
}
