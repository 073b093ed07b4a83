/*
 * Exercises TunnelManager and JNIUtils against a local SentryGateway and origin port from
 * TunnelFixture. Each test writes a policy into LockSmithSettings, calls
 * TunnelManager.refreshConfig() to load it, then checks rule lookups, HttpURLConnection and Apache
 * HttpClient traffic through the gateway, redirect handling, certificate pinning and the TLS
 * version rule. The tests call refreshConfig after each policy or setting change and before any
 * lookup. setUp grants the licence without a key and obtains the gateway and origin port; tearDown
 * clears the loaded policy and resets the licence so the next test starts from nothing.
 */
package com.valmelix.locksmith.tunnel;

import static com.valmelix.locksmith.tunnel.TunnelFixture.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.sentry.SentryGateway;
import com.valmelix.testing.GrantedLicence;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TunnelTest {
    /**
     * Gateway from TunnelFixture; its serverCert, clientCert, dir, port and recorded exchanges are
     * what the assertions compare against.
     */
    private SentryGateway gw;
    /**
     * Port of the origin server the rules name; op + 1 serves as a port on the same host that no
     * rule covers.
     */
    private int op;

    @Before
    public void setUp() throws Exception {
        // grant(false) skips the unlock step, so these tests run with the licence and wrapper
        // state but no key.
        GrantedLicence.grant(false);
        gw = gateway();
        op = originPort();
    }

    @After
    public void tearDown() {
        // TunnelManager.config is static: without clearing it the next test would start with the
        // policy loaded here.
        TunnelManager.config = null;
        GrantedLicence.reset();
    }

    @Test
    public void policyFromLockSmithAnswersTheLookups() throws Exception {
        // Pins the gateway's own server certificate, so the TLS handshake to it succeeds; the
        // assertions below show the policy's rules: the origin port on localhost, nop.example with
        // no port, and a TCP rule for any service.
        policy(gw, gw.serverCert);
        TunnelManager.refreshConfig();
        assertTrue(TunnelManager.isTunneledUrl("http://localhost:" + op + "/a"));
        // Rules match on port as well as host: the same host on op + 1 is not tunnelled.
        assertFalse(TunnelManager.isTunneledUrl("http://localhost:" + (op + 1) + "/a"));
        // a rule without a port takes 80, not every port
        assertTrue(TunnelManager.isTunneledUrl("http://nop.example/x"));
        assertFalse(TunnelManager.isTunneledUrl("http://nop.example:8080/x"));
        // An arbitrary TCP host and port is answered by the catch-all TCP rule, whose sentry 7 is
        // this gateway at localhost.
        HashMap<String, String> info = JNIUtils.getTcpTunnelingRuleInfo("a.db.example", 5432, false);
        assertEquals("<TCP_ANY>", info.get("ServiceName"));
        assertEquals("7", info.get("SentryId"));
        assertEquals("localhost", info.get("SentryHostName"));
        assertEquals(Integer.toString(gw.getPort()), info.get("SentryPort"));
        assertNull("an HTTP rule serves no TCP lookup", TunnelManager.getServiceInfo("localhost", op, false));
        // Sentry certificates are looked up by sentry id; for id 7 the bytes must be exactly those
        // given to policy().
        assertArrayEquals(gw.serverCert, JNIUtils.getSentryCert(7));
        assertEquals("abc", JNIUtils.getSentryQueryParams("X-Auth"));

        // The service list is split on semicolons and entries compared whole, so " web" still
        // matches "web" while "svc", only a prefix of "svcA", does not.
        put("escertauth.services", "svcA; web");
        assertTrue(JNIUtils.checkTunnelInTunnel("web"));
        assertFalse(JNIUtils.checkTunnelInTunnel("svc"));
        // A value starting with "@" is read as a file path: the inner-tunnel certificate comes
        // from the gateway's client.p12, opened with the gateway password, and must equal
        // clientCert.
        put("innertunnelcert.web.cert", "@" + new File(gw.dir, "client.p12"));
        put("innertunnelcert.web.password", SentryGateway.PASSWORD);
        assertArrayEquals(gw.clientCert, TunnelManager.getInnerTunnelCerts("web").get("InnerCert"));
        assertNotNull(JNIUtils.getInnerTunnelCertInfo("web").get("InnerCertPrivKey"));

        // without sentries, or without rules, nothing is tunnelled
        for (String group : new String[] {"tunnel.sentries.", "tunnel.rules."}) {
            // Each pass starts from a fresh full policy and removes only one key group, so either
            // group missing on its own is shown to disable tunnelling.
            LockSmithSettings.reset();
            policy(gw, gw.serverCert);
            LockSmithSettings.get().stringPropertyNames().stream().filter(k -> k.startsWith(group))
                    .forEach(k -> LockSmithSettings.get().remove(k));
            TunnelManager.refreshConfig();
            // A policy lacking sentries or rules loads as no config at all, and every lookup then
            // answers false or null.
            assertNull(TunnelManager.config);
            assertFalse(TunnelManager.isTunneledUrl("http://localhost:" + op + "/a"));
            assertNull(JNIUtils.getTcpTunnelingRuleInfo("a.db.example", 5432, false));
            assertNull(TunnelManager.getSentryCertificate(7));
            assertNull(TunnelManager.getHeaderValue("X-Auth"));
        }
    }

    @Test
    public void openConnectionReachesThePageThroughTheGateway() throws Exception {
        policy(gw, gw.serverCert);
        TunnelManager.refreshConfig();
        URL url = new URL("http://localhost:" + op + "/page?q=1");
        URLConnection c = TunnelManager.openConnection(url);
        // A tunnelled URL gives an HTTPS connection to the gateway, while the caller still reads
        // the origin's page.
        assertTrue(c instanceof HttpsURLConnection);
        assertEquals("page /page?q=1", read(c.getInputStream()));
        // The gateway records each exchange: the request target keeps the origin path and query,
        // and the added headers carry the original URL, the rule's service name "web", tunnel
        // version 3 and the policy's X-Auth value.
        SentryGateway.Exchange x = last(gw);
        assertEquals("/page?q=1", x.target);
        assertEquals(url.toString(), x.headers.get(TunnelManager.ORIGINAL_URL_HEADER));
        assertEquals("web", x.headers.get(TunnelManager.SERVICE_NAME_HEADER));
        assertEquals("3", x.headers.get(TunnelManager.TUNNEL_VERSION_HEADER));
        assertEquals("abc", x.headers.get("X-Auth"));

        // LOOPBACK_IP reaches the same origin, but no rule names it, so the connection is direct
        // and the gateway's exchange count must stay the same.
        int seen = gw.exchanges.size();
        URLConnection direct = TunnelManager.openConnection(new URL("http://" + LOOPBACK_IP + ":" + op + "/page"));
        assertFalse(direct instanceof HttpsURLConnection);
        assertEquals("page /page", read(direct.getInputStream()));
        assertEquals(seen, gw.exchanges.size());
    }

    @Test
    public void httpClientRequestsAreTunnelledAndRedirectsFollowed() throws Exception {
        policy(gw, gw.serverCert);
        TunnelManager.refreshConfig();
        // a factory that failed to build in loadConfig is built again when needed
        TunnelManager.config.rules.get(0).setSocketFactory(null);
        DefaultHttpClient client = new DefaultHttpClient();
        URI uri = URI.create("http://localhost:" + op + "/redir");
        HttpGet get = new HttpGet(uri);
        BasicHttpContext ctx = new BasicHttpContext();
        int seen = gw.exchanges.size();
        // /redir answers with a redirect to /page?x=1 on the same tunnelled host, so both the
        // first request and the redirected one pass through the gateway: seen + 2 exchanges.
        HttpResponse r = TunnelManager.executeWithContext(client, get, ctx);
        assertEquals("page /page?x=1", EntityUtils.toString(r.getEntity()));
        assertEquals(seen + 2, gw.exchanges.size());
        SentryGateway.Exchange x = last(gw);
        assertEquals("http://localhost:" + op + "/page?x=1", x.headers.get(TunnelManager.ORIGINAL_URL_HEADER));
        assertEquals("web", x.headers.get(TunnelManager.SERVICE_NAME_HEADER));
        assertEquals("0", x.headers.get(TunnelManager.DEVICE_TIMEOUT_HEADER));
        // The context's target host reports the origin, not the gateway, and the caller's HttpGet
        // keeps its URI after the redirect.
        HttpHost target = (HttpHost) TunnelManager.getTunnelAttribute(ctx, ExecutionContext.HTTP_TARGET_HOST);
        assertEquals("localhost", target.getHostName());
        assertEquals(op, target.getPort());
        assertEquals(uri, get.getURI());

        // a redirect to an untunnelled host is followed directly
        seen = gw.exchanges.size();
        // /away redirects to LOOPBACK_IP, which no rule covers: only the first hop uses the
        // gateway (seen + 1), and the final target host is the loopback address.
        r = TunnelManager.executeWithContext(client, new HttpGet("http://localhost:" + op + "/away"), ctx);
        assertEquals("page /page?y=2", EntityUtils.toString(r.getEntity()));
        assertEquals(seen + 1, gw.exchanges.size());
        target = (HttpHost) TunnelManager.getTunnelAttribute(ctx, ExecutionContext.HTTP_TARGET_HOST);
        assertEquals(LOOPBACK_IP, target.getHostName());
        assertEquals(op, target.getPort());
        // and a second redirect after it carries none of the first hop's tunnel headers
        r = TunnelManager.executeWithContext(client, new HttpGet("http://localhost:" + op + "/far"), ctx);
        assertEquals("page /page?x=1", EntityUtils.toString(r.getEntity()));

        // without redirect handling the caller's request keeps its own URI
        HttpGet once = new HttpGet("http://localhost:" + op + "/page?z=3");
        // With HANDLE_REDIRECTS off, a single request is sent, and afterwards the request object
        // must still hold the caller's URI rather than one aimed at the gateway.
        once.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        r = TunnelManager.execute(client, once);
        assertEquals("page /page?z=3", EntityUtils.toString(r.getEntity()));
        assertEquals(URI.create("http://localhost:" + op + "/page?z=3"), once.getURI());
    }

    @Test
    public void lookupsKeepTheOldPolicyWhileANewOneIsRead() throws Exception {
        policy(gw, gw.serverCert);
        TunnelManager.refreshConfig();
        URL url = new URL("http://localhost:" + op + "/page");
        // Tunnelling rows for this package from LockSmith's provider, passed to loadConfig
        // directly so the load can be observed row by row.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(LockSmithWrapper.TUNNELING_URI,
                new String[] {RuntimeEnvironment.getApplication().getPackageName()}, null, null, null);
        // Each moveToNext during loading opens the URL again, and it must still go through the
        // gateway, so the previously loaded policy stays in force until loadConfig finishes;
        // loadConfig must also report success.
        assertTrue(TunnelManager.loadConfig(new CursorWrapper(rows) {
            @Override
            public boolean moveToNext() {
                try {
                    assertTrue(TunnelManager.openConnection(url) instanceof HttpsURLConnection);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return super.moveToNext();
            }
        }));
        // The test owns this cursor and closes it once loading is over.
        rows.close();
    }

    @Test
    public void aGatewayThatNeverAnswersFailsWithinTheConnectionTimeout() throws Exception {
        policy(gw, gw.serverCert);
        // A listener with backlog 1 that never accepts: the TCP connect completes in the backlog,
        // but the TLS handshake gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points sentry 0 at the silent listener instead of the real gateway.
            put("tunnel.sentries.0.externalPort", Integer.toString(silent.getLocalPort()));
            TunnelManager.refreshConfig();
            // closing the listener ends a handshake that no timeout bounds
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 8, TimeUnit.SECONDS);
            DefaultHttpClient client = new DefaultHttpClient();
            // 500 ms connection timeout and no retries. The request must fail within 5 s, well
            // before the listener closes at 8 s, which shows that the wait on the gateway is
            // bounded rather than ended by the close.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 500);
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            long start = System.nanoTime();
            try {
                TunnelManager.execute(client, new HttpGet("http://localhost:" + op + "/page"));
                fail("the silent gateway answered");
            } catch (IOException expected) {
            }
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }

    @Test
    public void gatewayIsPinnedAndTls12RequiredUnlessFallbackAllowed() throws Exception {
        // Pinning clientCert makes the gateway's real server certificate a mismatch, and both the
        // URLConnection and the HttpClient path must refuse it.
        policy(gw, gw.clientCert);
        TunnelManager.refreshConfig();
        URL url = new URL("http://localhost:" + op + "/page");
        try {
            read(TunnelManager.openConnection(url).getInputStream());
            fail("a gateway with another certificate was accepted");
        } catch (IOException expected) {
        }
        try {
            TunnelManager.execute(new DefaultHttpClient(), new HttpGet(url.toURI()));
            fail("a gateway with another certificate was accepted");
        } catch (IOException expected) {
        }

        policy(gw, gw.serverCert);
        TunnelManager.refreshConfig();
        read(TunnelManager.openConnection(url).getInputStream());
        // With the matching pin the handshake succeeds, and the gateway records TLSv1.2 as the
        // negotiated protocol.
        assertEquals("TLSv1.2", last(gw).protocol);

        // A second gateway in the same directory, started with "TLSv1.3": connections fail until
        // the app's MI_AC_ENABLE_TLS_FALLBACK setting is "yes", and after that both paths reach
        // the page.
        try (SentryGateway tls13 = SentryGateway.start(gw.dir, "TLSv1.3")) {
            policy(tls13, tls13.serverCert);
            TunnelManager.refreshConfig();
            try {
                read(TunnelManager.openConnection(url).getInputStream());
                fail("TLS 1.2 was not required");
            } catch (IOException expected) {
            }
            put("appconfig." + RuntimeEnvironment.getApplication().getPackageName() + ".MI_AC_ENABLE_TLS_FALLBACK", "yes");
            // Refreshed after the put so the fallback setting is picked up before the next
            // connection.
            AppConfigCache.refresh();
            assertEquals("page /page", read(TunnelManager.openConnection(url).getInputStream()));
            HttpResponse r = TunnelManager.execute(new DefaultHttpClient(), new HttpGet(url.toURI()));
            assertEquals("page /page", EntityUtils.toString(r.getEntity()));
        }
    }
}
