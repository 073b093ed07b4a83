/*
 * Keeps a tunneling configuration read from a content provider and uses it to send matching
 * traffic through Sentry hosts instead of straight to its target. refreshConfig queries the
 * provider and passes the cursor to loadConfig, which builds a TunnelConfig of headers, rules and
 * Sentries and publishes it in the volatile config field. The lookup methods read that field once
 * per call, and findMatchingRule picks the rule. URLConnection callers go through openConnection,
 * which returns an HTTPS connection to the Sentry with a pinned socket factory and tunnel headers.
 * Apache HttpClient callers go through the execute methods, which rewrite each request to a
 * "tunnel" scheme URI, register a socket factory for that scheme and follow redirects themselves,
 * so each hop is matched again. Client and per-service inner certificates are parsed from PKCS#12
 * data, and the inner ones are cached in certCache, which each successful load empties.
 */
package com.valmelix.locksmith.tunnel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.valmelix.cache.CharUtils;
import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.TunnelManager.TunnelConfig.Header;
import com.valmelix.locksmith.tunnel.TunnelManager.TunnelConfig.Rule;
import com.valmelix.locksmith.tunnel.TunnelManager.TunnelConfig.Sentry;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.TransformerLibs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * This class interprets the tunneling configuration for the Sentry and is used by Locksmith
 * to decide how to handle web requests and sockets.  It keeps the configuration and uses
 * it to transform web requests into tunneled requests by modifying requests and connections.
 */
public final class TunnelManager {

    /**
     * Every member is static, so no instance is ever made.
     */
    private TunnelManager() {
        // hide constructor for utility class
    }

    public static final String LOG_TAG = "HTTPTunnel";


    /**
     * tunnelRequest, executeTunneled and TunnelConnection add these three headers to each tunneled
     * request. executeWithRedirects removes them, with the two timeout headers, from a redirected
     * request copied from a tunneled one before tunneling it again.
     */
    public static final String                 SERVICE_NAME_HEADER = "X-ElreRo-App-ServiceName";
    public static final String                 TUNNEL_VERSION_HEADER = "X-ElreRo-App-TunnelVersion";
    public static final String                 ORIGINAL_URL_HEADER = "X-ElreRo-App-OriginalURL";
    /**
     * The timeout headers carry a socket timeout in milliseconds as a decimal string.
     * tunnelRequest takes it from the client's params, and executeTunneled takes it from the live
     * connection.
     */
    public static final String                 DEVICE_TIMEOUT_HEADER =
        "X-ElreRo-App-HttpDeviceRequestTimeoutMs";
    public static final String                 SERVER_TIMEOUT_HEADER =
        "X-ElreRo-App-HttpServerResponseTimeoutMs";
    /**
     * A rule whose service is one of these values and that has no port row gets port 0 in
     * loadConfig, and findMatchingRule lets port 0 match any port.
     */
    public static final String                 ANY_HOST = "<ANY>";
    public static final String                 TCP_ANY_HOST = "<TCP_ANY>";
    public static final String                 CIFS_ANY_HOST = "<CIFS_ANY>";

    /**
     * Type and key strings in the config cursor. Column 0 holds the type (null for root-level
     * rows), column 1 the entry index, column 2 the key and column 3 the value. KEY_SENTRY_ID is
     * used as a key in both rule rows and Sentry rows.
     */
    public static final String KEY_SENTRIES             = "sentries";
    public static final String KEY_SENTRY_ID            = "sentryId";
    public static final String KEY_SENTRY_CERT          = "sentryCert";
    public static final String KEY_EXTERNAL_PORT        = "externalPort";
    public static final String KEY_PROTOCOL_VERSION        = "protocolVersion";
    public static final String KEY_EXTERNAL_HOST_NAME   = "externalHostName";
    public static final String KEY_HEADER_LINES         = "headerLines";
    public static final String KEY_HEADER_KEY           = "headerKey";
    public static final String KEY_HEADER_VALUE         = "headerValue";
    /**
     * tunnelRequest stores the original request URI in the HttpContext under this attribute name,
     * and getTunnelAttribute reads it to report the original target instead of the Sentry.
     */
    public static final String REQUEST_ATTRIBUTE = "elrero.tunnel.request";
    public static final String KEY_CLIENT_CERT          = "clientCert";
    public static final String KEY_CLIENT_CERT_PASSWORD = "clientCertPasssword";
    public static final String KEY_RULES                = "rules";
    public static final String KEY_SERVICE              = "service";
    public static final String KEY_PORT                 = "port";
    public static final String KEY_DOMAIN_REGEX_PATTERN = "domainRegexPattern";
    public static final String REDIRECT_LOCATIONS       = "http.protocol.redirect-locations";

    /**
     * Maps a service ID to the inner private key entry that getInnerTunnelCerts fetched for it. A
     * parse failure stores null under the ID, and because containsKey then returns true, that ID
     * is not queried again until a successful loadConfig clears the map.
     */
    static HashMap<String, PrivateKeyEntry> certCache = new HashMap<String, PrivateKeyEntry>();

    /**
     * This class represents the tunneling configuration: headers, rules and Sentries.
     */
    public static class TunnelConfig
    {
        /**
         * Headers and rules stay in cursor index order, and rule order decides which rule matches
         * first. Sentries are keyed by sentryId. innerCert is the private key entry parsed from
         * clientCert by ensureClientCert, and it stays null when there is no certificate or it
         * fails to parse.
         */
        ArrayList<Header>    headers   = new ArrayList<Header>();
        ArrayList<Rule>       rules     = new ArrayList<Rule>();
        HashMap<Long, Sentry> sentries  = new HashMap<Long, Sentry>();
        byte[]                clientCert;
        String                clientCertPassword;
        KeyStore.PrivateKeyEntry  innerCert;

        @Override
        public String toString() {
            // The certificate and its password are reported only as present or not present, while
            // header values, rules and Sentry hosts are printed in full.
            StringBuilder sb = new StringBuilder();
            sb.append("Client cert : " + (clientCert == null ? "Not present" : "Present") + "\n");
            sb.append("Client cert password : "
                        + (clientCertPassword == null ? "Not present" : "Present") + "\n");
            for (TunnelManager.TunnelConfig.Header h : headers) {
                sb.append("Header key : " + h.key + "\n");
                sb.append("Header value : " + h.value + "\n");
            }
            for (TunnelManager.TunnelConfig.Rule r : rules) {
                sb.append("Rule regEx : " + r.regex + ", port : " + r.port + ", service : "
                            + r.service + ", sentryId : " + r.sentryId + "\n");
            }
            for (TunnelManager.TunnelConfig.Sentry s : sentries.values()) {
                sb.append("Sentry id : " + s.sentryId + ", host : " + s.host + ", port : " + s.port
                            + ", protocol version : " + s.protocolVersion + ", sentryCert : "
                            + (s.sentryCert == null ? "Not present" : "Present") + "\n");
            }

            return sb.toString();
        }

        /**
         * Gets a header to be supplied with all the tunneled request, by 
         * name.
         * @param key header name
         * @return value of the header if found, or null.
         */
        public String getHeaderValue(String key) {
            // Searches linearly in config order, so with duplicate keys the earliest header's
            // value is returned.
            for (TunnelManager.TunnelConfig.Header h : headers) {
                if (h.key.equals(key)) {
                    return h.value;
                }
            }
            return null;
        }

        
        /**
         * The key and the value of one header come from separate cursor rows that share the same
         * index, so either field stays null until its row arrives.
         */
        public static class Header
        {
            String key, value;

            Header() {
            }

            Header(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }


        /**
         * isTcp upper-cases the service before comparing, so "<TCP_ANY>", "<tcp_x>" and "tcp" all
         * count as TCP, while "<CIFS_ANY>" and "<ANY>" do not.
         */
        public static final String TCP_PREFIX = "<TCP_";
        public static final String TCP_PROTOCOL = "TCP";
        
        /**
         * A rule that directs certain traffic to a particular sentry. Outgoing connections are
         * compared against the rule list, sending the traffic to the correct Sentry and Service. See
         * {@link TunnelManager#isTunneledUrl(String)} and
         * {@link TunnelManager#openConnection(URL)}.
         */
        public static class Rule
        {
            /**
             * regex holds the converted Java pattern built by loadConfig, not the raw wildcard
             * text. port is -1 until set and 0 for any port. socketFactory is built in loadConfig
             * or later on demand.
             */
            String regex;
            int    port;
            String service;
            long   sentryId;
            ApacheTunnelSocketFactory socketFactory;

            Rule() {
                port = -1; // no port row: loadConfig gives the default port
            }

            Rule(String regex, int port, String service, long sentryId) {
                this.regex = regex;
                this.port = port;
                this.service = service;
                this.sentryId = sentryId;
            }

            public ApacheTunnelSocketFactory getSocketFactory() {
                return socketFactory;
            }

            public void setSocketFactory(ApacheTunnelSocketFactory sf) {
                this.socketFactory = sf;
            }
            
            /**
             * Example: a service of "TCP:db" upper-cases to a string starting with TCP_PROTOCOL
             * and counts as TCP, while "http" matches neither prefix.
             */
            public boolean isTcp()
            {
                return service.toUpperCase().startsWith(TCP_PREFIX) || service.toUpperCase().startsWith(TCP_PROTOCOL);
            }
        }

        /**
         * host and port are the external endpoint that tunneled traffic is sent to. sentryCert
         * holds the encoded certificate bytes that matchesSentryCert compares, and protocolVersion
         * is sent as TUNNEL_VERSION_HEADER.
         */
        public static class Sentry
        {
            long   sentryId;
            byte[] sentryCert;
            String host;
            int    port;
            int    protocolVersion;

            Sentry() {
            }

            Sentry(long sentryId, byte[] sentryCert, String host, int port, int protocolVersion) {
                this.sentryId = sentryId;
                this.sentryCert = sentryCert;
                this.host = host;
                this.port = port;
                this.protocolVersion = protocolVersion;
            }
        }
    }
    /**
     * Null means no tunneling; every lookup then finds no rule. A config is published only once it
     * is complete.
     */
    static volatile TunnelConfig config = null;

    /**
     * Parses the tunneling configuration rows of the cursor (headers, rules, Sentries and the
     * client certificate).
     * 
     * @param c the cursor of columns containing the tunneling rules and Sentry information
     * @return boolean indicating whether or not we successfullly received and parsed the
     *         configuration
     */
    public static boolean loadConfig(Cursor c) 
    {
        // Outside secure mode this returns false and leaves the published config untouched, unlike
        // the failure paths below.
        if (!LockSmithWrapper.isSecureMode()) return false;
        
        Logger.d(LOG_TAG, "Received tunneling config from SAM");
        // The new config is built in this local, which hides the field, and published once it is
        // complete, so other threads keep the previous one meanwhile. Every failure path below
        // sets the field to null, so an old config is never kept after a failed load.
        TunnelConfig config = new TunnelConfig();

        String type;
        String key;

        int index;
        String value;

        // Sentries are gathered by row index first and keyed by sentryId only after every row is
        // read, because the id row of a Sentry may come after its other rows.
        ArrayList<Sentry> new_sentries = new ArrayList<Sentry>();


        // Each row sets one field of one entry. An entry is created only when its index equals the
        // current list size, so indexes must rise from 0 without gaps. A larger index makes get
        // throw IndexOutOfBoundsException, which leaves this method.
        while (c.moveToNext()) {
            type  = c.getString(0);
            index = c.getInt(1);
            key   = c.getString(2);

            // One keyless row throws away the whole policy, including any config published
            // earlier.
            if (key == null) {
                Logger.d(LOG_TAG,"Found row with no key, ignoring Tunneling policy");
                TunnelManager.config = null;
                return false;
            }
            
            if (type == null) { // Root level config
                if (KEY_CLIENT_CERT.equals(key)) {
                    value   = c.getString(3);
                    // The value is Base64 text. A malformed value makes Base64.decode throw
                    // IllegalArgumentException, which is not caught here.
                    config.clientCert = Base64.decode(value, Base64.DEFAULT);
                } else if (KEY_CLIENT_CERT_PASSWORD.equals(key)) {
                    config.clientCertPassword = c.getString(3);
                } else {
                    Logger.d(LOG_TAG,"Unknown key in Tunneling policy : "+key);
                }
            } else { // Taking care of headers, rules and sentries.
            	Header currentHeader;
                if (KEY_HEADER_LINES.equals(type)) {
                    // Header rows with index 0 create the first header and fill its key or value,
                    // and a row with index 1 then creates the second one.
                    if (index == config.headers.size()) {
                    	config.headers.add(new Header());
                    }
                    currentHeader = config.headers.get(index);
                    if (KEY_HEADER_KEY.equals(key)) {
                        currentHeader.key = c.getString(3);
                    } else if (KEY_HEADER_VALUE.equals(key)) {
                        currentHeader.value = c.getString(3);
                    } else {
                        Logger.d(LOG_TAG,"Header : Unknown key in Tunneling policy : "+key);
                    }
                } else if (KEY_RULES.equals(type)) {
                	Rule currentRule;
                    if (index == config.rules.size()) {
                        config.rules.add(new Rule());
                    }
                    currentRule = config.rules.get(index);
                    if (KEY_SERVICE.equals(key)) {
                        currentRule.service = c.getString(3);
                    } else if (KEY_DOMAIN_REGEX_PATTERN.equals(key)) {
                        // The pattern is lower-cased and split on '*', keeping the stars as
                        // tokens. Each star becomes ".*" and each other piece is quoted literally.
                        // For example "*.example.com" becomes ".*\Q.example.com\E", which matches
                        // "mail.example.com" but not "example.com".
                        currentRule.regex = c.getString(3).toLowerCase();
                        StringTokenizer st = new StringTokenizer(currentRule.regex,"*",true);
                        StringBuilder sb = new StringBuilder();
                        String token;
                        while (st.hasMoreTokens()) {
                            token = st.nextToken();
                            if (token.equals("*"))
                                token = ".*";
                            else
                                token = Pattern.quote(token);
                            sb.append(token);
                        }
                        currentRule.regex = sb.toString();
                        try {
                            // The match result itself does not matter; running it forces the
                            // pattern to compile, and only a thrown exception affects the outcome.
                            if ("catch_invalid_regex".matches(currentRule.regex)) {
                                Logger.i(LOG_TAG,"Valid tunneling regex");
                            }
                        }
                        catch (Exception e) {
                            Logger.e(LOG_TAG,"Tunneling config with invalid regex "+currentRule.regex+"received.");
                            // The rule is dropped from the list on a compile failure, so it never
                            // reaches the published config.
                            config.rules.remove(index);
                        }
                    } else if (KEY_SENTRY_ID.equals(key)) {
                        // This is the long integer keyword for the sentryId
                        currentRule.sentryId = c.getLong(3);
                    } else if (KEY_PORT.equals(key)) {
                        // An explicit port row overrides the -1 sentinel, so no default is applied
                        // to this rule afterwards.
                        currentRule.port = c.getInt(3);
                    } else {
                        Logger.d(LOG_TAG,"Rule : Unknown key in Tunneling policy : "+key);
                    }
                } else if (KEY_SENTRIES.equals(type)) {
                    // Sentry rows follow the same index-equals-size creation rule as headers and
                    // rules.
                    if (index == new_sentries.size()) {
                        new_sentries.add(new Sentry());
                    }
                    Sentry currentSentry = new_sentries.get(index);
                    if (KEY_SENTRY_ID.equals(key)) {
                        currentSentry.sentryId = c.getLong(3);
                    } else if (KEY_EXTERNAL_HOST_NAME.equals(key)) {
                        currentSentry.host = c.getString(3);
                    } else if (KEY_EXTERNAL_PORT.equals(key)) {
                        currentSentry.port = c.getInt(3);
                    } else if (KEY_SENTRY_CERT.equals(key)) {
                        value                = c.getString(3);
                        // Holds the encoded Sentry certificate, which matchesSentryCert later
                        // compares byte for byte with the certificate the Sentry presents.
                        currentSentry.sentryCert = Base64.decode(value, Base64.DEFAULT);
                    } else if (KEY_PROTOCOL_VERSION.equals(key)) {
                        currentSentry.protocolVersion = c.getInt(3);
                    } else {
                        Logger.d(LOG_TAG,"Sentry : Unknown key in Tunneling policy : "+key);
                    }
                }
            } 
        }

        // Rules without a port get a default one: 0 (any) for the <ANY> services, 80 otherwise

        for (int i=0;i<config.rules.size();i++) {
                // Example: a rule with service "<ANY>" and no port row gets 0 and matches every
                // port, while a rule with service "web" and no port row gets 80.
                Rule currentRule = config.rules.get(i);
                if (currentRule.port == -1) {
                    String srv = currentRule.service;
                    if (srv.equals(ANY_HOST) || srv.equals(TCP_ANY_HOST) || srv.equals(CIFS_ANY_HOST)) {
                        currentRule.port = 0;
                    } else {
                        currentRule.port = 80;
                    }
                }
                // currentRule is the same object already in the list, so this stores it back
                // unchanged.
                config.rules.set(i,currentRule);
        }

        
        // A Sentry with no id row is keyed under 0. With duplicate ids, the later Sentry replaces
        // the earlier one in the map.
        for (Sentry s : new_sentries) {
            config.sentries.put(s.sentryId, s);
        }

        // A missing client certificate is only logged. The load goes on, and innerCert stays null.
        if (config.clientCert == null) {
            Logger.e(LOG_TAG,"Client certificate not present in tunneling config");
        }
        else {
            // Parses the PKCS#12 client certificate with its password into innerCert, which is
            // null when parsing fails.
            ensureClientCert(config);
        }


        // A factory that fails here stays null, and getTunnelScheme, tunnelRequest and
        // connectTunneledSocket try to create it again on demand.
        for (TunnelConfig.Rule r: config.rules)
        {
            try
            {
                // Each rule gets its own factory, built from the shared client certificate and the
                // rule's sentryId.
                r.setSocketFactory(new ApacheTunnelSocketFactory(config.clientCert, config.clientCertPassword, r.sentryId));
            }
            catch (Exception e)
            {
                Logger.d(LOG_TAG,"Unable to create SSL socket factory: "+e.getMessage());
                e.printStackTrace();
            }
        }


        // Will signal that no tunneling config can be found by making it null
        if ((config.sentries != null && config.sentries.size() == 0) ||
        	(config.rules != null && config.rules.size() == 0)) {
            // An empty Sentry map or an empty rule list fails the load and also clears any config
            // published earlier.
            Logger.d(LOG_TAG,"Received bad tunneling config: "+config.sentries+"   "+config.rules);
            TunnelManager.config = null;
            return false;
        }
        // Publishing replaces the whole object in one write. Clearing certCache makes later
        // inner-certificate lookups query the provider again.
        TunnelManager.config = config;
        certCache.clear();
        return true;
    }

    // Compares the certificate presented by a Sentry with the Sentry certificate from the config
    public static boolean matchesSentryCert(long sentryId, X509Certificate sentryCert) throws CertificateEncodingException {

        // Reads the published config directly, so it needs a loaded config that has this sentryId.
        // Without one the lookup throws NullPointerException. A Sentry without a certificate is
        // always rejected.
        if (config.sentries.get(sentryId).sentryCert == null || config.sentries.get(sentryId).sentryCert.length == 0) {
            Logger.d(LOG_TAG,"Config with no sentry cert, ignoring connection");
            return false;
        }
        
        // Compares the configured bytes with the peer certificate's encoded form, so any
        // difference in encoding fails the match.
        return Arrays.equals(config.sentries.get(sentryId).sentryCert, sentryCert.getEncoded());
    }


    /**
     * Patterns match on the IP and port are used to figure out if a certain connection should be
     * sent through tunneling configured for this device.
     * 
     * @param target The url to check.
     * @return Whether or not the URL matched the tunneling rules.
     */
    public static boolean isTunneledUrl(String target) {
        try 
        {
            // A string that cannot be parsed as a URL is reported as not tunneled rather than
            // throwing.
            URL url = new URL(target);
            return findRuleForUrl(url) != null; 
        }
        catch (MalformedURLException e)
        {
            Logger.e(LOG_TAG, "can't parse url", e);
            return false;
        }
    }

    /**
    * Match a URL to a Rule as per Sentry configuration.
    * @param url the URL to match
     * @return TunnelConfig.Rule corresponding to URL. If null, the URL is not tunneled.
     */
    static TunnelConfig.Rule findRuleForUrl(URL url) 
    {
        URI originalUri = null;
        try
        {
            // toURI fails for URLs with characters that a URI does not allow, such as spaces.
            originalUri = url.toURI();
        }
        catch (URISyntaxException e)
        {
            try
            {
                // The fallback builds the URI from the URL's parts with the multi-argument
                // constructor, which quotes characters that are not allowed.
                originalUri = new URI(url.getProtocol(), url.getAuthority(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            }
            catch (java.net.URISyntaxException e1)
            {
                Logger.d(LOG_TAG,"URIException when retriving URI from HttpMethod, ignoring tunneling policy check");
                e1.printStackTrace();
            }
        }
        
        // When both conversions fail, the URL is treated as not tunneled.
        return originalUri != null ? findRuleForUri(originalUri) : null;        
    }

    private static TunnelConfig.Rule findRuleForUri(URI originalUri)
    {
        // Matches only non-TCP rules, and the port is checked.
        return findMatchingRule(originalUri.getHost(), originalUri.getPort(), originalUri.getScheme(), false, false);
    }

    /**
     * Match HTTP parameters to a rule as per Sentry configuration.
     * 
     * @param host the host to match
     * @param port the port to match
     * @param scheme the schme to match
     * @param tcpOnly only TCP Rules will be matched if true, only non-TCP Rules otherwise
     * @param ignorePort when true, ports will be ignored when attempting to match the Rule
     * @return TunnelConfig.Rule corresponding to the match, or null if no match.
     */

    private static TunnelConfig.Rule findMatchingRule(String host, int port, String scheme, boolean tcpOnly, boolean ignorePort)
    {
        // The config is read once, so a refresh that drops it meanwhile can't null it between the
        // check and its use. The getters below do the same.
        TunnelConfig config = TunnelManager.config;
        
        // Without a published config, every lookup finds no rule, so traffic goes untunneled.
        if (config == null) {
            Logger.d(LOG_TAG,"Tunneling policy not present");
            return null;
        }
        
        TunnelConfig.Rule rule = null;
         if (port == -1 && scheme != null) { // A URI that doesn't specify a port number returns -1
                                            // from URI.getPort(), so derive it from the scheme.
            if (scheme.toLowerCase().equals("https")) {
                port = 443;
            } else if (scheme.toLowerCase().equals("http")) {
                port = 80;
            }
        }
        
         // A URI with no host, such as an opaque one, never matches.
         if (host == null) {
             return null;
         }

        // Lower-casing matches loadConfig, which lower-cased the patterns, so host matching
        // ignores case.
        String currentHost = host.toLowerCase();

        for (TunnelConfig.Rule r : config.rules) {
    	    // String.matches needs the whole host to match. The first rule in config order that
    	    // passes the host and port checks decides the result. When its kind is not the one
    	    // requested, the loop breaks and null is returned, so later rules are not tried. For
    	    // example, with a TCP ".*" rule listed before a web ".*" rule, an HTTP lookup gets
    	    // null.
    	    if (currentHost.matches(r.regex) && (ignorePort || r.port <= 0 || port == r.port)) {
                    if (tcpOnly) {
                        if (r.isTcp()) {
                            Logger.d(LOG_TAG, "Using TCP tunnel rule (" + host + ":" + port + ").");
                        } else {
                            break;
                        }
                    } else {
                        if (r.isTcp()) {
                            break;
                        } else {
                            Logger.d(LOG_TAG, "Using non-TCP tunnel rule (" + host + ":" + port + ").");
                        }
                    }
                    rule = r;
                    break;
            }
        }            
                
        return rule;
    }
    
    /**
     * If a given URL for a connection matches rule that was found from the Sentry, we will return
     * the Sentry information. This information is used to reconstruct the URL connection through
     * the Sentry.
     * 
     * @param host the host name
     * @param port the port number
     * @return the Sentry information if the originalURL matches a rule
     */
    static TunnelConfig.Sentry findSentry(String host, int port)
    {
        // Reads the field once so the Sentry lookup below uses the same config as the match.
        TunnelConfig config = TunnelManager.config;
        if (config == null) {
            return null;
        }
        
        // The scheme is inferred only for 80 and 443. For other ports it stays null, and the given
        // port is matched as it is.
        String scheme = null;
        if (port == 80) {
            scheme = "http";
        }
        else if (port == 443) {
            scheme = "https";
        }
        
        TunnelConfig.Rule rule = findMatchingRule(host, port, scheme, false, false);
        // A rule whose sentryId has no Sentry in the map also gives null.
        return (rule != null) ? config.sentries.get(rule.sentryId) : null;
    }


    private static URLConnection openTunneledConnection(URL url, TunnelConfig.Rule rule) throws IOException {
        Logger.d(LOG_TAG, "Tunneling URL request");

        // TunnelConnection works out the Sentry URL, the tunnel headers, a pinned socket factory
        // and a host name check for this rule.
        TunnelConnection tc = new TunnelConnection(url, rule);
        // The Sentry URL always has the "https" protocol, so the cast holds for the platform's
        // default handler.
        HttpsURLConnection conn = (HttpsURLConnection) tc.url.openConnection();

        // The config headers and the tunnel headers are set as request properties before the
        // caller gets the connection.
        for (Map.Entry<String, String> e : tc.headers.entrySet())
            conn.addRequestProperty(e.getKey(), e.getValue());

        conn.setSSLSocketFactory(tc.socketFactory);
        // The verifier accepts only the Sentry's own host name, so the certificate must match that
        // host rather than the original target.
        conn.setHostnameVerifier(tc.hostnameVerifier);

        return conn;
    }

    /**
     * Queries the tunneling configuration and loads it.
     */
    public static void refreshConfig() {
        // With no app context or outside secure mode, nothing is queried and the current config is
        // kept.
        if (LockSmithWrapper.appContext == null) return;
        if (!LockSmithWrapper.isSecureMode()) return;
        
        ContentResolver resolver = LockSmithWrapper.appContext.getContentResolver();

        // The projection carries the package name as the query's argument, not column names.
        String[] projection = { LockSmithWrapper.appContext.getPackageName() };
        String selection = null;
        String selectionArgs[] = null;

        Cursor c = resolver.query(LockSmithWrapper.TUNNELING_URI, projection, selection,
            selectionArgs,
            null);

        // A null cursor clears the published config, so tunneling stops.
        if (c == null) {
            Logger.d(LOG_TAG,"Received null tunneling config");
            config = null;
            return;
        }
        // The result of loadConfig is not checked. The native step below runs anyway and reads
        // whatever config is now published, or null.
        loadConfig(c);
        c.close();
        if (!TransformerLibs.isTransformDisabled() && JNIUtils.USE_FUNCTION_PATCHING) {
                // With an inner certificate, the native side gets its encoded certificate, its
                // encoded key and false. Without one, it gets the whole PKCS#12 data, the password
                // bytes and true. Without a config, it gets null, null and false.
                boolean patchedSentry = JNIUtils.nativeSetupSentryCerts
                		(getClientCertBytes(), getClientPrivateKeyBytes(), hasNoInnerCert());
                if (!patchedSentry) {
                    Logger.w(TunnelManager.LOG_TAG, "Unable to set sentry certs");
                }               
        }
    }

    public static void setSslSocketFactory(HttpsURLConnection conn, javax.net.ssl.SSLSocketFactory sf)
    {
        // When the connection already has a PinnedSocketFactory, which openTunneledConnection
        // sets, a later factory from the caller is ignored so the pinned one stays.
        if (conn.getSSLSocketFactory() != null && conn.getSSLSocketFactory() instanceof PinnedSocketFactory) {
            Logger.d(LOG_TAG,"Ignore HttpsURLConnection setSSLSocketFactory call");
            return;
        }
        else {        
            conn.setSSLSocketFactory(sf);
        }
    }



    public static URLConnection openConnection(URL url) throws IOException {
    
        TunnelConfig.Rule rule = findRuleForUrl(url);

        URLConnection connection;
        if (rule == null) {
            // A URL that matches no rule opens exactly as it would without tunneling.
            connection = url.openConnection();
        } else {    
            connection = openTunneledConnection(url, rule);
        }
        return connection;
    }

    public static URLConnection openProxiedConnection(URL url, Proxy proxy) throws IOException {
    
        TunnelConfig.Rule rule = findRuleForUrl(url);

        URLConnection connection;
        if (rule == null) {
            connection = url.openConnection(proxy);
        } else {    
            // A tunneled URL is opened through the Sentry, and the proxy is not used.
            connection = openTunneledConnection(url, rule);
        }
        return connection;
    }

    static class TunnelClient extends DefaultHttpClient 
    {
        public TunnelClient() 
        {
        }
    
        static HttpContext buildContext(HttpClient client)
        {
            // Copies the client's auth schemes, cookie specs, cookie store and credentials
            // provider into a fresh context. Because the same context is reused, the hops of a
            // followed redirect chain share cookies and credentials.
            if (client instanceof AbstractHttpClient)
            {
                HttpContext context = new BasicHttpContext();
                AbstractHttpClient aclient = (AbstractHttpClient) client;
                context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, aclient.getAuthSchemes());
                context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, aclient.getCookieSpecs());
                context.setAttribute(ClientContext.COOKIE_STORE, aclient.getCookieStore());
                context.setAttribute(ClientContext.CREDS_PROVIDER, aclient.getCredentialsProvider());
                return context;
            }
            else
            {
                // A throwaway TunnelClient is made only to create a default context, because
                // createHttpContext is reachable from this subclass.
                return new TunnelClient().createHttpContext();
            }
        }
    }

    static class TunnelConnection
    {
        public final URL url;
        public final Map<String, String> headers;
        public final PinnedSocketFactory socketFactory;
        public final HostnameVerifier hostnameVerifier;
        
        public TunnelConnection(final URL url, TunnelConfig.Rule rule) throws IOException {
            // Reads the published config directly, so it needs a config with a Sentry for this
            // rule.
            Sentry s = config.sentries.get(rule.sentryId);
            final String host = s.host;
            this.url = new URL("https", host, s.port, url.getFile());

            // Config headers go in first, so a config header with the same name as a tunnel header
            // is replaced by the tunnel value.
            headers = new HashMap<String, String>();
            for (Header h: config.headers) {
                headers.put(h.key, h.value);
            }
            headers.put(ORIGINAL_URL_HEADER, url.toString());
            headers.put(SERVICE_NAME_HEADER, rule.service);
            headers.put(TUNNEL_VERSION_HEADER, Integer.toString(s.protocolVersion));

            // Each connection gets a new pinned factory built from the config's client certificate
            // and this rule's Sentry.
            socketFactory = new PinnedSocketFactory(config.clientCert, config.clientCertPassword, rule.sentryId); 

            hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sess) {
                    // The check is an exact, case-sensitive string comparison with the Sentry host
                    // from the config.
                    return hostname.equals(host);
                }
            };
        }
    }


    // HTTP Client support

    public static Object getTunnelAttribute(HttpContext ctx, String id)
    {
        // The attribute is only present while tunnelRequest has rewritten the request of this
        // context. In that case the target host and the request are reported as the original ones.
        Object original = ctx.getAttribute(REQUEST_ATTRIBUTE);
        if (original != null)
        {
            URI uri = (URI) original;
    
            if (ExecutionContext.HTTP_TARGET_HOST.equals(id))
            {
                Object target_host = ctx.getAttribute(id);
                if (target_host instanceof HttpHost)
                {
                    // Builds the original host from the saved URI, so its port is -1 when that URI
                    // had none.
                    target_host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
                }
                return target_host;
            }
            else
            if (ExecutionContext.HTTP_REQUEST.equals(id))
            {
                Object target_req = ctx.getAttribute(id);
                if (target_req instanceof HttpRequestBase)
                {
                    ((HttpRequestBase) target_req).setURI(uri);
                }
                return target_req;
            }
        }
    
        // Other attribute ids, and contexts without a tunneled request, are passed straight
        // through.
        return ctx.getAttribute(id);
    }

    public static Socket connectTunneledSocket(SocketFactory sf,
                                               Socket socket,
                                               String host, int port, InetAddress local_address, int local_port,
                                               HttpParams params) throws IOException
    {
        try {
            // The scheme is null here, so a port of -1 is not derived from a scheme and only
            // matches rules with port 0.
            TunnelConfig.Rule rule = findMatchingRule(host, port, null, false, false);
            if (rule != null)
            {
                Logger.d(LOG_TAG,"Tunneling connectSocket request");
                Sentry sentry = config.sentries.get(rule.sentryId);
                // The socket is connected to the Sentry's host and port instead of the requested
                // ones, through the rule's tunnel factory.
                return ensureSocketFactory(rule).connectSocket(socket, sentry.host, sentry.port, local_address, local_port, params);
            }
            // Hosts that match no rule are connected through the caller's own factory with the
            // original host and port.
            return sf.connectSocket(socket, host, port, local_address, local_port, params);
        } catch (IOException e) { e.printStackTrace(); throw e; }
    }


    /**
     * The rule's socket factory; one that failed to build in loadConfig is built again here.
     */
    private static ApacheTunnelSocketFactory ensureSocketFactory(TunnelConfig.Rule rule) throws IOException
    {
        // Uses the published config's certificate and password. A build failure reaches the caller
        // as an IOException carrying the cause.
        if (rule.getSocketFactory() == null) {
            try {
                rule.setSocketFactory(new ApacheTunnelSocketFactory(config.clientCert, config.clientCertPassword, rule.sentryId));
            }
            catch (Exception e) {
                throw new IOException("Unable to create SSL socket factory", e);
            }
        }
        return rule.getSocketFactory();
    }

    public static void shutdownInput(Socket s) throws IOException
    {
        if (!(s instanceof SSLSocket) || (config == null)) // SSL sockets are left open while a tunneling config is present
        {
            s.shutdownInput();
        }
    }

    public static void shutdownOutput(Socket s) throws IOException
    {
        if (!(s instanceof SSLSocket) || (config == null)) // SSL sockets are left open while a tunneling config is present
        {
            s.shutdownOutput();
        }
    }

    private static void ensureClientCert(TunnelConfig config) 
    {
        // innerCert ends up null when the PKCS#12 data cannot be parsed with the given password.
        if (config != null && config.clientCert != null)
        {
            config.innerCert = parsePkcs12WithStringPassword(config.clientCert, config.clientCertPassword);
        }
    }

    
    public static HashMap<String, byte[]> getInnerTunnelCerts(String serviceID) 
    {
        byte []passwordContent = null;
        
        byte []password;
        
        // The provider is queried only on a cache miss. The projection carries the wrapper
        // version, the package name and the service ID as the query's arguments.
        if (certCache.containsKey(serviceID) == false) {
            ContentResolver resolver=LockSmithWrapper.appContext.getContentResolver();
    
            String[] projection={String.valueOf(JNIUtils.WRAPPER_VERSION),     LockSmithWrapper.appContext.getPackageName(), serviceID};
            String selection=null;
            String selectionArgs[]=null;
    
            Cursor c = resolver.query(LockSmithWrapper.INNER_TUNNEL_CERT_URI, projection, selection, selectionArgs, null);
    
            if (c == null) {
                Logger.d(LOG_TAG,"Did not receive inner tunner cert");
                return null;
            }
    
            String encodedCert;
            // The first row's column 0 must hold the Base64 certificate, and the next row's column
            // 0 the password blob. With fewer than two rows, nothing is cached and the result is
            // null.
            if (c.getCount() > 1) {
                c.moveToNext();
                encodedCert = c.getString(0);
                c.moveToNext();
                password = c.getBlob(0);
                c.close();
                if (null == password) {
                    password = "".getBytes();
                }
                passwordContent = password;
    
                if (null == encodedCert)
                {
                    Logger.e(LOG_TAG, "Failed to get inner tunnel cert");
                    // A missing certificate string caches nothing, so the next call queries the
                    // provider again.
                    return null; // Nothing to do until the inner tunnel cert is received.
                }
                byte[] keybuf = null;
                try
                {
                    // A malformed Base64 string is caught here and, like a missing one, leaves
                    // nothing cached.
                    keybuf = Base64.decode(encodedCert, Base64.DEFAULT);
                }
                catch(IllegalArgumentException e)
                {
                    Logger.e(LOG_TAG,"Failed to decode inner tunnel cert");
                    return null;
                }
                
                // The parse result is cached even when it is null, which marks this service as
                // looked up.
                certCache.put(serviceID, parsePkcs12WithBytesPassword(keybuf, passwordContent));
                // The password bytes are zeroed once parsing is done. passwordContent and password
                // refer to the same array.
                Arrays.fill(passwordContent, (byte)0);
            }
            else {
                Logger.d(LOG_TAG,"Failed to retrieve inner tunnel cert and password.");
                c.close();
            }
        } 

        // The returned map has "InnerCert" (the encoded certificate) and "InnerCertPrivKey" (the
        // encoded private key). When the entry or either part is missing, the result is null.
        PrivateKeyEntry pke = certCache.get(serviceID);
        
        if (null != pke && null != pke.getCertificate() && null != pke.getPrivateKey()) {

            try { 
                byte[] certEnc  = pke.getCertificate().getEncoded();
                byte[] pkeyEnc  = pke.getPrivateKey().getEncoded();
                HashMap<String, byte[]> certInfo = new HashMap<String,byte[]>();
                certInfo.put("InnerCert", certEnc);
                certInfo.put("InnerCertPrivKey", pkeyEnc);
                return certInfo;
            }
            catch(Exception e) {
                Logger.e(LOG_TAG, "Exception when parsing cerificate: "+e.getMessage());
                e.printStackTrace();
                return null; 
            }
        }
        else  {
            return null;
        }
    }
    
    private static PrivateKeyEntry parsePkcs12WithBytesPassword(byte[] pkcs12, byte[] pass) {
        char[] chars=null;
        if (pass != null) {
            // The password bytes are decoded as UTF-8 into chars. Only this char copy is zeroed
            // here, and the caller zeroes the byte array.
            chars=CharUtils.decodeUtf8(pass);
        }
        PrivateKeyEntry pke = parsePkcs12Entry (pkcs12, chars);
        if (chars != null) Arrays.fill(chars,'\0');
        return pke;
    }

    private static PrivateKeyEntry parsePkcs12WithStringPassword(byte[] pkcs12, String pass) {
        char[] chars=null;
        if (pass != null) {
          // toCharArray makes a separate array, which is zeroed after parsing. The String itself
          // stays in memory.
          chars=pass.toCharArray();
        }
        PrivateKeyEntry pke = parsePkcs12Entry (pkcs12, chars);
        if (chars != null) Arrays.fill(chars,'\0');
        return pke;
    }

    // Callers of this function should zero the password array as soon as possible to reduce the
    // window in which it is in memory.
    private static PrivateKeyEntry parsePkcs12Entry(byte[] pkcs12, char[]  pass) {
        KeyStore ks;
        KeyStore.PasswordProtection keyPassword;
        Enumeration<String>    aliases;
        String alias;
        Entry entry;

        try {
            // Loads the PKCS#12 store with the password, then returns the first alias whose entry
            // is a private key entry, using the same password to unlock that entry.
            ks = KeyStore.getInstance("pkcs12");
            ks.load(new ByteArrayInputStream(pkcs12),pass);
            aliases = ks.aliases();
            if (aliases != null) {
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    keyPassword = new KeyStore.PasswordProtection(pass);
                    entry = ks.getEntry(alias, keyPassword);

                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        return (KeyStore.PrivateKeyEntry) entry;
                    }
                }
            }
        }
        catch(IOException e){
            // Every failure, including a wrong password or data that is not PKCS#12, is logged and
            // ends in a null result.
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch(KeyStoreException e){
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch (NoSuchAlgorithmException e) {
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch (CertificateException e) {
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch (UnrecoverableEntryException e) {
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch (ClassCastException e) {
            Logger.e(LOG_TAG,"parsePKCS12: "+e);
        }
        catch (Exception e) {
            Logger.e(LOG_TAG,"parsePrivateKey: "+e);
        }

        return null;
    }

    private static byte[] getClientCertBytes() {
      TunnelConfig config = TunnelManager.config;
      byte[] clientCert = null;
          if (config != null) {
              // Without an inner certificate, the whole PKCS#12 data is returned and the password
              // goes with it through getClientPrivateKeyBytes. With one, only the encoded
              // certificate is returned.
              if (config.innerCert == null) {
                  // Without an inner cert the complete certificate (and its password) is sent
                  clientCert = config.clientCert;
            }
            else {
                  try {
                      clientCert = config.innerCert.getCertificate().getEncoded();
                  }
                  catch (CertificateEncodingException e) {
                      Logger.d(LOG_TAG,"Client Cert: "+e);
                    // An encoding failure yields null rather than falling back to the PKCS#12
                    // data.
                    clientCert = null;
                  }
            }
        }
      return   clientCert;
  }

    private static byte[] getClientPrivateKeyBytes() {
        TunnelConfig config = TunnelManager.config;
        byte[] pkeyEnc = null;
        if (config != null) {
            // Returns the encoded inner private key when an inner certificate exists, else the
            // UTF-8 password bytes, else null.
            if (config.innerCert != null) {
                pkeyEnc = config.innerCert.getPrivateKey().getEncoded();
            }
            else
              if (config.clientCertPassword != null) {
                pkeyEnc = config.clientCertPassword.getBytes(StandardCharsets.UTF_8);
            }
        }
        return pkeyEnc;
    }

    private static boolean hasNoInnerCert() {
      TunnelConfig config = TunnelManager.config;
      // This is false when there is no config at all, so callers can tell that case apart from a
      // config without an inner certificate.
      boolean res = false;
      if (config != null && config.innerCert == null) {
            res = true;
        }
      return res;
  }

  
    public static String getHeaderValue(String headerName) {
        // Returns null both when there is no config and when no header has that name.
        TunnelConfig config = TunnelManager.config;
        if (config != null)
            return config.getHeaderValue(headerName);
        return null;
    }


    /**
     * Obtain service information from Sentry Tunnel configuration record. Only TCP rules are matched.
     * 
     * @param host hostname of the URL
     * @param port port number
     * @param ignorePort when true, ports are ignored when matching the rule
     * 
     * @return {@code HashMap<String, String>} populated with service information.  NULL if service not found.
     */
    public static HashMap<String, String> getServiceInfo(String host, int port, boolean ignorePort) {
        if (host == null) {
            return null;
        }
        
        HashMap<String, String> serviceInfoMap = null;
        // Matches TCP rules only. The scheme is null, so a port of -1 stays -1 unless ignorePort
        // skips the port check.
        TunnelConfig.Rule rule = findMatchingRule(host, port, null, true/*tcpOnly*/, ignorePort);
        if (rule != null)
        {
            // Reads the published config directly for the Sentry of the matched rule.
            Sentry sentry = config.sentries.get(rule.sentryId);
			serviceInfoMap = new HashMap<String, String>();
			// The map's values are strings: the service, the decimal sentryId, and the Sentry's
			// host and port.
			serviceInfoMap.put("ServiceName", rule.service);
			serviceInfoMap.put("SentryId", Long.toString(rule.sentryId));
			serviceInfoMap.put("SentryHostName", sentry.host);
			serviceInfoMap.put("SentryPort", Integer.toString(sentry.port));
        }

        return serviceInfoMap;
    }


    /**
     * Obtain the encoded certificate of a Sentry from the tunnel configuration.
     * 
     * @param sentryId id of the Sentry
     * 
     * @return {@code byte[]} containing the Sentry certificate, or null if not found.
     */
    public static byte[] getSentryCertificate(long sentryId) {
        TunnelConfig config = TunnelManager.config;
        if (config != null){
            // Returns the array held by the config itself, not a copy.
            Sentry sentry = config.sentries.get(sentryId);
            if (sentry != null) {
                return sentry.sentryCert;
            }
        }
        
        return null;
    }
    
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException, HttpException 
    {
        // All four public execute variants go through executeWithRedirects, so tunneling and
        // redirect handling are the same for each.
        return executeWithRedirects(client, request, null);
    }

    public static HttpResponse executeWithContext(HttpClient client, HttpUriRequest request, HttpContext ctx) throws IOException, HttpException 
    {
        return executeWithRedirects(client, request, ctx);
    }

    public static <T extends Object> T executeHandledWithContext(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext ctx) throws IOException, HttpException 
    {
        return executeWithHandler(client, request, ctx, handler);
    }

    public static <T extends Object> T executeHandled(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, HttpException 
    {
        return executeWithHandler(client, request, null, handler);
    }

    public static <T extends Object> T executeWithHandler(HttpClient client, HttpUriRequest request, HttpContext ctx, ResponseHandler<? extends T> handler) throws IOException, HttpException {

        // The null check comes before the request is sent, so a missing handler never sends
        // anything.
        if (handler == null) {
            throw new IllegalArgumentException("Response handler must not be null.");
        }
        
        HttpResponse response = executeWithRedirects(client, request, ctx);
        
        T result;
        try {
            // If the handler fails, the body is consumed so the connection can be freed. The error
            // is then rethrown by type, and any other checked throwable is wrapped in
            // UndeclaredThrowableException.
            result = handler.handleResponse(response);
        } catch (Throwable t) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (Throwable t2) {
                    Logger.d(LOG_TAG,
                            "Error consuming content after an exception.", t2);
                }
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            throw new UndeclaredThrowableException(t);
        }

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // On success, any body the handler left unread is consumed before the result is
            // returned.
            entity.consumeContent();
        }

        return result;
    }

    public static HttpResponse executeWithRedirects(HttpClient client, HttpUriRequest request, HttpContext ctx) throws IOException, HttpException 
    {
        HttpUriRequest currentRequest = request;
        HttpContext currentContext = ctx;

        boolean redirectable = HttpClientParams.isRedirecting(client.getParams());

        Object requestHandleRedirects = request.getParams().getParameter(ClientPNames.HANDLE_REDIRECTS);
        // A HANDLE_REDIRECTS value set on the request overrides the client's redirecting setting.
        boolean handleRedirects = requestHandleRedirects != null ? ((Boolean)requestHandleRedirects).booleanValue() : redirectable;
        if (handleRedirects) 
        {
            // The limit is the client's MAX_REDIRECTS, falling back to the request's value and
            // then to 100.
            int maxRedirects = client.getParams().getIntParameter(ClientPNames.MAX_REDIRECTS,
                request.getParams() != null 
                    ? request.getParams().getIntParameter(ClientPNames.MAX_REDIRECTS, 100)
                    : 100);
            if (ctx == null) {
                // A context is needed so the loop can read the connection and redirect state after
                // each execute.
                currentContext = TunnelClient.buildContext(client);
            }
            try {
                DefaultRedirectHandler handler = new DefaultRedirectHandler();

                // The rule of the previous hop, used below to decide whether its connection may be
                // reused for the next one.
                TunnelConfig.Rule lastRule = findRuleForUri(request.getURI());
                // Redirects are followed here instead of by the client, so that each
                // redirected request is tunneled through the right service.
                if (requestHandleRedirects != null) {
                    // The client's own redirect following is turned off on the same level the
                    // setting was read from. The finally block turns it back on.
                    request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
                }
                else {
                    try {
                        client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
                    }
                    catch (UnsupportedOperationException e2)
                    {
                      Logger.w(LOG_TAG,"Unable to disable redirects on client "+e2);
                    }
                }

                for (int counter = 0; ; ) {
                    URI oldUri = currentRequest.getURI();
                    // tunnelRequest may rewrite the request's URI in place to the Sentry, so the
                    // original URI is put back right after execute.
                    HttpResponse response = client.execute(tunnelRequest(currentRequest, client, currentContext), currentContext);
                    ((HttpRequestBase)currentRequest).setURI(oldUri);
    
                    // A response that asks for no redirect ends the loop, and the caller then owns
                    // its connection and body.
                    if (!handler.isRedirectRequested(response, currentContext)) { // Loop exit condition
                        return response;
                    }
    
                    counter++;
                    // With maxRedirects of 100, the 101st redirect throws.
                    if (counter > maxRedirects) {
                        throw new RedirectException("Maximum redirects ("+ maxRedirects + ") exceeded");
                    }
    
                    HttpParams oldParams = currentRequest.getParams();
                    // Relative locations are resolved against the context's target, which may be
                    // the rewritten tunnel host.
                    URI redirect = handler.getLocationURI(response, currentContext);

                    if ("tunnel".equals(redirect.getScheme())) {
                        redirect = buildTunnelUri(oldUri, null/*scheme*/, null/*userInfo*/, null/*host*/, 0/*port*/, redirect.getRawPath(), redirect.getRawQuery(), redirect.getRawFragment());
                    }
                    // Every redirect is followed as a GET. The original request's headers are
                    // copied, including any tunnel headers that tunnelRequest added in place on
                    // the first hop. Those headers are stripped whenever that hop was tunneled, so
                    // the next tunnelRequest call adds the ones for the new target.
                    currentRequest = new HttpGet(redirect);
                    // The previous hop's params and the first request's headers carry over to the
                    // redirected GET.
                    currentRequest.setParams(oldParams);
                    currentRequest.setHeaders(request.getAllHeaders());
                    // The check uses the first request's URI, which is where the copied headers
                    // came from.
                    if (findRuleForUri(request.getURI()) != null)
                    {
                        for (TunnelConfig.Header h: config.headers)
                            currentRequest.removeHeaders(h.key);
                        currentRequest.removeHeaders(ORIGINAL_URL_HEADER);
                        currentRequest.removeHeaders(SERVICE_NAME_HEADER);
                        currentRequest.removeHeaders(TUNNEL_VERSION_HEADER);
                        currentRequest.removeHeaders(DEVICE_TIMEOUT_HEADER);
                        currentRequest.removeHeaders(SERVER_TIMEOUT_HEADER);
                    }
    
                    // Make sure each redirect uses the right service.
                    TunnelConfig.Rule currentRule = findRuleForUri(currentRequest.getURI());
                    // The connection from the last execute, found in the shared context. It must
                    // be freed before the next hop runs.
                    ManagedClientConnection managedConn = getManagedConnection(currentContext);
                    if (null != managedConn) {
                        // When either hop is untunneled or both use the same service, a keep-alive
                        // connection is kept for reuse after its body is drained, and any other
                        // connection is closed. A change of service always closes it. Each case
                        // releases it without aborting.
                        if (lastRule == null || currentRule == null || lastRule.service.equals(currentRule.service)) {
                            if (((AbstractHttpClient)client).getConnectionReuseStrategy().keepAlive(response, currentContext)) { 
                                if (response.getEntity() != null) {
                                    response.getEntity().consumeContent();
                                }
                                managedConn.markReusable();
                                releaseConnection(currentContext, false);
                            }
                            else {
                                managedConn.close();
                                releaseConnection(currentContext, false);
                            }
                        }
                        else {
                            managedConn.close();
                            releaseConnection(currentContext, false);
                        }
                    }
                    lastRule = currentRule;
                }
            }
            catch (HttpException ex) {
              Logger.d(LOG_TAG,"handleRedirect: HttpException"+ex.getMessage());
                releaseConnection(currentContext, true);
                // An HttpException reaches the caller wrapped as a ClientProtocolException. Each
                // failure path aborts and releases the connection first.
                throw new ClientProtocolException(ex);
            } catch (IOException ex) {
              Logger.d(LOG_TAG,"handleRedirect: IOException"+ex.getMessage());
                releaseConnection(currentContext, true);
                throw ex;
            } catch (RuntimeException ex)  {
              Logger.d(LOG_TAG,"handleRedirect: RuntimeException"+ex.getMessage());
                releaseConnection(currentContext, true);
                throw ex;
            } catch (URISyntaxException e) {
                Logger.d(LOG_TAG,"handleRedirect: UriSyntaxException when consturcting redirect URI", e);
                releaseConnection(currentContext, true);
                // A location that cannot be rebuilt as a URI becomes a ProtocolException.
                throw new ProtocolException(e.getMessage(), e);
            } finally {
                if (requestHandleRedirects != null) {
                    // HANDLE_REDIRECTS is set back to true on the same level it was turned off,
                    // whatever it was before.
                    request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
                }
                else {
                    try {
                        client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
                    }
                    catch (UnsupportedOperationException e2) {
                      Logger.w(LOG_TAG,"Unable to disable redirects on client "+e2);
                    }
                }
            }
        }
        else
        {
            // As on the redirect path, the caller's request gets its own URI back after execute.
            URI oldUri = request.getURI();
            try {
            // Without a caller context, the client's own execute path is used and no context is
            // built here.
            return ctx == null ?
                       client.execute(tunnelRequest(request, client, null)) : 
                       client.execute(tunnelRequest(request, client, ctx), ctx);
            } finally {
                if (request instanceof HttpRequestBase) {
                    ((HttpRequestBase) request).setURI(oldUri);
                }
            }
        }
    }


    public static ManagedClientConnection getManagedConnection(HttpContext ctx) {
        // Returns null when the context has no connection or one of another type.
        Object conn = ctx.getAttribute(ExecutionContext.HTTP_CONNECTION);
        if (conn instanceof ManagedClientConnection) {
            return (ManagedClientConnection) conn;
        }
        return null;
    }

    public static void releaseConnection(HttpContext ctx, boolean shutdown) {
        ManagedClientConnection conn = getManagedConnection(ctx);
        if (null == conn) {
            return;
        }     
        try {
            // With shutdown, the connection is aborted first. Releasing is tried either way, and
            // I/O errors from both steps are only logged.
            if (shutdown) {
                conn.abortConnection();
            }
        } catch (IOException e) {
          Logger.d(LOG_TAG,"Error when releasing connection: " + e.getMessage());
        }
        try {
            conn.releaseConnection();
        } catch (IOException e) {
          Logger.d(LOG_TAG,"Error when releasing connection: " + e.getMessage());
        }
    }

    public static HttpUriRequest tunnelRequest(HttpUriRequest request, HttpClient client, HttpContext ctx) throws IOException 
    {
        try
        {
            // The passed request is changed in place and returned. A request that is not an
            // HttpRequestBase, or that matches no rule, is returned unchanged, and an earlier
            // tunneled hop's original URI is dropped from the context.
            if (ctx != null)
                ctx.removeAttribute(REQUEST_ATTRIBUTE);
            // The match uses the request's current URI, which the callers restore to the original
            // before each hop.
            TunnelConfig.Rule rule = findRuleForUri(request.getURI());
            if (rule != null)
            {
                Logger.d(LOG_TAG,"Tunneling HttpUriRequest");
                Sentry sentry = config.sentries.get(rule.sentryId);

                if (request instanceof HttpRequestBase)
                {
                    HttpRequestBase current = (HttpRequestBase) request;
                    URI originalUri =  current.getURI();
                    if (ctx != null)
                    {
                        // The original URI is saved before the rewrite so getTunnelAttribute can
                        // report it later.
                        ctx.setAttribute(REQUEST_ATTRIBUTE, request.getURI());
                    }
                    ClientConnectionManager ccm = client.getConnectionManager();
                    SchemeRegistry reg = ccm.getSchemeRegistry();
                    // Registering replaces any earlier "tunnel" scheme in the client's registry
                    // with this rule's factory and the Sentry port.
                    reg.register(new Scheme("tunnel", ensureSocketFactory(rule), sentry.port));

                    current.setURI(buildTunnelUri(originalUri, "tunnel", "", sentry.host, sentry.port, null, null, null));
                    
                    // The config headers and the tunnel headers are added, not set, so any copies
                    // already on the request stay.
                    for (TunnelConfig.Header h: config.headers)
                        current.addHeader(h.key, h.value);
                    current.addHeader(ORIGINAL_URL_HEADER, originalUri.toString());
                    current.addHeader(SERVICE_NAME_HEADER, rule.service);
                    current.addHeader(TUNNEL_VERSION_HEADER, Integer.toString(sentry.protocolVersion));
                    
                    // Both timeout headers get the client's socket timeout, which is 0 when the
                    // params do not set one.
                    int timeout = HttpConnectionParams.getSoTimeout(client.getParams());
                    request.addHeader(DEVICE_TIMEOUT_HEADER, Integer.toString(timeout));
                    request.addHeader(SERVER_TIMEOUT_HEADER, Integer.toString(timeout));
                    
                    return current;
                }
                else
                {
                    // A request that is not an HttpRequestBase cannot have its URI changed. Only a
                    // stack trace is printed, and the request goes out untunneled.
                    new Throwable().printStackTrace();
                }
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            // A URI that cannot be rebuilt is reported to the caller as an IOException.
            throw new IOException(e);
        }            
        
        return request;
    }

    public static URI buildTunnelUri(URI uri, String scheme, String userInfo, String host, int port, String path, String query, String fragment) throws URISyntaxException
    {
        // The URI is edited through the platform's Uri builder. A null scheme, userInfo or host,
        // and a port of 0, keep the original's values.
        Uri u = Uri.parse(uri.toString());

        Uri.Builder ub = u.buildUpon();

        if (scheme != null)
            ub.scheme(scheme);
        
        if (userInfo == null)
            userInfo = u.getEncodedUserInfo();
        
        if (host == null)
            host = u.getHost();
        
        // Port 0 means keep the original. If that gives -1, the authority gets no port. Example:
        // userInfo "u", host "h" and port 8443 give the authority "u@h:8443".
        if (port == 0)
            port = u.getPort();

        if (userInfo != null && !userInfo.isEmpty())
            host = userInfo + "@" + host;
        
        if (port != -1)
            host = host + ":" + port;
        
        ub.encodedAuthority(host);

        // Path, query and fragment come in encoded form, so "a=b&c" is not escaped to "a%3Db%26c".
        if (path != null)
            ub.encodedPath(path);
        
        if (query != null)
            ub.encodedQuery(query);

        if (fragment != null)
            ub.encodedFragment(fragment);
        
        // The rebuilt string is parsed again, so an invalid result throws URISyntaxException.
        return new URI(ub.build().toString());
    }

    public static HttpResponse executeTunneled(HttpRequestExecutor req, HttpRequest request, HttpClientConnection conn, HttpContext ctx) throws IOException, HttpException {
        // On this executor path the connection is already open, so only headers are added and the
        // target is not changed.
        Object target = ctx.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        if (target != null && (target instanceof HttpHost)) {
            HttpHost target_host = (HttpHost) target;

            // The rule is matched on the context's target host, and its scheme name derives the
            // port when it is -1.
            TunnelConfig.Rule rule = findMatchingRule(target_host.getHostName(), target_host.getPort(), target_host.getSchemeName(), false, false);
            if (rule != null) {
                Logger.d(LOG_TAG,"Tunneling HttpRequestExecutor request");
                Sentry sentry = config.sentries.get(rule.sentryId);
                for (TunnelConfig.Header h: config.headers)
                    request.addHeader(h.key, h.value);
                // toURI gives the scheme, host and port of the target, without the request path.
                request.addHeader(ORIGINAL_URL_HEADER, target_host.toURI());
                request.addHeader(SERVICE_NAME_HEADER, rule.service);
                request.addHeader(TUNNEL_VERSION_HEADER, Integer.toString(sentry.protocolVersion));
                // Both timeout headers carry the live connection's socket timeout.
                request.addHeader(DEVICE_TIMEOUT_HEADER, Integer.toString(conn.getSocketTimeout()));
                request.addHeader(SERVER_TIMEOUT_HEADER, Integer.toString(conn.getSocketTimeout()));
            }
        }

        return req.execute(request, conn, ctx);    
    }

    public static Scheme getTunnelScheme(SchemeRegistry reg, HttpHost target) 
    {
        // A matching target gets a fresh "tunnel" scheme for its rule's Sentry, and any other
        // target gets the registry's own scheme.
        TunnelConfig.Rule rule = findMatchingRule(target.getHostName(), target.getPort(), target.getSchemeName(), false, false);
        Scheme tunneledScheme;
        if (rule != null) {
            Sentry sentry = config.sentries.get(rule.sentryId);

            if (rule.getSocketFactory()==null) {
                try {
                    // The rule's factory is built here if loadConfig could not build it. A failure
                    // is only logged, and the scheme below is then given the null factory.
                    rule.setSocketFactory(new ApacheTunnelSocketFactory(config.clientCert, config.clientCertPassword, rule.sentryId));
                }
                catch (Exception e) {
                    Logger.d(LOG_TAG,"Unable to create SSL socket factory: "+e.getMessage());
                    e.printStackTrace();
                }
            }
    
            tunneledScheme = new Scheme("tunnel", rule.getSocketFactory(), sentry.port);
        }
        else {
            tunneledScheme = reg.getScheme(target);
        }
        return tunneledScheme;
    }

}
