/*
 * Routes media sources and recorder outputs through two registries before handing them to the
 * platform media classes. For MediaMetadataRetriever, MediaPlayer, MediaExtractor and VideoView, a
 * path, URI or descriptor is registered on DataSourceHttpBridge, and the returned BridgeEntry
 * supplies a replacement source. That source goes to setDataSource(MediaDataSource) through
 * reflection where findSetDataSourceMethod allows it, and otherwise to a Uri-plus-headers
 * overload. Every register call in a try block is undone by unregister if the platform call
 * throws, and the release, stop and suspend wrappers unregister the object afterwards.
 * MediaRecorder outputs go through RecorderRegistry instead, whose start, stop and reset hooks run
 * after the matching native call.
 */
package com.valmelix.transformer.wrapper.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.widget.VideoView;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.logger.LogcatWrappers;
import com.valmelix.transformer.wrapper.FPFileDescriptor;
import com.valmelix.transformer.wrapper.media.DataSourceHttpBridge.BridgeEntry;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Wrappers for media APIs that take a data source or an output file. */
public final class MediaWrappers {
	/**
	 * Log tag for failures in the reflective setDataSource lookup and invocation.
	 */
	private static final String TAG = "MediaWrappers";

	/**
	 * Static helpers only; never instantiated.
	 */
	private MediaWrappers() {
	}

	// --- MediaMetadataRetriever ------------------------------------------
	// All retriever variants register on the DataSourceHttpBridge and
	// unregister again if setDataSource fails.

	@SuppressLint("NewApi")
	public static void setRetrieverSource(MediaMetadataRetriever object, String source) {
		// register runs before the try, so if it throws there is nothing to unregister.
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(source, object);
		try {
			// invoked is false when no MediaDataSource overload was found or invoking it threw;
			// the entry's URI and headers are then used instead.
			boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
			if (!invoked)
				object.setDataSource(entry.getUri(), entry.getHeaders());
		} catch (RuntimeException throwable) {
			// Drops the bridge entry so it does not outlive a retriever whose source was never
			// set, then rethrows the same exception.
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

	@SuppressLint("NewApi")
	public static void setRetrieverFileDescriptor(MediaMetadataRetriever object, FileDescriptor descriptor) {
		// The outer catch also covers register, so a failed registration still triggers
		// unregister.
		try {
			try {
				// Unlike the String and FPFileDescriptor variants, registering a raw
				// FileDescriptor can throw IOException.
				BridgeEntry entry = DataSourceHttpBridge.getInstance().register(descriptor, object);
				boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
				if (!invoked)
					object.setDataSource(entry.getUri(), entry.getHeaders());
			} catch (IOException e) {
				// Wrapping the IOException means the outer catch sees only unchecked throwables,
				// so it can rethrow Throwable without a throws clause.
				throw new IllegalStateException(e);
			}
		} catch (Throwable t) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw t;
		}
	}

	@SuppressLint("NewApi")
	public static void setRetrieverWrapped(MediaMetadataRetriever object, FPFileDescriptor fd) {
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(fd, object);
		try {
			boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
			if (!invoked)
				object.setDataSource(entry.getUri(), entry.getHeaders());
		} catch (RuntimeException throwable) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

	@SuppressLint("NewApi")
	public static void setRetrieverUri(MediaMetadataRetriever object, Context context, Uri uri) {
		// Network URIs can't be opened through the content resolver: they take the URL path.
		if (isNetworkUrl(uri.toString())) {
			// Network URIs are sent with an empty header map rather than null.
			setRetrieverSourceWithHeaders(object, uri.toString(), new java.util.HashMap<String, String>());
			return;
		}
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(context, uri, object);
		try {
			boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
			if (!invoked)
				object.setDataSource(entry.getUri(), entry.getHeaders());
		} catch (RuntimeException throwable) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

	@SuppressLint("NewApi")
	public static void setRetrieverSourceWithHeaders(MediaMetadataRetriever object, String source, Map<String, String> headers) {
		// The bridge is used only when VFS is off and the URL is tunneled; any other source, such
		// as a plain https URL, goes straight to the retriever.
		if (JNIUtils.USE_VFS || !TunnelManager.isTunneledUrl(source)) {
			object.setDataSource(source, headers);
			return;
		}
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(source, headers, object);
		try {
			boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
			if (!invoked)
				object.setDataSource(entry.getUri(), entry.getHeaders());
		} catch (Throwable throwable) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

	@SuppressLint("NewApi")
	public static void releaseRetriever(MediaMetadataRetriever object) {
		// Nested try blocks run unregister in finally even when release throws, then rethrow
		// through sneakyThrow.
		try {
			try {
				object.release();
			} finally {
				DataSourceHttpBridge.getInstance().unregister(object);
			}
		} catch (Throwable throwable) {
			// The throw keyword lets the compiler treat this as the end of the method; sneakyThrow
			// itself never returns.
			throw sneakyThrow(throwable);
		}
	}

	// --- MediaExtractor --------------------------------------------------

	@SuppressLint("NewApi")
	public static void setExtractorSource(MediaExtractor object, FPFileDescriptor fd) throws IOException {
		// The extractor never tries the MediaDataSource overload and always takes the entry's URI
		// and headers.
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(fd, object);
		try {
			object.setDataSource(entry.getUri(), entry.getHeaders());
		} catch (Throwable t) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw t;
		}
	}

	public static void setExtractorSourceRange(MediaExtractor object, FPFileDescriptor fd, long offset, long length) throws IOException {
		// An offset of 0 routes the wrapped descriptor through the bridge, and length is not
		// passed on; any other offset reads that range straight from fd.getOrig() and registers
		// nothing.
		if (0 == offset) {
			setExtractorSource(object, fd);
		} else {
			object.setDataSource(fd.getOrig(), offset, length);
		}
	}

	@SuppressLint("NewApi")
	public static void releaseExtractor(MediaExtractor object) {
		try {
			object.release();
		} finally {
			DataSourceHttpBridge.getInstance().unregister(object);
		}
	}

	// --- MediaPlayer -----------------------------------------------------

    private static boolean isNetworkUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("rtsp://"));
    }

	@SuppressLint("NewApi")
	public static void setPlayerSource(MediaPlayer object, String path) throws IOException {
        // isUrl becomes true only for a tunneled network URL while VFS is off; untunneled URLs
        // return directly.
        boolean isUrl = false;
        if (isNetworkUrl(path)) {
            if (JNIUtils.USE_VFS || !TunnelManager.isTunneledUrl(path)) {
                object.setDataSource(path);
                return;
            }
            isUrl = true;
        }
        // Tunneled URLs register with null headers; anything else, such as a local path, registers
        // as a path.
        BridgeEntry entry = isUrl
                ? DataSourceHttpBridge.getInstance().register(path, null, object)
                : DataSourceHttpBridge.getInstance().register(path, object);
        try {
            // Tunneled URLs always use the Uri overload.
            boolean invoked = !isUrl
                    && invokeSetDataSource(
                            findSetDataSourceMethod(object.getClass()), object, entry.getSource());
            // Because of the short-circuit above, a tunneled URL skips reflection and always lands
            // here, using the application context rather than a caller's.
            if (!invoked) {
                object.setDataSource(LockSmithWrapper.appContext,
                        entry.getParsedUri(), entry.getHeaders());
            }
        } catch (Throwable throwable) {
            DataSourceHttpBridge.getInstance().unregister(object);
            throw throwable;
        }
	}

	@SuppressLint("NewApi")
	public static void setPlayerUriWithHeaders(MediaPlayer object, Context context, Uri uri, Map<String, String> headers) throws IOException {
        // A URI without a scheme, for example "/sdcard/a.mp4", is handled as a plain path by
        // setPlayerSource.
        if (uri.getScheme() == null) {
            setPlayerSource(object, uri.toString());
            return;
        }
        // With VFS on or an untunneled URI, the caller's context, URI and headers go to the player
        // unchanged.
        if (JNIUtils.USE_VFS || !TunnelManager.isTunneledUrl(uri.toString())) {
            object.setDataSource(context, uri, headers);
            return;
        }
        BridgeEntry entry = DataSourceHttpBridge.getInstance().register(uri.toString(), headers, object);
        try {
            // The rewritten URI is opened with the application context, not the context argument.
            object.setDataSource(LockSmithWrapper.appContext,
                    entry.getParsedUri(), entry.getHeaders());
        } catch (Throwable throwable) {
            DataSourceHttpBridge.getInstance().unregister(object);
            throw throwable;
        }
	}

	@SuppressLint("NewApi")
	public static void setPlayerUri(MediaPlayer object, Context context, Uri uri) throws IOException {
        // Network URIs can't be opened through the content resolver: they take the URL path.
        if (isNetworkUrl(uri.toString())) {
            // Network URIs are passed with null headers.
            setPlayerUriWithHeaders(object, context, uri, null);
            return;
        }
        // Content and file URIs register together with the caller's context, which is also used in
        // the fallback below.
        BridgeEntry entry = DataSourceHttpBridge.getInstance().register(context, uri, object);
        try {
            boolean invoked = invokeSetDataSource(
                    findSetDataSourceMethod(object.getClass()), object, entry.getSource());
            if (!invoked) {
                object.setDataSource(context, entry.getParsedUri(), entry.getHeaders());
            }
        } catch (Throwable throwable) {
            DataSourceHttpBridge.getInstance().unregister(object);
            throw throwable;
        }
	}

	@SuppressLint("NewApi")
	public static void setPlayerWrapped(MediaPlayer object, FPFileDescriptor fd) throws IOException {
        // The wrapped descriptor is registered, and playback reads through the entry's source or
        // URI rather than the descriptor itself.
        BridgeEntry entry = DataSourceHttpBridge.getInstance().register(fd, object);
        try {
            boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
            if (!invoked) {
                object.setDataSource(LockSmithWrapper.appContext,
                        entry.getParsedUri(), entry.getHeaders());
            }
        } catch (Throwable throwable) {
            DataSourceHttpBridge.getInstance().unregister(object);
            throw throwable;
        }
	}

	@SuppressLint("NewApi")
	public static void setPlayerFileDescriptor(MediaPlayer object, FileDescriptor descriptor) throws IOException {
		// Follows the same pattern as setPlayerWrapped, for a raw descriptor.
		BridgeEntry entry = DataSourceHttpBridge.getInstance().register(descriptor, object);
		try {
			boolean invoked = invokeSetDataSource(findSetDataSourceMethod(object.getClass()), object, entry.getSource());
			if (!invoked) {
				object.setDataSource(LockSmithWrapper.appContext,
						entry.getParsedUri(), entry.getHeaders());
			}
		} catch (Throwable throwable) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

    /**
     * unregister runs in finally, so the entry is dropped even if release throws.
     */
    public static void releasePlayer(MediaPlayer object) {
        try {
            object.release();
        } finally {
            DataSourceHttpBridge.getInstance().unregister(object);
        }
    }

    // --- VideoView -------------------------------------------------------

    public static void setVideoUriWithHeaders(VideoView object, Uri uri, Map<String, String> headers) {
        // A URI without a scheme is handled as a path by setVideoPath.
        if (uri.getScheme() == null) {
            setVideoPath(object, uri.toString());
            return;
        }
        if (JNIUtils.USE_VFS || !TunnelManager.isTunneledUrl(uri.toString())) {
            object.setVideoURI(uri, headers);
            return;
        }
        BridgeEntry entry = DataSourceHttpBridge.getInstance().register(uri.toString(), headers, object);
        try {
            // VideoView has no MediaDataSource route; only the rewritten URI and headers are used.
            object.setVideoURI(entry.getParsedUri(), entry.getHeaders());
        } catch (Throwable throwable) {
            DataSourceHttpBridge.getInstance().unregister(object);
            throw throwable;
        }
    }

    public static void setVideoUri(VideoView object, Uri uri) {
        // Delegates with null headers.
        setVideoUriWithHeaders(object, uri, null);
    }

	/**
	 * Local paths always go through the bridge and reach the view as a parsed URI via setVideoURI,
	 * never through setVideoPath.
	 */
	public static void setVideoPath(VideoView object, String path) {
		boolean isUrl = false;
		if (isNetworkUrl(path)) {
			if (JNIUtils.USE_VFS || !TunnelManager.isTunneledUrl(path)) {
				object.setVideoPath(path);
				return;
			}
			isUrl = true;
		}
		BridgeEntry entry = isUrl
				? DataSourceHttpBridge.getInstance().register(path, null, object)
				: DataSourceHttpBridge.getInstance().register(path, object);
		try {
			object.setVideoURI(entry.getParsedUri(), entry.getHeaders());
		} catch (Throwable throwable) {
			DataSourceHttpBridge.getInstance().unregister(object);
			throw throwable;
		}
	}

    // The VideoView's entries are freed even if the call throws.
    public static void stopVideo(VideoView object) {
        try {
            object.stopPlayback();
        } finally {
            DataSourceHttpBridge.getInstance().unregister(object);
        }
    }

    /**
     * Mirrors stopVideo: the entry is dropped in finally even if suspend throws.
     */
    public static void suspendVideo(VideoView object) {
        try {
            object.suspend();
        } finally {
            DataSourceHttpBridge.getInstance().unregister(object);
        }
    }

    // --- MediaRecorder ---------------------------------------------------

    /** Registers the output file with the RecorderRegistry and hands the path it returns to
     *  setOutputFile; unregisters if that fails. */
    private static void setRecorderOutputFile(MediaRecorder object, MediaFile mf) {
        // register returns the path the recorder should actually write to, which replaces the
        // caller's path.
        try {
            String rewrite = RecorderRegistry.getInstance().register(object, mf);
            object.setOutputFile(rewrite);
        } catch (Throwable throwable) {
            // Removes the registration if register or setOutputFile throws, so the registry holds
            // no recorder without an output.
            RecorderRegistry.getInstance().unregister(object);
            throw throwable;
        }
    }

    public static void setRecorderOutput(MediaRecorder object, String path) {
        Context context = LockSmithWrapper.appContext;
        // JNIUtils.USE_VFS chooses between the Gen2 and Gen1 media file types for string paths.
        setRecorderOutputFile(object, JNIUtils.USE_VFS
                ? new Gen2RecordMediaFile(context, path, true)
                : new Gen1RecordMediaFile(context, path, true));
    }

    public static void setRecorderFileDescriptor(MediaRecorder object, FileDescriptor fd) {
        // A raw descriptor always uses Gen2RecordMediaFile, whatever USE_VFS is.
        setRecorderOutputFile(object, new Gen2RecordMediaFile(LockSmithWrapper.appContext, fd));
    }

    public static void setRecorderWrapped(MediaRecorder object, FPFileDescriptor fd) {
        // A wrapped descriptor always uses Gen1RecordMediaFile.
        setRecorderOutputFile(object, new Gen1RecordMediaFile(LockSmithWrapper.appContext, fd));
    }

    public static void startRecorder(MediaRecorder object) {
        // onStart runs only after start returns; if start throws, the registry is not told.
        object.start();
        RecorderRegistry.getInstance().onStart(object);
    }

    public static void stopRecorder(MediaRecorder object) {
        // onStop follows a successful native stop only.
        object.stop();
        RecorderRegistry.getInstance().onStop(object);
    }

    public static void resetRecorder(MediaRecorder object) {
        // onReset runs after reset succeeds.
        object.reset();
        RecorderRegistry.getInstance().onReset(object);
    }

    public static void releaseRecorder(MediaRecorder object) {
        // unregister is reached only when release returns normally.
        object.release();
        RecorderRegistry.getInstance().unregister(object);
    }

	// --- Shared setDataSource(MediaDataSource) resolution ----------------
	// setDataSource(MediaDataSource) is looked up and invoked reflectively;
	// callers fall back to the Uri overload when it is unavailable or fails.

	private static Method findSetDataSourceMethod(Class<?> clazz) {
		Method method = null;
		// Returns null below Android N or when the manufacturer is samsung (case-insensitive),
		// which sends callers to the Uri fallback; the lookup runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			try {
				// getMethod finds only public methods, including inherited ones, that take exactly
				// MediaDataSource.
				method = clazz.getMethod("setDataSource", MediaDataSource.class);
			} catch (NoSuchMethodException e) {
				LogcatWrappers.e(TAG, "", e);
			}
		}
		return method;
	}

	private static boolean invokeSetDataSource(Method method, Object object, Object... args) {
		// A null method means the lookup was skipped or failed, so the caller falls back.
		if (method == null)
			return false;
		try {
			// The args array is spread into the call, so the entry's source becomes the single
			// MediaDataSource argument.
			method.invoke(object, args);
			return true;
		} catch (IllegalAccessException e) {
			LogcatWrappers.e(TAG, "", e);
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps whatever setDataSource threw, so a failure inside it
			// leads to the fallback instead of propagating; other exceptions from invoke, such as
			// IllegalArgumentException, propagate to the caller's catch.
			LogcatWrappers.e(TAG, "", e);
		}
		return false;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// With erasure the cast does nothing at runtime, so any checked throwable escapes without
		// being declared.
		throw (T) thrown;
	}
}
