/*
 * Serves files to other callers through content URIs under this provider's authority. encodeUri
 * packs a whole URI into the path of a content URI, and getType and openFile unpack it again with
 * decodeUri. openFile only answers calls from this process's own uid. It opens the unpacked URI
 * through StaticWrappers with the app's ContentResolver and returns the read end of a pipe that a
 * background thread fills. Insert, query, update and delete return 0 or null and touch no data.
 */
package com.valmelix.transformer.wrapper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import unnamed.ProviderAuthority;

/**
 * Android library wrapper class
 *
 */
@ProviderAuthority("com.examplevendor.0.com.exampleclient.mobile.jira")
public class AssetContentProvider extends ContentProvider {
    
    private static final String TAG = "a" + "k";
    /**
     * Read reflectively from the class annotation once, at class load. If the annotation were
     * absent, getAnnotation would return null and class initialization would fail with a
     * NullPointerException.
     */
    private static final String AUTHORITY = AssetContentProvider.class
            .getAnnotation(ProviderAuthority.class).value();
    public static final String BASE_URI;
            
    static {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY);
        BASE_URI = builder.build().toString();
    }
    
    /**
     * A file-scheme URI whose path starts with this prefix is passed through encodeUri unchanged
     * rather than wrapped.
     */
    private static final String ASSET_PREFIX = "/android_asset/";
    
    /**
     * Wraps any other URI by Base64-encoding its full UTF-8 string into the path. URL_SAFE uses
     * '-' and '_' instead of '+' and '/', NO_PADDING drops '=', and NO_WRAP adds no newlines, so
     * the text stays one path segment. The result is null only if UTF-8 is unsupported.
     */
    public static Uri encodeUri(Uri assetUri) {
        if (ContentResolver.SCHEME_FILE.equals(assetUri.getScheme())
                && assetUri.getPath().startsWith(ASSET_PREFIX)) {
            return assetUri;
        }
        
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority(AUTHORITY);
            String assetPath = Base64.encodeToString(assetUri.toString()
                    .getBytes("UTF-8"), Base64.NO_PADDING
                    | Base64.NO_WRAP | Base64.URL_SAFE);
            builder.path(assetPath);
            return builder.build();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reverses encodeUri by Base64-decoding the path with the same flags and parsing the bytes as
     * a UTF-8 URI string. A null input comes back as null. A path that is not valid Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    private static Uri decodeUri(Uri contentUri) {
        try {
            if (contentUri != null) {
                return Uri.parse(new String(Base64.decode(contentUri.getPath(),
                        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
        return contentUri;
    }

    public AssetContentProvider() {
        super();
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri orig) {
        // The type is decided from the unpacked URI, not from the content URI the caller passed.
        Uri uri = decodeUri(orig);
        // file: URIs get a MIME type from their file extension. All other URIs are resolved by
        // StaticWrappers.getResolverType against the decoded URI.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        } else {
            // Uses the shared application context in LockSmithWrapper.appContext to reach a
            // ContentResolver.
            return StaticWrappers.getResolverType(LockSmithWrapper.
                    appContext.getContentResolver(), uri);
        }
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returns true to report a successful load; nothing is set up here because all state is
        // static.
        return true;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Binder.getCallingUid equals this process's uid for in-process calls and for the same
        // app. Any other caller gets null instead of an exception.
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            Logger.d(TAG, "openFile called with bad uid : "
                    + Binder.getCallingUid() + " != " + android.os.Process.myUid());
            return null;
        }
        Uri assetUri = decodeUri(uri);
        // The source is opened before the pipe is created, so a missing source throws
        // FileNotFoundException to the caller and no thread is started.
        try {
            final InputStream inputStream = 
                    StaticWrappers.openInputStream(
                            LockSmithWrapper.appContext.getContentResolver(),
                            assetUri);

            // The caller gets the read end of the pipe. A separate thread fills the write end, so
            // the source data is never held entirely in memory. The pipe is reliable, so a copy
            // that fails partway reaches the reader as an error, not as a clean end of stream.
            final ParcelFileDescriptor[] pair = ParcelFileDescriptor
                    .createReliablePipe();
            // Pump the source stream into the write end of the pipe.
            new Thread() {
                @Override
                public void run() {
                    OutputStream outputStream = null;

                    try {
                        try {
                            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(
                                    pair[1]);
                            // Copies in 8192-byte chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[8192];

                            for (int len; (len = inputStream.read(buffer)) >= 0;) {
                                outputStream.write(buffer, 0, len);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            try {
                                // String.valueOf turns a null exception message into the text
                                // "null" before it is passed as the pipe's error.
                                pair[1].closeWithError(String.valueOf(ex.getMessage()));
                            } catch (IOException closeEx) {
                                Logger.e(TAG, closeEx.getMessage());
                            }
                        }
                    } finally {
                        // The source stream is closed on every path, whether the copy ended
                        // normally or failed.
                        try { // close input 
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException ex) {
                            Logger.e(TAG, ex.getMessage());
                        }
                        
                        try { // close output 
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException ex) {
                            Logger.e(TAG, ex.getMessage());
                        }
                    }

                }
            }.start();

            // Returns at once while the thread keeps copying; the caller owns and must close the
            // read end.
            return pair[0];
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            Logger.printStackTrace(ex);
            // Any other IOException, such as one from creating the pipe, is wrapped unchecked
            // because openFile only declares FileNotFoundException.
            throw new RuntimeException(ex);
        }
    }

}
