package com.valmelix.transformer.wrapper.clipboard;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.valmelix.cache.ExpiringCache;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.clipboard.ClipboardHelper.ClipboardMode;

/**
 * Provides accessibility wrappers that allows to hide some content and prevent it from being
 * accessed based on the clipboard policy.
 *
 */
public final class AccessibilityWrappers{

  private AccessibilityWrappers(){
  }

  /**
   * Wraps a window so that any attempt to accessibility analysis of it, its
   * child views included, will be evaluated against the current clipboard
   * policy and blocked if necessary.
   * 
   * @param window the window to be guarded.
   */
  public static void guardWindow(Window window){
    // Replaces any accessibility delegate already set on the decor view.
    window.getDecorView().setAccessibilityDelegate(new View.AccessibilityDelegate(){
      @Override
      public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event){
        // Boolean.TRUE.equals counts a null from the cache as not allowed, so the event is
        // blocked.
        if(Boolean.TRUE.equals(allowedCache.get()))
          return(super.dispatchPopulateAccessibilityEvent(host, event));
        Logger.w(TAG, "dispatchPopulateAccessibilityEvent: " + HINT_MESSAGE);
        // False reports the event as not populated.
        return(false);
      }

      @Override
      public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event){
        if(Boolean.TRUE.equals(allowedCache.get()))
          super.onPopulateAccessibilityEvent(host, event);
        else
          Logger.w(TAG, "onPopulateAccessibilityEvent: " + HINT_MESSAGE);
      }
      
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info){
        if(Boolean.TRUE.equals(allowedCache.get()))
          super.onInitializeAccessibilityNodeInfo(host, info);
        else{
          // Blanking the node text keeps the window's content from reaching accessibility
          // services.
          info.setText("");
          Logger.d(TAG, "onInitializeAccessibilityNodeInfo: " + HINT_MESSAGE);
        }
      }

      @Override
      public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event){
        if(Boolean.TRUE.equals(allowedCache.get()))
          return(super.onRequestSendAccessibilityEvent(host, child, event));
        Logger.w(TAG, "onRequestSendAccessibilityEvent: " + HINT_MESSAGE);
        // False keeps the child views' events from leaving the window.
        return(false);
      }

      @Override
      public AccessibilityNodeProvider getAccessibilityNodeProvider(final View host){
        if(Boolean.TRUE.equals(allowedCache.get()))
          return(super.getAccessibilityNodeProvider(host));
        // A provider stands for the whole window: services get only the blanked top-level node and
        // never reach the child views.
        return(new AccessibilityNodeProvider(){
          @Override
          public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId){
            if(virtualViewId != HOST_VIEW_ID)
              return(null);
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(host);
            onInitializeAccessibilityNodeInfo(host, info);
            return(info);
          }
        });
      }
      
      // Each guarded window gets its own cache, built with a max age of 30 * 1000 = 30000 ms.
      private ExpiringCache<Boolean> allowedCache = new ExpiringCache<Boolean>(CACHE_MAX_AGE_MS){
        @Override
        protected Boolean load(){
          return(isClipboardAllowed());
        }
      };

      private static final long CACHE_MAX_AGE_MS = 30 * 1000;
      
      private static final String HINT_MESSAGE = "to enable accessibility do enable Copy&Paste in Clipboard policy";
    });
  }

  /**
   * Returns {@code true} if the clipboard policy allows for clipboard
   * content to be read.
   */
  private static boolean isClipboardAllowed(){
    final ClipboardMode mode = ClipboardHelper.getConfig().mode;
    // Only allow mode permits access; appconnect, inappconnect and any other mode block.
    final boolean enabled = (mode == ClipboardMode.allow);
    Logger.d(TAG, "enabled: " + enabled);
    return(enabled);
  }

  /**
   * Runs the dialog's show method, then wraps it's window so that any attempt
   * to accessibility analysis of it will be evaluated against the current
   * clipboard policy and blocked if necessary. Use this method instead of
   * {@code Dialog#show()} if use of you avoid breaking encapsulation.
   * 
   * @see #guardWindow(Window)
   */
  public static void showGuardedDialog(Dialog dialog){
    dialog.show();
    guardWindow(dialog.getWindow());
  }

  private static final String TAG = "AAWrappers";

}
