/*
 * Sets up the same pinning and client-certificate wrapper as the Apache variant, but exposes it as
 * a javax.net.ssl.SSLSocketFactory. Every connected-socket overload delegates to the wrapper
 * factory, and the InetAddress overloads first turn the address into a host name. Unlike the
 * Apache variant, the TLS fallback setting is read once in the constructor, and unconnected
 * sockets are refused. The inner trust manager stores the native context handle in the outer field
 * that its pin check reads.
 */
package com.valmelix.locksmith.tunnel;

import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedSocketFactory extends SSLSocketFactory {
	private static final String TAG = "c";
	/**
	 * Native handle for the pin check; it is assigned through the trust manager's constructor.
	 */
	protected long nativeContext;
	protected com.elrero.opensslwrapper.SSLSocketFactory sslFactory;

	public PinnedSocketFactory(byte[] clientCert, String clientCertPassword, long nativeContext) {
		X509TrustManager trustManager = new PinnedTrustManager(nativeContext);
		this.sslFactory = new com.elrero.opensslwrapper.SSLSocketFactory();
        // Read only once here, so a later change to the fallback setting does not reach this
        // factory; a new factory is needed to pick it up.
        boolean enableTLSFallback = AppConfigCache.isTlsFallbackEnabled();
        this.sslFactory.setForceTLSv12(!enableTLSFallback);
        Logger.w(TAG, "enableTLSFallback = " + enableTLSFallback);
        this.sslFactory.setTrustManager(trustManager);
		this.sslFactory.setClientCertificate(clientCert);
		this.sslFactory.setClientCertificatePassword(clientCertPassword);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return this.sslFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected sockets are not offered. Callers must use the host and port overloads; the
		// JDK's HttpsURLConnection falls back to them on a SocketException caused this way.
		throw (SocketException) new SocketException("Unconnected sockets not implemented").initCause(new UnsupportedOperationException());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return this.sslFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// getHostName may perform a reverse DNS lookup; routing through the string overload keeps
		// both paths on the wrapper's host-name API.
		return createSocket(host.getHostName(), port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return this.sslFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// Same conversion as the two-argument InetAddress overload, with the local bind address
		// and port passed through unchanged.
		return this.sslFactory.createSocket(address.getHostName(), port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return null;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}

	public class PinnedTrustManager implements X509TrustManager {
		protected PinnedTrustManager(long nativeContext) {
			// Runs during the enclosing constructor, before the wrapper factory is created, so
			// nativeContext is in place before any handshake.
			PinnedSocketFactory.this.nativeContext = nativeContext;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Only the leaf certificate is checked against the pinned one.
			if (!TunnelManager.matchesSentryCert(nativeContext, chain[0])) {
				throw new CertificateException("Certificate not trusted");
			}
		}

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
