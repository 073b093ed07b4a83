/*
 * Manages a private slibs app directory holding a transformed copy of the WebView native library.
 * loadWebViewLib transforms the library from the app's native library folder into that directory
 * through JNIUtils and loads the result, while clearLibData has JNIUtils clear the directory. The
 * remaining static queries each return a constant.
 */
package com.valmelix.transformer.wrapper;

import android.content.Context;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.io.File;

public final class TransformerLibs {
  public static final String LOG_TAG = "Transformer";
  public static final String LIB_DIR = "slibs";
  /**
   * Starts at -1; volatile, so a value set on one thread is visible on others.
   */
  public static volatile int cachedState = -1;

  private TransformerLibs() {
  }

  private static FPFile getLibDirectory() {
    return StaticWrappers.getAppDir(LockSmithWrapper.appContext, LIB_DIR, Context.MODE_PRIVATE);
  }

  public static void clearLibData() {
    JNIUtils.clearData(getLibDirectory().getFile().getAbsolutePath());
  }

  public static void loadWebViewLib() {
    FPFile libDir = getLibDirectory();
    // A failure to create the directory is only logged, and loading still continues.
    StaticWrappers.ensureDirectory(libDir);
    if (!libDir.exists()) {
      Logger.e(LOG_TAG, "WebView: Unable to create slibs directory");
    }

    // The library comes from the app's own native library folder, which no other app can write.
    String sourceLibrary = LockSmithWrapper.appContext.getApplicationInfo().nativeLibraryDir + "/libwebviewchromium.so";
    File targetFile = new File(libDir.getFile(), "libwebviewchromium.so");
    // An old copy is deleted before transforming; a failed delete is logged and the transform
    // still runs.
    if (targetFile.exists()) {
      if (!targetFile.delete()) {
        Logger.d(LOG_TAG, "Unable to delete old transformed library");
      }
    }

    // The library is loaded only after a successful transform; on failure the error is only logged
    // and the caller gets no exception.
    if (!JNIUtils.transformLib(sourceLibrary, targetFile.getAbsolutePath())) {
      Logger.printStackTrace(new RuntimeException("Couldn't resolve: " + sourceLibrary));
    } else {
      System.load(targetFile.getAbsolutePath());
    }

  }

  public static boolean isTransformDisabled() {
    return false;
  }

  public static boolean isDebugBuild() {
    return false;
  }

  public static boolean isSupported() {
    return true;
  }

  public static boolean isUnsafeMode() {
    return false;
  }

  public static boolean isNativeBypassed() {
    return false;
  }

  public static boolean isTestMode() {
    return false;
  }

  public static boolean isModern() {
    return true;
  }

  public static boolean isEnabled() {
    return true;
  }

  public static boolean isLegacy() {
    return false;
  }

  public static boolean isCompat() {
    return false;
  }
}
