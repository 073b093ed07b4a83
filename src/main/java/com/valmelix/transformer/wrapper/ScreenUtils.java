/*
 * Sets a view's keep-screen-on flag, then calls KeyProvider.KeyManager.onKeepScreenOnChanged once
 * the flag is set.
 */
package com.valmelix.transformer.wrapper;

import android.view.View;

import com.valmelix.locksmith.KeyProvider;

public final class ScreenUtils {
  private ScreenUtils() {
  }

  public static void setKeepScreenOn(View view, boolean keep) {
    view.setKeepScreenOn(keep);
    KeyProvider.KeyManager.onKeepScreenOnChanged();
  }
}
