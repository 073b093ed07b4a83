package com.elrero.opensslwrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.X509TrustManager;

/**
 * Makes OpenSSL {@link SSLSocket}s that present the configured PKCS#12 client certificate and
 * check the server with the configured trust manager. Forcing TLS 1.2 hands the natives
 * {@code tls == false}; without it they may fall back to an older TLS version.
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
    private X509TrustManager trustManager;
    private byte[] clientCert;
    private String clientCertPassword;
    private boolean forceTLSv12 = true;

    public SSLSocketFactory() {
    }

    public void setTrustManager(X509TrustManager tm) {
        this.trustManager = tm;
    }

    public void setClientCertificate(byte[] p12) {
        this.clientCert = p12;
    }

    public void setClientCertificatePassword(String password) {
        this.clientCertPassword = password;
    }

    public void setForceTLSv12(boolean force) {
        this.forceTLSv12 = force;
    }

    /**
     * An unconnected socket; {@code connect(SocketAddress)} makes the connection.
     */
    @Override
    public Socket createSocket() throws IOException {
        SSLSocket s = new SSLSocket(clientCert, clientCertPassword, true, null);
        s.tls = !forceTLSv12;
        s.setTrustManager(trustManager);
        return s;
    }

    private SSLSocket connected(InetAddress host, int port, InetAddress localHost, int localPort, int soTimeout) throws IOException {
        SSLSocket s = new SSLSocket(host, port, localHost, localPort, !forceTLSv12, clientCert, clientCertPassword);
        s.setTrustManager(trustManager);
        s.setSoTimeout(soTimeout);
        s.connect();
        return s;
    }

    /**
     * The natives open their own connection, so the given socket is not layered on: the TLS
     * connection goes to the same host and port, and the given socket is closed when autoClose
     * is set.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        int timeout = socket != null ? socket.getSoTimeout() : 0;
        SSLSocket s = connected(InetAddress.getByName(host), port, null, 0, timeout);
        if (autoClose && socket != null) {
            socket.close();
        }
        return s;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connected(InetAddress.getByName(host), port, null, 0, 0);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connected(InetAddress.getByName(host), port, localHost, localPort, 0);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connected(host, port, null, 0, 0);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connected(address, port, localAddress, localPort, 0);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new SSLSocket(null, null, false, null).getEnabledCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new SSLSocket(null, null, false, null).getSupportedCipherSuites();
    }
}
