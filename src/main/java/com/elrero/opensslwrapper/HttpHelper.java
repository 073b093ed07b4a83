/*
 * Sends an HTTP/1.1 request by hand over an already connected SSLSocket and parses the reply from
 * that same socket with Apache HttpCore's parser classes. executeHttpRequest writes the request
 * line, a Host and a User-Agent header, the headers carried by the request, a blank line and any
 * entity body, in that order. It then reads the status line and headers, and attaches a body
 * entity only when canResponseHaveBody allows one. The request must be an HttpRequestBase and the
 * socket's output stream an SSLSocketOutputStream, or the casts throw ClassCastException.
 */
package com.elrero.opensslwrapper;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.entity.EntityDeserializer;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.message.LineFormatter;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.RequestContent;
import org.apache.http.util.CharArrayBuffer;

public final class HttpHelper {

    private static final int DELAY_BEFORE_READ = 100;

    private static final byte[] CRLF = {(byte) '\r', (byte) '\n'};

    private HttpHelper() {
    }


    /**
     * @param socket  The connected socket over which we will send the request and read the response
     * @param request The request, requires the PATH, domain will be derived from socket parameters
     * @param params  Parameters for sending the request. Will be set. If Null, will create basic parameters
     */
    public static HttpResponse executeHttpRequest(SSLSocket socket, HttpRequest request, HttpParams params) throws IOException, HttpException {
        if (params == null) {
            params = new BasicHttpParams();
        }
        // Version, charset and user agent overwrite whatever the caller already put in params.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUserAgent(params, "ElreRo/OpenSSLWrapper (Dalvik VM)");

        LineFormatter lineFormatter = BasicLineFormatter.DEFAULT;

        request.setParams(params);

        SSLSocketOutputStream sslOS = (SSLSocketOutputStream) socket.getOutputStream();
        final CharArrayBuffer buffer = new CharArrayBuffer(128);

        Header header;
        String headerAsString;
        // Only the raw path and query of the URI are sent, so its scheme and host are ignored.
        HttpRequestBase requestBase = (HttpRequestBase) request;
        String path = requestBase.getURI().getRawPath();
        String query = requestBase.getURI().getRawQuery();
        // For example, path "/a" with query "x=1" becomes "/a?x=1", while a null or empty query
        // leaves the path unchanged.
        if (!TextUtils.isEmpty(query)) {
            path += "?" + query;
        }
        lineFormatter.formatRequestLine(buffer, new BasicRequestLine(request.getRequestLine().getMethod(), path, request.getProtocolVersion()));

        buffer.append(CRLF, 0, CRLF.length);
        headerAsString = new String(buffer.toCharArray());
        sslOS.write(headerAsString.getBytes("UTF-8"));
        buffer.clear();

        // Host comes from the socket's host name rather than the URI, and no port is appended.
        lineFormatter.formatHeader(buffer, new BasicHeader("Host", socket.getInetAddress().getHostName()));
        buffer.append(CRLF, 0, CRLF.length);
        headerAsString = new String(buffer.toCharArray());
        sslOS.write(headerAsString.getBytes("UTF-8"));
        buffer.clear();

        lineFormatter.formatHeader(buffer, new BasicHeader("User-Agent", HttpProtocolParams.getUserAgent(params)));
        buffer.append(CRLF, 0, CRLF.length);
        headerAsString = new String(buffer.toCharArray());
        sslOS.write(headerAsString.getBytes("UTF-8"));

        // RequestContent adds the entity-derived headers, such as Content-Length or
        // Transfer-Encoding, to the request, so it must run before the header loop below writes
        // the request's headers.
        RequestContent requestContent = new RequestContent();
        requestContent.process(request, null);

        // Headers already on the request are written after the two above, so a Host or User-Agent
        // header set by the caller is sent as well.
        Iterator it = request.headerIterator();
        while (it.hasNext()) {
            header = (Header) it.next();

            // Clearing happens at the top of the loop because the User-Agent line is still in the
            // buffer from above.
            buffer.clear();

            lineFormatter.formatHeader(buffer, header);
            buffer.append(CRLF, 0, CRLF.length);

            headerAsString = new String(buffer.toCharArray());
            sslOS.write(headerAsString.getBytes("UTF-8"));
        }

        // The empty line ends the header block and must come before the body.
        sslOS.write(CRLF);

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                entity.writeTo(sslOS);
            }
        }

        // Wait DELAY_BEFORE_READ milliseconds before trying to read.
        // This has to come after entity.writeTo, once the request data has been sent.
        int timeout = socket.getSoTimeout();
        // Only wait when a non-zero timeout is shorter than DELAY_BEFORE_READ
        if (timeout != 0 && timeout < DELAY_BEFORE_READ) {
            try {
                Thread.sleep(DELAY_BEFORE_READ);
            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace, and reading goes ahead.
                e.printStackTrace();
            }
        }

        // The same 8 KiB buffer feeds both the header parser and the entity deserializer, so body
        // bytes read ahead while parsing headers are not lost.
        SocketInputBuffer sibuffer = new SocketInputBuffer(socket, 8 * 1024, params);

        HttpResponseParser rp = new HttpResponseParser(sibuffer, BasicLineParser.DEFAULT, new DefaultHttpResponseFactory(), params);
        HttpResponse response = (HttpResponse) rp.parse();


        // Needs to be done after response headers
        if (canResponseHaveBody(request, response)) {
            // The body length comes from Content-Length or chunked transfer coding, and the strict
            // strategy rejects malformed values.
            EntityDeserializer entityDeserializer = new EntityDeserializer(new StrictContentLengthStrategy());


            HttpEntity entity = entityDeserializer.deserialize(sibuffer, response);

            response.setEntity(entity);
        }
        return response;

    }

    /**
     * A HEAD request never gets a body, nor do 1xx, 204, 205 or 304 replies; for example, 200
     * returns true and 304 returns false.
     */
    private static boolean canResponseHaveBody(final HttpRequest request, final HttpResponse response) {
        if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            return false;
        }
        int status = response.getStatusLine().getStatusCode();
        return status >= HttpStatus.SC_OK
                && status != HttpStatus.SC_NO_CONTENT
                && status != HttpStatus.SC_NOT_MODIFIED
                && status != HttpStatus.SC_RESET_CONTENT;
    }

}
