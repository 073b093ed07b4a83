package com.elrero.opensslwrapper;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocket extends javax.net.ssl.SSLSocket {
	public static final String LOG_TAG = "SSLSocket";

	protected long ssl;

	String localAddr = "localhost";
	int soTimeout;
	InetAddress address;
	int port;
	int localPort;
	boolean tls;
	boolean connected;
	long sessionCreateTime;
	boolean closed;
	boolean hasValidCert;

	/**
	 * A PKCS #12 blob containing the client certificate and key.  May be <code>null</code>.
	 */
	byte[] clientCert;
	/**
	 * The passphrase for the PKCS #12 blob.
	 */
	String clientCertPassword;
	/**
	 * If true, we attempt to create a KeyStoreEntry instance. If false,
	 * we pass directly to OpenSSL.
	 */
	boolean shouldUnpackPKCS12;
	/**
	 * If shouldUnpackPKCS12 is true, this contains the client certificate & key
	 * as a pair.
	 */
	KeyStore.PrivateKeyEntry keyStoreEntry;
	InputStream inputStream;
	SSLSocketOutputStream outputStream;
    public static final int VERSION = 1;
	X509TrustManager tm;

	private static TrustManagerFactory tmFactory;


	static {
		try {
			tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmFactory.init((KeyStore)null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    boolean debug;

    /**
     * Creates a non-connected SSL Socket adapter.
     * 
     * @param host Server's IP address or hostname
     * @param port Server's port
     * @param clientCertPath Path to client certificate/private key pair in PKCS #12 format.
     * @param clientCertPassword Password for <code>clientCert</code>. May be <code>null</code>.
     * 
     * @throws IOException
     */
    public SSLSocket(String host, int port, String clientCertPath, String clientCertPassword) throws IOException {
        if ((port < 0) || (port > 65535))
            throw new IllegalArgumentException("port out of range:" + port);
        File file = new File(clientCertPath);
        final byte[] certData = new byte[(int)file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < certData.length) {
                int len = in.read(certData, offset, certData.length - offset);
                if (len <= 0) // -1: the file ended early
                    throw new IOException("Failed to read client cert");
                offset += len;
            }
        } finally {
            in.close();
        }
        address = InetAddress.getByName(host);
        this.port = port;
        clientCert = certData;
        this.clientCertPassword = clientCertPassword;
        this.shouldUnpackPKCS12 = true;
    }

    protected SSLSocket(InetAddress address, int port, InetAddress clientAddr, int localPort, boolean tls, byte[] clientCert, String clientCertPassword) throws IOException {
        if ((port < 0) || (port > 65535))
            throw new IllegalArgumentException("port out of range:" + port);
        init(address, port, clientAddr, localPort, tls, clientCert, clientCertPassword, true, null);
    }

    protected SSLSocket(InetAddress address, int port, InetAddress clientAddr, int localPort, boolean tls, byte[] clientCert, String clientCertPassword, boolean shouldUnpackPKCS12) throws IOException {
        init(address, port, clientAddr, localPort, tls, clientCert, clientCertPassword, shouldUnpackPKCS12, null);
    }

    /**
     * Creates a socket holding only the client certificate settings; no address is set.
     */
    public SSLSocket(byte[] clientCert, String clientCertPassword, boolean shouldUnpackPKCS12, KeyStore.PrivateKeyEntry keyStoreEntry) {
		this.clientCert = clientCert;
		this.clientCertPassword = clientCertPassword;
		this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
		this.keyStoreEntry = keyStoreEntry;
        this.closed = false;
	}


    /**
	 * Creates a non-connected SSL Socket adapter.
     *
     */
	public SSLSocket(String host, int port, String clientCert,
			String clientCertPassword, boolean shouldUnpackPKCS12) throws IOException {
		this(host, port, clientCert, clientCertPassword);
		this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
	}
	
	void init(InetAddress address, int port, InetAddress clientAddr, int localPort, boolean tls, byte[] clientCert, String clientCertPassword, boolean shouldUnpackPKCS12, KeyStore.PrivateKeyEntry keyStoreEntry) throws IOException {
        this.address = address;
        if (clientAddr != null)
            localAddr = clientAddr.getHostAddress();
        this.port = port;
        this.localPort = localPort;
        this.tls = tls;
        this.clientCert = clientCert;
        this.clientCertPassword = clientCertPassword;
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
        this.keyStoreEntry = keyStoreEntry;
        if ((clientCert != null) && (clientCertPassword == null))
            throw new IOException("Client cert specified with no password");
        closed = false;
    }

    @Override
	public synchronized void connect(SocketAddress address) throws IOException {
        if ((address == null) || !(address instanceof InetSocketAddress))
            throw new IOException("Invalid socket address: " + address);
        InetSocketAddress isa = (InetSocketAddress)address;
        if ((isa.getAddress() == null) && (isa.getHostName() == null))
            throw new IOException("Invalid socket address: " + isa);
        this.address = (isa.getAddress() != null) ? isa.getAddress() : InetAddress.getByName(isa.getHostName());
        this.port = isa.getPort();
        connect();
    }

    @Override
	public synchronized void connect(SocketAddress endpoint, int timeout) throws IOException {
    	int to = getSoTimeout();
    	setSoTimeout(timeout);
        connect(endpoint);
    	setSoTimeout(to);
    }

    /**
     * Connects this socket to the peer.
     * @return true if the connect was successful, false if it was not.
     */
    public synchronized boolean connect(int timeout) throws IOException {
    	setSoTimeout(timeout);
    	boolean connected = false;
        try {
            connected = commonConnect(false, null);
        }
        catch (SSLHandshakeException e) {
        	// Nothing to do here, connected flag is set to false
        }
        return connected;
    }
    
    public synchronized boolean connect(int timeout, byte[] pool_ticket) throws IOException {
    	setSoTimeout(timeout);
    	return commonConnect(true, pool_ticket);
    }

    /**
     * Connects this socket to the peer.
     * @return true if the connect was successful and cert validation succeeded, false if it was not.
     */
    public synchronized boolean connect() throws IOException {
    	return commonConnect(false, null);
    }
    
    private boolean commonConnect(boolean expectPoolTicket, byte[] pool_ticket) throws IOException {
    	if(debug)
    		Log.d(LOG_TAG, "SSLSocket connect called: " + address);
        int res = 0;
        if (shouldUnpackPKCS12 && (clientCert != null)) {
            keyStoreEntry = (keyStoreEntry != null) ? keyStoreEntry : createKeyStoreEntry(clientCert, clientCertPassword);
            if (keyStoreEntry != null) {
                try {
                    final byte[] clientCert = keyStoreEntry.getCertificate().getEncoded();
                    final byte[] clientKey = keyStoreEntry.getPrivateKey().getEncoded();
                    res = nativeConnect(tls, (TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() : address.getHostName()), port, localAddr, localPort, false, clientCert, clientKey, soTimeout, expectPoolTicket, pool_ticket);
                } catch (CertificateEncodingException e) {
                    keyStoreEntry = null;
                }
            }
        }
        if (!shouldUnpackPKCS12 || (clientCert == null) || (keyStoreEntry == null)) {
            final byte[] passBytes = (clientCertPassword != null) ? clientCertPassword.getBytes("UTF-8") : null;
            res = nativeConnect(tls, (TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() : address.getHostName()), port, localAddr, localPort, true, clientCert, passBytes, soTimeout, expectPoolTicket, pool_ticket);
        }
        if (res == 1) {
            connected = true;
            sessionCreateTime = System.currentTimeMillis();
            try {
                validateCert();
            } catch (Exception e) {
                Log.w(LOG_TAG, "SSL certificate rejected");
                e.printStackTrace();
                connected = false;
                try {
                    nativeClose();
                    closed = true;
                } catch (IOException ignored) {
                    // the handshake failure is reported below
                }
                throw new SSLHandshakeException(e.toString());
            }
        } else {
        	//If we are expecting a ticket from the pool, a failed connect is not an error
        	//and the result is returned as is.
        	if(!expectPoolTicket){
        		if(debug)
        			Log.d(LOG_TAG,"SSLSocket connect failed, throwing exception; connectResult: "+res);
        		throw new IOException("Unable to connect");
        	}        	
        }
        if(debug)
        	Log.e(LOG_TAG, "SSLSocket connect complete: " +address+" connected = "+connected);
        return connected;
    }
	
	/**
	 * Determines if the certificate from the server is trusted. 
	 * @return True if the certificate is trusted, false if the certificate is bad.
	 */
	public boolean isServerCertTrusted() {
		try {
			validateCert();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Validates the certificates using the trust manager factory.
	 * @throws IOException
	 * @throws CertificateException
	 */
	public void validateCert() throws IOException, CertificateException {
		X509Certificate[] certChain = getServerCertChain();
		String authType = certChain[0].getSigAlgName();
		if(tm != null){
			tm.checkServerTrusted(certChain,authType);
		}else{
			TrustManager[] trustmanagers = tmFactory.getTrustManagers();	
			for (TrustManager trustmanager : trustmanagers) {
				if (trustmanager instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustmanager).checkServerTrusted(certChain, authType);
						return;
					} catch (Exception e) {
						// try the next trust manager
					}
				}
			}
			throw new CertificateException();
		}
	}
	
	public X509Certificate getSavedServerCert() throws IOException{
		byte[] cert = nativeGetSavedServerCert();
        if (null == cert) {
            return null;
        }
        CertificateFactory cf;
        X509Certificate x509 = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            x509 = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return x509;
	}
	
	public int getSavedCertError(){
		return nativeGetSavedCertError();
	}
	
	
	public String getSavedServerCertThumbprintAsString() throws IOException{
		return nativeGetSavedServerCertThumbprintAsString();
	}
	
	/**
	 * Gets the thumbprint as a byte buffer, this is used for certificate pinning.
	 * @return the certificate signature
	 * @throws IOException
	 */
	public byte[] getSavedServerCertThumbprintAsBytes() throws IOException{
	return nativeGetSavedServerCertThumbprintAsBytes();
	}

	/**
	 * Gets the remote server certificate chain, connecting first if needed.
	 * @return the remote certificate chain.
	 * @throws IOException
	 */
	public X509Certificate[] getServerCertChain() throws IOException {
		synchronized(this)
		{
	    	if(!connected)
	    	{
	    		connect();
	    	}
		}
		X509Certificate[] certChain = null;
		
        byte[][] rawCertChain = nativeGetServerCertChain();
        certChain = new X509Certificate[rawCertChain.length];
        
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            for(int i = 0; i < certChain.length; ++i){
            	certChain[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(rawCertChain[i]));
            } 
        } catch (CertificateException e) {
            e.printStackTrace();
            certChain = null;
        }
		return certChain;
	}
	
	public String getServerCertThumbprint() throws IOException {
		synchronized(this){
	    	if(!connected){
	    		throw new IOException("Socket.connect() should be called before getServerCertThumbprint()");
	    	}
		}
		return nativeGetServerCertThumbprint();
	}
	
	/**
	 * Sets the client trust manager
	 * @param tm The new trust manager.
	 */
	public void setTrustManager(X509TrustManager tm){
		this.tm = tm;
	}

	/**
	 * Returns the address to which the socket is connected.
	 * @return the address to which the socket is connected.
	 * @see java.net.Socket#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return address;
	}

	/**
	 * Returns the local address of the socket.
	 * @return the local address of the socket.
	 * @see java.net.Socket#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(localAddr);
		} catch (UnknownHostException e) {
			System.err.println("Unknown Host Exception. " + e);
		}
		return addr;
	}

	/**
	 * Returns the port to which the socket is connected.
	 * @return the port to which the socket is connected.
	 * @see java.net.Socket#getPort()
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the local port of the socket.
	 * @return the local port of the socket.
	 * @see java.net.Socket#getLocalPort()
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Returns an input stream to read from the socket.
	 * @return an input stream to read from the socket.
	 * @see java.net.Socket#getInputStream()
	 */
	public synchronized InputStream getInputStream() throws IOException {
		if (!connected)
            connect();
		//If there is currently no inputStream, create one and cache it
		if(inputStream == null)
			inputStream  = new BufferedInputStream(new SSLSocketInputStream(this), 1);
	        
		return inputStream;
	}

	/**
	 * Returns an output stream to write to the socket.
	 * @return an output stream to write to the socket.
	 * @see java.net.Socket#getOutputStream()
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		if (!connected)
            connect();
		//If there is currently no outputStream, create one and cache it
		if(outputStream == null)
			outputStream = new SSLSocketOutputStream(this);
        
		return outputStream;
	}

	/**
	 * Sets the SO_LINGER value for this socket.
	 * @param on the SO_LINGER option
	 * @param linger SO_LINGER value in seconds
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 * @throws SocketException
	 */
	public void setSoLinger(boolean on, int linger) throws SocketException {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket setSoLinger called, on = "+on+"; val = "+linger);
		synchronized(this){
			if(!connected){
				throw new SocketException("Socket.connect() should be called before setSoLinger()");
			}
		}
		try {
			nativeSetSoLinger(on, linger);
		} catch (IOException ie) {
			if(debug)
				ie.printStackTrace();
			throw new SocketException(ie.getMessage());
		}
	}

	/**
	 * Gets the SO_LINGER value for this socket.
	 * @return the SO_LINGER value for this socket.
	 * @see java.net.Socket#getSoLinger()
	 */
	public int getSoLinger() throws SocketException {
		synchronized(this){
			if(!connected){
				throw new SocketException("Socket.connect() should be called before getSoLinger()");
			}
		}
		try {
			return nativeGetSoLinger();
		} catch (IOException ie) {
			throw new SocketException(ie.getMessage());
		}
	}

	/**
	 * Gets the SO_REUSEADDR value for this socket.
	 * @return the SO_REUSEADDR value for this socket.
	 * @see java.net.Socket#getReuseAddress()
	 * @note Not supported for SSLSocket class, will always return false.
	 */
	public boolean getReuseAddress() throws SocketException {
		return false;
	}

	/**
	 * Sets the SO_TIMEOUT value for this socket.
	 * @param soTimeout the SO_TIMEOUT value for this socket.
	 * @see java.net.Socket#setSoTimeout(int)
	 * @throws SocketException
	 */
	public synchronized void setSoTimeout(int soTimeout) throws SocketException {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket setSoTimeout called, timeout = "+soTimeout);
		try {
			if(connected)
				nativeSetSoTimeout(soTimeout);
			else
				this.soTimeout = soTimeout;
		} catch (IOException ie) {
			if(debug)
				ie.printStackTrace();
			throw new SocketException(ie.getMessage());
		}
	}

	/**
	 * Gets the SO_TIMEOUT value for this socket.
	 * @return the SO_TIMEOUT value for this socket.
	 * @throws SocketException
	 * @see java.net.Socket#getSoTimeout()
	 */
	public synchronized int getSoTimeout() throws SocketException {
		if(!connected)
		{
			return soTimeout;
		}
		try {
			return nativeGetSoTimeout();
		} catch (IOException ie) {
			if(debug)
				ie.printStackTrace();
			throw new SocketException(ie.getMessage());
		}

	}

	/**
	 * Sets the value of the TCP_NODELAY option on the socket.
	 * @param on the value of the TCP_NODELAY option on the socket.
	 * @note Not supported for SSLSocket class.
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
	}

	/**
	 * Gets the value of the TCP_NODELAY option on the socket.
	 * @return the value of the TCP_NODELAY option on the socket.
	 * @throws SocketException
	 * @note Not supported for SSLSocket class, will always return false.
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return false;
	}

	/**
	 * Closes the socket and its associated I/O (if necessary).
	 * @see java.net.Socket#close()
	 * @throws IOException
	 */
    @Override
	public synchronized void close() throws IOException {
    	if(!closed){
			nativeClose();
			connected = false;
	    	closed = true;
    	}
	}
    
    /**
     * Returns a string representation of this SSLSocket.
     * @return A string representation of this object.
     * @see java.net.Socket#toString()
     */
    @Override
    public String toString(){
    	return super.toString();
    }
    
    @Override
    public void addHandshakeCompletedListener(
    		HandshakeCompletedListener listener) {
    }
    /**
     *  Finalizer for socket. Closes socket and cleans up structs.
     */
    @Override
    protected void finalize() throws Throwable{
    	if(ssl != 0 && !closed){
    		try {
    			nativeClose();
    			connected = false;
    	    	closed = true;
    		} catch (Exception ignored){
    			ignored.getMessage();
    		}
    	}
    	
    	nativeDeallocate();
    }


	@Override
	public SSLSession getSession() {
		synchronized(this){
	    	if(!connected){
	    		try {
					connect();
				} catch (Exception e) {
					return null;
				}
	    	}
		}

		// Session values are fixed placeholders rather than the negotiated ones.
		SSLSession session = new SSLSession() {            
			public String[] getValueNames() {
				return new String[0];
			}
			public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
				try {
					return getServerCertChain();
				} catch (IOException e) {
					return null;
				}
			}
			public String getProtocol() {
				return (tls ? "TLSv1" : "TLSv1.2");
			}
			public String getPeerHost() {
				return (address != null) ? address.toString() : null;
			}
			public byte[] getId() {
				return null;
			}
			public SSLSessionContext getSessionContext() {
				return null;
			}
			public long getCreationTime() {
				return sessionCreateTime;
			}
			public Object getValue(String name) {
				return null;
			}
			public void removeValue(String name) {
			}
			public void putValue(String name, Object value) {
				throw new UnsupportedOperationException();
			}
			public long getLastAccessedTime() {
				return sessionCreateTime;
			}
			public void invalidate() {
			}
			public boolean isValid() {
				return false;
			}
			public Certificate[] getLocalCertificates() {
				return new Certificate[0];
			}
			public int getPeerPort() {
				return port;
			}
			public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
				return null;
			}
			public Principal getLocalPrincipal() {
				return null;
			}
			public String getCipherSuite() {
				return "AES256-SHA256";
			}
			public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
				try {
					X509Certificate[] certChain = getServerCertChain();
					javax.security.cert.X509Certificate[] jsseCertChain = new javax.security.cert.X509Certificate[certChain.length];
					for (int i = 0; i < certChain.length; ++i) {
						jsseCertChain[i] = javax.security.cert.X509Certificate.getInstance(certChain[i].getEncoded());
					}
					return jsseCertChain;
				} catch (Exception e) {
					return null;
				}
			}
            public int getApplicationBufferSize() {
                return 0;
            }
            public int getPacketBufferSize() {
                return 0;
            }
		};
		return session;
	}

	@Override
	public void startHandshake() throws IOException {
		connect();
	}

	@Override
	public void removeHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
	}

	@Override
	public String[] getSupportedCipherSuites() {
		String [] supportedCipherSuites = {
				"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
				"AES256-GCM-SHA384",
				"AES256-SHA256",
				"AES256-SHA"
		};
		return supportedCipherSuites;
	}

	@Override
	public String[] getEnabledCipherSuites() {
		String [] enabledCipherSuites = {
				"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
				"AES256-GCM-SHA384",
				"AES256-SHA256",
				"AES256-SHA"
		};
		return enabledCipherSuites;
	}

	@Override
	public String[] getSupportedProtocols() {
		String [] supportedProtocols = {
				"TLSv1"
		};
		return supportedProtocols;
	}

	@Override
	public String[] getEnabledProtocols() {
		String [] enabledProtocols = {
				"TLSv1"
		};
		return enabledProtocols;
	}

	@Override
	public boolean getEnableSessionCreation() {
		return true;
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
		if (!flag)
			throw new UnsupportedOperationException();
	}

	@Override
	public boolean getNeedClientAuth() {
		return false;
	}

	@Override
	public boolean getUseClientMode() {
		return false;
	}

	@Override
	public boolean getWantClientAuth() {
		return false;
	}

	@Override
	public void setNeedClientAuth(boolean need) {
	}

	@Override
	public void setUseClientMode(boolean mode) {
	}

	@Override
	public void setWantClientAuth(boolean want) {
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return new InetSocketAddress(address, port);
	}

	@Override
	public boolean isBound() {
		return connected;
	}

	@Override
	public boolean isClosed() {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket isClose called, closed = "+closed+"; connected = "+connected);

		return closed;
	}

	@Override
	public boolean isConnected() {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket isConnected called, closed = "+closed+"; connected = "+connected);
		return connected;
	}

	@Override
	public boolean isInputShutdown() {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket isInputShutdown called, closed = "+closed+"; connected = "+connected);

		return !connected;
	}

	@Override
	public boolean isOutputShutdown() {
		if(debug)
			Log.d(LOG_TAG, "SSLSocket isOutputShutdown called, closed = "+closed+"; connected = "+connected);

		return !connected;
	}

	public void setDebug(boolean isDebug){
		Log.d(LOG_TAG, "SSLSocket setDebug: "+isDebug);
		debug = isDebug;
	}
	
	public static KeyStore.PrivateKeyEntry createKeyStoreEntry(final byte[] keyStoreBytes, final String keyStorePassword) {
        Exception exc = null;
        try {
            final char[] password = (keyStorePassword != null) ? keyStorePassword.toCharArray() : null;
            final KeyStore keyStore = KeyStore.getInstance("pkcs12");
            keyStore.load(new ByteArrayInputStream(keyStoreBytes), password);
            KeyStore.PrivateKeyEntry pkEntry = null;
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final KeyStore.Entry entry = keyStore.getEntry(aliases.nextElement(), new KeyStore.PasswordProtection(password));
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    pkEntry = (KeyStore.PrivateKeyEntry)entry;
                    break;
                }
            }
            if ((pkEntry == null) || (pkEntry.getCertificate() == null) || (pkEntry.getPrivateKey() == null))
                return null;
            return pkEntry;
        } catch (final IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | ClassCastException e) {
            exc = e;
        }
        if (exc != null)
            exc.printStackTrace();
        return null;
    }

    private synchronized native int nativeConnect(boolean tls, String host, int port, String localAddr,
                                                  int localPort, boolean isPkcs12, byte[] kchain, byte[] pkey, int soTimeout, boolean isTicketExpected, byte[] pool_ticket) throws IOException;
    private synchronized native void nativeClose() throws IOException;
    private synchronized native void nativeDeallocate() throws IOException;
    private synchronized native void nativeSetSoLinger(boolean on, int linger) throws IOException;
    private synchronized native int nativeGetSoLinger() throws IOException;
    private synchronized native void nativeSetSoTimeout(int soTimeout) throws IOException;
    private synchronized native int nativeGetSoTimeout() throws IOException;
    private synchronized native byte[][] nativeGetServerCertChain() throws IOException;
    private synchronized native String nativeGetServerCertThumbprint() throws IOException;
    protected native int nativeReadArray(byte[] buf, int offset, int howMany) throws IOException;
    protected native int nativeWriteArray(byte[] buf, int offset, int howMany) throws IOException;
	private synchronized native byte[] nativeGetSavedServerCert() throws IOException;
    private synchronized native int nativeGetSavedCertError();
    private synchronized native String nativeGetSavedServerCertThumbprintAsString() throws IOException;
    private synchronized native byte[] nativeGetSavedServerCertThumbprintAsBytes() throws IOException;
    

    protected native int nativeWrite(int value);	

}
