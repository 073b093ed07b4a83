package com.valmelix.locksmith.tunnel;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.sentry.SentryGateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The loopback origin server, the test gateway and the LockSmith rows the tunnel tests share. */
public final class TunnelFixture {
    public static final String LOOPBACK_IP = InetAddress.getLoopbackAddress().getHostAddress();
    private static File keys;
    private static SentryGateway gateway;
    private static HttpServer origin;

    private TunnelFixture() {
    }

    public static synchronized File keys() throws IOException {
        if (keys == null) {
            keys = Files.createTempDirectory("sentry-keys").toFile();
            keys.deleteOnExit();
            for (String name : new String[] {"server.p12", "client.p12", "server.cer"}) {
                new File(keys, name).deleteOnExit();
            }
        }
        return keys;
    }

    /** The gateway (TLS 1.2 and 1.3) shared by the tests. */
    public static synchronized SentryGateway gateway() throws Exception {
        if (gateway == null) {
            gateway = SentryGateway.start(keys());
        }
        return gateway;
    }

    /**
     * Origin: /redir answers 302 to /page?x=1, /away 302 to /page?y=2 and /far 302 to /redir at the
     * loopback IP, anything else "page <uri>" (with " via <url>" when a tunnel's original-URL
     * header reaches it), with status 404 for /missing.
     */
    public static synchronized int originPort() throws IOException {
        if (origin == null) {
            origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            origin.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/redir") || path.equals("/away") || path.equals("/far")) {
                    ex.getResponseHeaders().add("Location", path.equals("/redir") ? "/page?x=1"
                            : "http://" + LOOPBACK_IP + ":" + origin.getAddress().getPort() + (path.equals("/far") ? "/redir" : "/page?y=2"));
                    ex.sendResponseHeaders(302, -1);
                } else {
                    String via = ex.getRequestHeaders().getFirst(TunnelManager.ORIGINAL_URL_HEADER);
                    byte[] b = ("page " + ex.getRequestURI() + (via != null ? " via " + via : "")).getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, b.length);
                    ex.getResponseBody().write(b);
                }
                ex.close();
            });
            origin.start();
        }
        return origin.getAddress().getPort();
    }

    /**
     * LockSmith's tunnelling rows: rule 0 "web" for localhost at the origin's port, rule 1 a TCP
     * rule for *.db.example on any port, rule 2 "other" for nop.example without a port, all to
     * sentry 7 at the given gateway, pinned to the given certificate.
     */
    public static void policy(SentryGateway g, byte[] sentryCert) throws IOException {
        put("tunnel.clientCert", "@" + new File(g.dir, "client.p12"));
        put("tunnel.clientCertPasssword", SentryGateway.PASSWORD);
        put("tunnel.headerLines.0.headerKey", "X-Auth");
        put("tunnel.headerLines.0.headerValue", "abc");
        rule(0, "web", "localhost", Integer.toString(originPort()));
        rule(1, "<TCP_ANY>", "*.db.example", "0");
        rule(2, "other", "nop.example", null);
        put("tunnel.sentries.0.sentryId", "7");
        put("tunnel.sentries.0.externalHostName", "localhost");
        put("tunnel.sentries.0.externalPort", Integer.toString(g.getPort()));
        put("tunnel.sentries.0.sentryCert", Base64.encodeToString(sentryCert, Base64.NO_WRAP));
        put("tunnel.sentries.0.protocolVersion", "3");
    }

    private static void rule(int i, String service, String pattern, String port) {
        put("tunnel.rules." + i + ".service", service);
        put("tunnel.rules." + i + ".domainRegexPattern", pattern);
        put("tunnel.rules." + i + ".sentryId", "7");
        if (port != null) {
            put("tunnel.rules." + i + ".port", port);
        }
    }

    public static void put(String key, String value) {
        LockSmithSettings.put(key, value);
    }

    public static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static SentryGateway.Exchange last(SentryGateway g) {
        return g.exchanges.get(g.exchanges.size() - 1);
    }
}
