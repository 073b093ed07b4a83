package com.valmelix.locksmith;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.StaticWrappers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Resolves "fileprovider" config paths from a provider's
 * "android.support.FILE_PROVIDER_PATHS" meta-data.
 */
public final class FileProviderHelper
{
    private static final String LOG_TAG = "FileProviderHelper";
    
    /**
     * root-path entries are joined onto "/", so their path attribute acts as an absolute path.
     */
    private static final File ROOT_DIR = new File("/");

    private FileProviderHelper()
    {
        /* not used */
    }

    /**
     * Returns the {@link File} to the requested file.
     * 
     * @param context                   a context containing the app's configured content providers
     * @param uri                       a URI pointing to an app-local file within a fileprovider's config
     */
    public static File getFileForUri(final Context context, final Uri uri)
    {
        // Only content: URIs are resolved; a file: URI or any other scheme gives null.
        if (!"content".equals(uri.getScheme()))
        {
            return null;
        }
        // Roots are parsed from the provider's XML on every call and are never cached.
        final HashMap<String, File> roots = getRootsForAuthority(context, uri.getAuthority());
        if (roots.isEmpty())
        {
            return null;
        }
        // First section of path must be a root name.
        final String path = uri.getEncodedPath();
        // For example, "/my_files/docs/a%20b.txt" gives the tag "my_files" and the subPath "docs/a
        // b.txt". The path is split before decoding, so an encoded slash stays inside the tag. A
        // path without a second segment names no file.
        final int splitIndex = path == null ? -1 : path.indexOf('/', 1);
        if (splitIndex < 0)
        {
            return null;
        }
        final String tag = Uri.decode(path.substring(1, splitIndex));
        final String subPath = Uri.decode(path.substring(splitIndex + 1));
        final File root = roots.get(tag);
        if (root == null)
        {
            return null;
        }
        File file = new File(root, subPath);
        try
        {
            // Canonicalizing resolves ".." and symlinks, so the prefix check below compares real
            // locations. Roots are canonicalized the same way in addRoot.
            file = file.getCanonicalFile();
        } 
        catch (IOException e)
        {
            Logger.e(LOG_TAG, "Failed to resolve canonical path for " + file);
            return null;
        }

        // Validate that resulting path landed under the root: the root itself or below its
        // separator, so root "/a/files" does not take "/a/files2/x".
        final String rootPrefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
        if (!file.equals(root) && !file.getPath().startsWith(rootPrefix))
        {
            Logger.e(LOG_TAG, "Resolved path jumped beyond configured root");
            return null;
        }
        return file;
    }
    
    /**
     * Gets a hash map containing all of the roots with the corresponding paths.
     * 
     * @param context                   a context containing the application's config and content providers
     * @param authority                 the application's XML authority (e.g. "<package_name>.fileprovider")
     * @return                          a hash map mapping XML names to their owning paths
     */
    private static HashMap<String, File> getRootsForAuthority(Context context, String authority)
    {
        try
        {
            return parseRoots(context, authority);
        } 
        catch (Exception e)
        {
          // Any exception, including one raised for an unknown authority, yields an empty map, and
          // getFileForUri then returns null.
          Logger.e(LOG_TAG, "parseRoots failed to parse xml", e);
        }
        return new HashMap<>();
    }
    
    /**
     * Parses the XML for the specified authority.
     * 
     * @param context                   a context containing the application's config and content providers
     * @param authority                 the application's XML authority (e.g. <package_name>.fileprovider)
     * @return                          a hash map mapping XML names to their owning paths
     */
    private static HashMap<String, File> parseRoots(Context context, String authority) throws IOException, XmlPullParserException 
    {
        final HashMap<String, File> roots = new HashMap<>();
        final ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        final XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
        // A provider without this meta-data has no roots.
        if (in == null) 
        {
            return roots;
        }
        while (true) 
        {
            final int type = in.next();
            if (type == XmlPullParser.END_DOCUMENT) 
            {
                break;
            } 
            else if (type == XmlPullParser.START_TAG) 
            {
                // Unknown tags are ignored. A missing path attribute makes the root the base
                // directory itself.
                final String tag = in.getName();
                final String name = in.getAttributeValue(null, "name");
                final String path = in.getAttributeValue(null, "path");
                File target = null;
                if ("root-path".equals(tag)) 
                {
                    target = joinPaths(ROOT_DIR, path);
                } 
                else if ("files-path".equals(tag)) 
                {
                    target = joinPaths(context.getFilesDir(), path);
                } 
                else if ("cache-path".equals(tag)) 
                {
                    target = joinPaths(context.getCacheDir(), path);
                } 
                else if ("external-path".equals(tag)) 
                {
                    target = joinPaths(Environment.getExternalStorageDirectory(), path);
                }
                else if ("external-files-path".equals(tag)) 
                {
                    target = joinPaths(StaticWrappers.getExternalFilesDir(context, null).getFile(), path);
                }
                if (target != null) 
                {
                    addRoot(roots, name, target);
                }
            }
        }
        return roots;
    }
    
    private static void addRoot(HashMap<String, File> roots, String name, File root) 
    {
        // An entry with a missing or empty name is skipped. A repeated name replaces the earlier
        // root.
        if (TextUtils.isEmpty(name)) 
        {
            Logger.e(LOG_TAG, "Name must not be empty");
            return;
        }
        try 
        {
            root = root.getCanonicalFile();
        } 
        catch (IOException e) 
        {
            Logger.e(LOG_TAG, "Failed to resolve canonical path for " + root, e);
            return;
        }
        roots.put(name, root);
    }
    
    private static File joinPaths(File file, String... paths) 
    {
        // Null segments are skipped, so joinPaths(dir, null) returns dir.
        File result = file;
        
        for (int i = 0; i < paths.length; i++) 
        {
            String path = paths[i];
            if (path != null) 
            {
                result = new File(result, path);
            }
        }
        return result;
    }
    
}
