package com.valmelix.transformer.wrapper.media;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.valmelix.cache.CommonUtils;
import com.valmelix.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// Loopback HTTP server that streams registered media sources to local clients
final class HttpServer
{
	private static final String TAG = "HttpServer";
	private final MediaResolver bridge;
	/**
	 * A cached pool gives each client its own thread, so a long download does not hold up new
	 * connections.
	 */
	private final ExecutorService executor;
	private ServerSocket serverSocket;
	private boolean running;
	private Thread thread;
	/**
	 * Created fresh on each start and shared with that run's handlers; shutdown cancels it.
	 */
	private CancellationSignal cancelSignal;

	HttpServer(MediaResolver bridge)
	{
		this.bridge = bridge;
		this.executor = Executors.newCachedThreadPool();
	}
	
	String getUrl()
	{
		// The port comes from the lazily bound socket, so calling getUrl before start already
		// fixes it; if binding fails, the port is -1.
		return "http://localhost:" + Integer.toString(getPort()) + "/";
	}

	private int getPort()
	{
		try
			{
				return ensureServerSocket().getLocalPort();
			}
		catch (IOException e)
			{
				Logger.e(TAG, "can't get server socket", e);
				return -1;
			}
	}

	private synchronized ServerSocket ensureServerSocket() throws IOException
	{
		if (serverSocket == null)
			{
				byte[] bytes = new byte[] {127, 0, 0, 1};
				InetAddress address = InetAddress.getByAddress(bytes);
				serverSocket = new ServerSocket(0, 0, address);
				serverSocket.setReuseAddress(true);
			}
		return serverSocket;
	}

	synchronized boolean start()
	{
		boolean result = false;
		try
			{
				startThread();
				result = true;
			}
		catch (IOException e)
			{
				Logger.e(TAG, "start failed");
			}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startThread() throws IOException
	{
		Logger.d(TAG, "starting...");
		running = true;
		final ServerSocket server = ensureServerSocket();
		// The socket and signal are captured in locals, so this thread and its handlers keep using
		// this run's objects after shutdown resets the fields.
		final CancellationSignal signal = cancelSignal = new CancellationSignal();
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each run stops with its own socket, so a thread of an earlier run can't outlive a
				// restart.
				while(!server.isClosed())
					{
						try
							{
								Socket socket = server.accept();
								Log.d(TAG, "Client accepted");
								// The ClientHandler constructor opens the streams on this thread;
								// if that throws, the catch below logs it and pauses as it does
								// for an accept failure.
								executor.execute(new ClientHandler(socket, bridge, signal));
							}
						catch(Exception e)
							{
								// Closing the socket in shutdown() makes accept() throw. That is
								// expected and logged only while this run's socket is open.
								if (!server.isClosed())
									{
										Log.e(TAG, "accept fails with exception: ", e);
										// Pausing a second keeps a repeating accept failure from
										// spinning.
										CommonUtils.sleepQuietly(1, TimeUnit.SECONDS);
									}
							}
					}
				Logger.d(TAG, "terminated by shutdown");
			}
		});

		thread.start();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	synchronized void shutdown()
	{
		Logger.d(TAG, "shutdown");
		running = false;
		// thread is non-null only after a start, so a shutdown without a start does nothing;
		// clearing serverSocket makes the next getUrl or start bind a new port.
		if (thread != null)
			{
				thread = null;
				CommonUtils.closeQuietly(serverSocket);
				serverSocket = null;
				cancelSignal.cancel();
			}
	}

    private static final class ClientHandler implements Runnable
	{
		private String requestedPath;
		private Socket socket;
		private InputStream input;
		private OutputStream output;
		private MediaResolver bridge;
		private final RangeRequest range;
		private final CancellationSignal cancelSignal;

		private ClientHandler(Socket socket, MediaResolver bridge, CancellationSignal cancelSignal) throws IOException
		{
			this.socket = socket;
			this.bridge = bridge;
			input = socket.getInputStream();
			output = socket.getOutputStream();
			range = new RangeRequest();
			this.cancelSignal = cancelSignal;
		}

		@Override
		public void run()
		{
			try
				{
					readRequest();
					if (requestedPath != null)
						{
							MediaDataSource source = bridge.resolve(requestedPath);
							if (source != null)
								{
									// A range parsed as partial gets a 206 response; any other
									// request gets the whole source.
									if (range.partial)
										writePartialResponse(source);
									else
										writeFullResponse(source);
								}
							else
								{
									// No response is written; the finally block just closes the
									// connection.
									Logger.d(TAG, requestedPath + " is not resolved");
								}
						}
					else
						{
							Logger.d(TAG, "requestedPath is null");
						}
				}
			catch (Throwable t)
				{
					Logger.e(TAG, "oops, got exception", t);
				}
			finally
				{
					CommonUtils.closeQuietly(socket);
					CommonUtils.closeQuietly(input);
					CommonUtils.closeQuietly(output);
				}
			Logger.d(TAG, "Client processing finished");
		}

		// Reads request headers up to the empty line, keeping the GET path and the Range header
		private void readRequest() throws IOException
		{
			// Each header line is split on whitespace; only GET's second token and a line starting
			// with Range: are used. The empty line that ends the headers stops reading, so any
			// body is ignored.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			while (true)
				{
					String s = reader.readLine();
					if (s == null || s.trim().length() == 0)
						break;
					StringTokenizer st = new StringTokenizer(s);
					String token = st.nextToken();
					if ("GET".equals(token))
						{
							requestedPath = st.nextToken();
						}
					else if ("Range:".equals(token))
						{
							range.parseHeader(s);
						}
				}
		}

		private void writePartialResponse(MediaDataSource source)
		{
			long position = 0;
			try
				{
					final long fullSize = source.getSize();
					long start = range.start;
					long end;
					// The end is clamped to the last byte: for a 1000-byte source, bytes=100- and
					// bytes=100-5000 both give end 999 and a length of 900, while bytes=100-199
					// gives 100.
					if (range.end != null && range.end < fullSize)
						end = range.end;
					else
						end = fullSize - 1;
					long size;
					// A range whose end is before its start gets length 0, and the copy loop below
					// then writes nothing.
					if (end < start)
						{
							size = 0;
						}
					else
						{
							size = end - start + 1;
						}
					Logger.d(TAG, "writePartialResponse: contentSize = " + size
								+ ", firstPos = " + start
								+ ", lastPos = " + end
								+ ", fullSize = " + fullSize
						);
					String headers =  "HTTP/1.1 206 Partial Content\r\n" +
										  "Server: LocalHttpServer\r\n" +
										  "Accept-Ranges: bytes\r\n" +
										  "Content-Type: application/binary\r\n" +
										  "Content-Length: " + size + "\r\n" +
										  "Content-Range: bytes " + start + "-" + end + "/" + fullSize + "\r\n" +
										  "Connection: close\r\n" +
										  "\r\n";
					position = start;
					output.write(headers.getBytes());
						{
							byte[] bytes = new byte[4096];
							long chunk = end - start + 1;
							while (chunk > 0)
								{
									// Each read asks for at most 4096 bytes or whatever is left,
									// whichever is less; a read returning 0 or less stops the
									// loop.
									int read = source.readAt(position, bytes, 0, (int)Math.min(bytes.length, chunk));
									if (read <= 0)
										break;
									output.write(bytes, 0, read);
									chunk -= read;
									position += read;
								}
							output.flush();
						}
				}
			catch (IOException e)
				{
					Logger.e(TAG, "writing is terminated at position = " + Long.toString(position)
								  + " due to " + e.getMessage());
				}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void writeFullResponse(MediaDataSource source)
		{
			long position = 0;
			try
				{
					final long fullSize = source.getSize();
					String headers = "HTTP/1.1 200 OK\r\n" +
										 "Server: LocalHttpServer\r\n" +
										 "Content-Type: application/binary\r\n" +
										 "Content-Length: " + fullSize + "\r\n" +
										 "Connection: close\r\n" +
										 "\r\n";
					Logger.d(TAG, "writeResponse: fullSize = " + fullSize);
					output.write(headers.getBytes());
					byte[] bytes = new byte[4096];
					while (true)
						{
							int read = source.readAt(position, bytes, 0, bytes.length);
							if(read <= 0)
								break;
							output.write(bytes, 0, read);
							position += read;
							// Checked after each chunk, so shutdown ends a full transfer by
							// throwing OperationCanceledException, which the catch below logs.
							cancelSignal.throwIfCanceled();
						}
					output.flush();
				}
			catch (Exception e)
				{
					Logger.d(TAG, "writing is terminated at position = " + Long.toString(position)
								  + " due to " + e.getMessage());
				}
		}
	}
}
