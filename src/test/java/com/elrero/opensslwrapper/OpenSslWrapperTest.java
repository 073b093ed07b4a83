/*
 * Tests the OpenSSL-backed SSLSocket and HttpHelper against the shared loopback gateway, and
 * supplies the factory and pinning helpers that NativeSslTest also calls. The main test opens a
 * TLS socket that presents the client certificate, checks its state and the server certificate and
 * thumbprint, sends one GET through HttpHelper, and compares the parsed answer with what the
 * gateway recorded.
 */
package com.elrero.opensslwrapper;

import static org.junit.Assert.*;

import com.valmelix.locksmith.tunnel.TunnelFixture;
import com.valmelix.sentry.SentryGateway;
import com.valmelix.testing.GrantedLicence;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OpenSslWrapperTest {

    @Before
    public void setUp() {
        GrantedLicence.grant(false); // the start loads the native library
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /** Pinned to the gateway's certificate; with a password, presenting its client certificate. */
    static SSLSocketFactory factory(SentryGateway gw, String password) {
        SSLSocketFactory f = new SSLSocketFactory();
        // With a null password no client certificate is set, so the handshake with the gateway
        // fails; NativeSslTest relies on this.
        if (password != null) {
            f.setClientCertificate(gw.clientP12);
            f.setClientCertificatePassword(password);
        }
        f.setTrustManager(pinned(gw.serverCert));
        return f;
    }

    /** Trusts the one server certificate given. */
    static X509TrustManager pinned(byte[] pinned) {
        return new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only the leaf chain[0] is compared, by its DER bytes; any other server
                // certificate is rejected, however it is signed.
                if (!Arrays.equals(pinned, chain[0].getEncoded())) {
                    throw new CertificateException("not pinned");
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array, since trust rests on the pinned bytes alone.
                return new X509Certificate[0];
            }
        };
    }

    @Test
    public void socketTalksTlsAndHttpHelperParsesTheAnswer() throws Exception {
        SentryGateway gw = TunnelFixture.gateway();
        int op = TunnelFixture.originPort();
        SSLSocket s = (SSLSocket) factory(gw, SentryGateway.PASSWORD).createSocket("localhost", gw.getPort());
        assertTrue(s.isConnected());
        assertFalse(s.isInputShutdown());
        assertFalse(s.isOutputShutdown());
        assertArrayEquals(gw.serverCert, s.getServerCertChain()[0].getEncoded());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(gw.serverCert);
        StringBuilder hex = new StringBuilder();
        // "%02x" pads each byte to two lower-case digits, so 0x0a becomes "0a" and the string is
        // 40 characters long.
        for (byte b : sha1) {
            hex.append(String.format("%02x", b));
        }
        // The socket's thumbprint may hold colons and upper case; "AB:CD" is normalised to "abcd"
        // before the comparison.
        assertEquals(hex.toString(), s.getServerCertThumbprint().replace(":", "").toLowerCase());

        HttpGet get = new HttpGet("/my%20page?q=a%20b");
        // The request line carries only the path, and the header carries the full origin URL; the
        // answer has no " via " suffix, so the origin receives the request without that header.
        get.addHeader(SentryGateway.ORIGINAL_URL_HEADER, "http://localhost:" + op + "/my%20page?q=a%20b");
        HttpResponse r = HttpHelper.executeHttpRequest(s, get, null);
        assertEquals(200, r.getStatusLine().getStatusCode());
        assertEquals("page /my%20page?q=a%20b", EntityUtils.toString(r.getEntity()));
        SentryGateway.Exchange x = TunnelFixture.last(gw);
        assertEquals("/my%20page?q=a%20b", x.target); // sent as encoded
        // The fixed User-Agent is sent, and no header named after the HttpClient parameter key
        // "http.useragent" leaks through.
        assertEquals("ElreRo/OpenSSLWrapper (Dalvik VM)", x.headers.get("User-Agent"));
        assertNull(x.headers.get("http.useragent"));
        s.close();
        assertTrue(s.isClosed());
        // Closing also marks the output as shut down.
        assertTrue(s.isOutputShutdown());
    }
}
