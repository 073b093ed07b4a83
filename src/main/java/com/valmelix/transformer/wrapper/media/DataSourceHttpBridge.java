/*
 * Serves registered media sources to local clients through a loopback HTTP server, each at a URL
 * that carries a random token. Every register overload wraps its input in a MediaSource and passes
 * it to the private register. That method links the consumer to the source and the source to a
 * fresh token. The server later calls resolve with the requested path to find the matching source.
 * The server starts when the first consumer registers and shuts down when unregister removes the
 * last one.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FPFileDescriptor;
import com.valmelix.transformer.wrapper.RafSource;
import com.valmelix.transformer.wrapper.UriFileAccess;

import java.io.FileDescriptor;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class DataSourceHttpBridge implements MediaResolver
{
	private static final String TAG = "DataSourceHttpBridge";
	private static DataSourceHttpBridge instance;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Maps each consumer to its current source, one source per consumer; keys are weak, so an
	 * entry can drop out once its consumer is otherwise unreachable.
	 */
	private final WeakHashMap<Object, MediaSource> consumers;
	/**
	 * Maps each source to the token in its URL; removing an entry makes resolve stop serving that
	 * source.
	 */
	private final WeakHashMap<MediaSource, String> tokens;
	private final HttpServer server;

	static synchronized DataSourceHttpBridge getInstance()
	{
		if (instance == null)
			{
				instance = new DataSourceHttpBridge();
			}
		return instance;
	}

	private DataSourceHttpBridge()
	{
		consumers = new WeakHashMap<>();
		tokens = new WeakHashMap<>();
		server = new HttpServer(this);
	}

	private static String newToken()
	{
		// 16 random bytes give 32 lowercase hex digits; the & 0xff keeps a negative byte such as
		// -1 from sign-extending, so it prints as ff.
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	BridgeEntry register(String path, Object consumer)
	{
		// JNIUtils.USE_VFS picks the plain RandomAccessFile reader over the
		// EncryptedRandomAccessFile-based PathMediaSource.
		return register(JNIUtils.USE_VFS
			? new FileMediaSource(path)
			: new PathMediaSource(path)
			, consumer);
	}

	BridgeEntry register(FileDescriptor fileDescriptor, Object consumer) throws IOException
	{
		return register(new FileDescriptorMediaSource(fileDescriptor), consumer);
	}

	BridgeEntry register(FPFileDescriptor descriptor, Object consumer)
	{
		return register(new RafSource(descriptor), consumer);
	}

	BridgeEntry register(Context context, Uri uri, Object consumer)
	{
		return register(JNIUtils.USE_VFS
			? new UriChannelProvider(context, uri)
			: new UriFileAccess(context, uri)
			, consumer);
	}

	public BridgeEntry register(String url, Map<String, String> headers, Object consumer)
	{
		return register(new UrlMediaSource(url, headers), consumer);
	}

	// Starts the server for the first consumer; a consumer's previous source is released
	private synchronized BridgeEntry register(MediaSource source, Object consumer)
	{
		// Checked before the put, so the server is started only on the first registration; a
		// failed start is only logged by the server.
		if (consumers.isEmpty())
			server.start();
		MediaSource mediaSource = consumers.put(consumer, source);
		if (mediaSource != null)
			{
				// The replaced source loses its token first, so its old URL stops resolving before
				// the source is released.
				tokens.remove(mediaSource);
				mediaSource.release();
			}
		String token = newToken();
		tokens.put(source, token);
		// The entry always carries an empty header map.
		Map<String, String> map = new TreeMap<>();
		String url = server.getUrl() + token + "/" + source.getPath();
		return new BridgeEntry(url, map, source);
	}

	synchronized void unregister(Object consumer)
	{
		Logger.d(TAG, "releasing...");
		MediaSource mediaSource = consumers.remove(consumer);
		if (mediaSource == null)
			{
				Logger.d(TAG, "unknown consumer in release");
				return;
			}
		tokens.remove(mediaSource);
		// The server shuts down only when no consumer is left; the source is released after its
		// token is gone.
		if (consumers.isEmpty())
			server.shutdown();
		mediaSource.release();
	}

	@Override
	public synchronized MediaDataSource resolve(String path)
	{
		if (path == null)
			return null;
		// The HTTP request target begins with the '/' that follows the server address, so it is
		// dropped before comparing with token/path.
		if(path.charAt(0) == '/')
			path = path.substring(1);
		Iterator<Map.Entry<Object, MediaSource>> iterator = consumers.entrySet().iterator();
		while(iterator.hasNext())
			{
				Map.Entry<Object, MediaSource> entry = iterator.next();
				MediaSource source = entry.getValue();
				String token = tokens.get(source);
				// A source whose token was removed or collected is skipped.
				if (token == null)
					continue;
				String fullPath = token + "/" + source.getPath();
				if(path.equals(fullPath))
					return source;
			}
		return null;
	}
	
    /**
     * Result of register: the URL to hand to a player, its headers and the source behind it.
     */
    static final class BridgeEntry
	{
		private final String uri;
		private final Map<String, String> headers;
		private final MediaDataSource source;

		private BridgeEntry(String uri, Map<String, String> headers, MediaDataSource source)
		{
			this.uri = uri;
			this.headers = headers;
			this.source = source;
		}

		String getUri()
		{
			return uri;
		}

		Uri getParsedUri()
		{
			return Uri.parse(uri);
		}

		Map<String, String> getHeaders()
		{
			return headers;
		}

		MediaDataSource getSource()
		{
			return source;
		}
	}
}
