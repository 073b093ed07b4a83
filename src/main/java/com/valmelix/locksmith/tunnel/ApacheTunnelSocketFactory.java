/*
 * Adapts an OpenSSL-wrapper socket factory to the Apache HTTP client's SSL socket factory
 * interface. Connections made through it present a client certificate and accept a server only
 * when its leaf certificate matches the pinned one held in a native context. The constructor
 * builds the wrapper factory and a pinning trust manager. Each socket creation re-reads the TLS
 * fallback setting first, and connectSocket connects a socket that is already of the wrapper's
 * SSLSocket type. The inner trust manager writes the native context handle into the enclosing
 * factory's field, and its check reads that field back.
 */
package com.valmelix.locksmith.tunnel;

import android.util.Log;

import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.logger.Logger;
import com.elrero.opensslwrapper.SSLSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheTunnelSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
	/**
	 * Native handle passed to the pin check; it is written by the trust manager's constructor, not
	 * directly by this class's constructor.
	 */
	protected long nativeContext;
	protected com.elrero.opensslwrapper.SSLSocketFactory sslFactory;
	private static final String TAG = "ApacheTunnelFactory";

	/**
	 * The null key store only satisfies the parent constructor; trust, client certificate and
	 * password are configured on the wrapper factory, which does all the socket work.
	 */
	public ApacheTunnelSocketFactory(byte[] clientCert, String clientCertPassword, long nativeContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super((KeyStore) null);
		X509TrustManager trustManager = new ApacheTunnelTrustManager(nativeContext);
		this.sslFactory = new com.elrero.opensslwrapper.SSLSocketFactory();
		this.sslFactory.setTrustManager(trustManager);
		this.sslFactory.setClientCertificate(clientCert);
		this.sslFactory.setClientCertificatePassword(clientCertPassword);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Re-read before every socket, so a changed fallback setting applies to the next
		// connection without rebuilding the factory.
		this.applyTlsFallback();
		return this.sslFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
								InetAddress localAddress, int localPort,
								HttpParams params) throws IOException {

		if (host == null) {
			throw new IllegalArgumentException
					 ("Target host may not be null.");
		}
		if (params == null) {
			throw new IllegalArgumentException
					 ("Parameters may not be null.");
		}

		// A socket that is not the wrapper library's SSLSocket type is logged and refused with
		// IOException instead of being connected.
		if (!(sock instanceof SSLSocket)) {
			String s = "!(sock instanceof SSLSocket)";
			Log.e("ApacheTunnelSocketFactory", s);
			throw new IOException(s);
		}

		// The read timeout is set before connecting so it already applies to the first read. The
		// params' connection timeout bounds the connect and handshake; without one the read
		// timeout does.
		sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
		// For example, a connection timeout of 0 with a read timeout of 30000 ms connects with a
		// 30000 ms limit; if both are 0, the connect waits without a limit.
		sock.connect(new InetSocketAddress(host, port), connectTimeout > 0 ? connectTimeout : sock.getSoTimeout());

		return sock;
	}

	@Override
	public Socket createSocket() throws IOException {
		this.applyTlsFallback();
		return this.sslFactory.createSocket();
	}

	/**
	 * Forces TLS 1.2 unless fallback is enabled in the cached app config, and logs the chosen
	 * value at debug level.
	 */
	private void applyTlsFallback() {
		boolean useTLSFallback = AppConfigCache.isTlsFallbackEnabled();
		Logger.d(TAG, "enableTLSFallback = " + useTLSFallback);
		this.sslFactory.setForceTLSv12(!useTLSFallback);
	}

    public class ApacheTunnelTrustManager implements X509TrustManager {
        protected ApacheTunnelTrustManager(long nativeContext) {
        	// This runs while the enclosing constructor builds the trust manager, before the
        	// wrapper factory exists, so the field is set before any handshake can call
        	// checkServerTrusted.
        	ApacheTunnelSocketFactory.this.nativeContext = nativeContext;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        	// Only the leaf certificate is checked against the pinned one.
        	if (!TunnelManager.matchesSentryCert(nativeContext, chain[0])) {
        		// A leaf that does not match fails the handshake through this exception; an empty
        		// chain makes chain[0] throw ArrayIndexOutOfBoundsException instead.
        		throw new CertificateException("Certificate not trusted");
        	}
        }

        /**
         * Client chains are not checked: the method returns without throwing for any input.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
			// Trust is decided in checkServerTrusted.
			return null;
		}

    }

}
