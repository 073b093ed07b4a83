package com.elrero.opensslwrapper;

import static org.junit.Assert.*;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.TunnelFixture;
import com.valmelix.sentry.SentryGateway;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The OpenSSL natives behind SSLSocket against the loopback gateway (client certificate required). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeSslTest {
    private SentryGateway gw;

    @Before
    public void gateway() throws Exception {
        // the start's first class loads the library
        assertFalse(LockSmithWrapper.isRetireInProgress());
        gw = TunnelFixture.gateway();
    }

    @Test
    public void optionsTimeoutAndTheSavedServerCertificate() throws Exception {
        SSLSocket s = (SSLSocket) OpenSslWrapperTest.factory(gw, SentryGateway.PASSWORD).createSocket("localhost", gw.getPort());
        s.setSoTimeout(300);
        assertEquals(300, s.getSoTimeout());
        s.setSoLinger(true, 2);
        assertEquals(2, s.getSoLinger());
        s.setSoLinger(false, 0);
        assertEquals(-1, s.getSoLinger());
        // the gateway waits for a request: nothing to read
        try {
            s.getInputStream().read();
            fail("read returned without data");
        } catch (SocketTimeoutException expected) {
        }
        OutputStream out = s.getOutputStream();
        s.close();
        try {
            out.write('x');
            fail("wrote to a closed socket");
        } catch (IOException expected) {
        }
        // kept after the close; the self-signed certificate fails OpenSSL's own check
        assertArrayEquals(gw.serverCert, s.getSavedServerCert().getEncoded());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(gw.serverCert), s.getSavedServerCertThumbprintAsBytes());
        assertNotEquals(0, s.getSavedCertError());
    }

    @Test
    public void clientCertificateDecidesTheHandshake() throws Exception {
        // the PKCS#12 handed to OpenSSL as it is
        SSLSocket raw = new SSLSocket(gw.clientP12, SentryGateway.PASSWORD, false, null);
        raw.setTrustManager(OpenSslWrapperTest.pinned(gw.serverCert));
        raw.connect(new InetSocketAddress("localhost", gw.getPort()));
        assertArrayEquals(gw.serverCert, raw.getServerCertChain()[0].getEncoded());
        raw.close();
        // no client certificate, or one that won't open: no connection
        for (String password : new String[] {null, "wrong"}) {
            try {
                OpenSslWrapperTest.factory(gw, password).createSocket("localhost", gw.getPort());
                fail("connected with client password " + password);
            } catch (IOException expected) {
            }
        }
        // from the certificate's path with no password: the connect fails as an IOException
        SSLSocket fromPath = new SSLSocket("localhost", gw.getPort(), new File(gw.dir, "client.p12").getPath(), null);
        fromPath.setTrustManager(OpenSslWrapperTest.pinned(gw.serverCert));
        try {
            fromPath.connect();
            fail("connected without the client password");
        } catch (IOException expected) {
        }
    }
}
