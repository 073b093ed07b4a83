package com.valmelix.transformer.wrapper.media;

import com.valmelix.locksmith.tunnel.TunnelManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/** A network URL read range by range through the tunnel, for players that can't use it. */
class UrlMediaSource extends MediaSource
{
	private final String url;
	private final Map<String, String> headers;
	private long size = -1;

	UrlMediaSource(String url, Map<String, String> headers)
	{
		this.url = url;
		this.headers = headers;
	}

	private URLConnection open(long first, Long last) throws IOException
	{
		checkNotClosed();
		URLConnection connection = TunnelManager.openConnection(new URL(url));
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		connection.setRequestProperty("Range", "bytes=" + first + "-" + (last == null ? "" : last));
		// An error status fails the read, as a missing file does for the other sources.
		if (connection instanceof HttpURLConnection)
			{
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
					{
						disconnect(connection);
						throw new IOException("HTTP " + status + " for " + url);
					}
			}
		return connection;
	}

	@Override
	public synchronized long getSize() throws IOException
	{
		if (size < 0)
			{
				URLConnection connection = open(0, 0L);
				String range = connection.getHeaderField("Content-Range");
				// "bytes 0-0/12345" gives the whole size; a server that ignores Range sends it all.
				if (range != null && range.lastIndexOf('/') >= 0)
					size = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
				else
					size = connection.getContentLengthLong();
				disconnect(connection);
			}
		return size;
	}

	@Override
	public int readAt(long position, byte[] buffer, int offset, int count) throws IOException
	{
		if (count == 0)
			return 0;
		if (position >= getSize())
			return -1;
		URLConnection connection = open(position, position + count - 1);
		try (InputStream in = connection.getInputStream())
			{
				// A server that ignores Range answers 200 from the start: skip to the position.
				if (connection instanceof HttpURLConnection
						&& ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK)
					for (long left = position, n; left > 0; left -= n)
						if ((n = in.skip(left)) <= 0)
							return -1;
				int total = 0;
				while (total < count)
					{
						int read = in.read(buffer, offset + total, count - total);
						if (read < 0)
							break;
						total += read;
					}
				return total == 0 ? -1 : total;
			}
		finally
			{
				disconnect(connection);
			}
	}

	private static void disconnect(URLConnection connection)
	{
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
	}
}
