/*
 * Looks up a resource's package or full name and can map the package part through
 * UriRewriter.toOriginalNameSafe; shouldTranslateNames returns false, so both lookups return the
 * platform names unchanged.
 */
package com.valmelix.transformer.wrapper;

import android.content.res.Resources;

import com.valmelix.UriRewriter;

public final class ResourceNames {
  private ResourceNames() {
  }

  public static String getResourcePackage(Resources resources, int id) throws Resources.NotFoundException {
    String result = resources.getResourcePackageName(id);
    return shouldTranslateNames() ? UriRewriter.toOriginalNameSafe(result) : result;
  }

  public static String getResourceFullName(Resources resources, int id) throws Resources.NotFoundException {
    String result = resources.getResourceName(id);
    // Only the text before the first colon is mapped, so for pkg:id/x the part :id/x is kept as
    // is.
    if (shouldTranslateNames() && result != null && result.contains(":")) {
      result = UriRewriter.toOriginalNameSafe(result.substring(0, result.indexOf(":"))) + result.substring(result.indexOf(":"));
    }

    return result;
  }

  public static boolean shouldTranslateNames() {
    return false;
  }
}
