/*
 * Extends ClipboardExWrapper so that reads and writes on a ClipboardExManager follow
 * ClipboardHelper's policy mode, which is read again on each call. In allow mode, calls go to the
 * delegate unchanged. In appconnect and inappconnect mode, written clips are stored in
 * ClipboardHelper; with markers enabled, the system clipboard gets MARKER_TEXT in place of the
 * clip. Reads in those modes return the stored clip, or, with markers on, the system clipboard's
 * text unless that text is the marker. toClipboardData and toClipData convert between ClipData and
 * ClipboardData by format number. verifyApi checks the instance once, when it is first built.
 */
package com.valmelix.transformer.wrapper.clipboard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.IClipboardDataPasteEvent;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataIntent;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.sec.clipboard.data.list.ClipboardDataUri;
import android.text.Html;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.clipboard.ClipboardHelper.ClipboardConfig;
import com.valmelix.transformer.wrapper.clipboard.ClipboardHelper.ClipboardMode;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class SamsungClipboardExWrapper extends ClipboardExWrapper{

  /**
   * Later getInstance calls return this first instance and ignore their own context and delegate.
   */
  private static SamsungClipboardExWrapper instance = null;

  private SamsungClipboardExWrapper(Context context, ClipboardExManager delegate){
    super(context, delegate);
    ClipboardHelper.log(TAG, "Constructed wrapper with " + delegate);
  }

  public static SamsungClipboardExWrapper getInstance(Context context, ClipboardExManager delegate) {
    if (instance == null) {
        instance = new SamsungClipboardExWrapper(context, delegate);
        // Runs once, only when the single instance is created.
        instance.verifyApi();
      ClipboardHelper.log(TAG, "Constructed wrapper with " + TAG);
    }
      return instance;
  }

  @Override
  public ClipboardData getData(int type){
    ClipboardHelper.log(TAG, "Entering getData(int)");
    // Uses the context field, the appContext captured at construction, since no context is passed.
    return(resolveData(context, type));
  }

  @Override
  public ClipboardData getData(Context context, int type){
    ClipboardHelper.log(TAG, "Entering getData(Context, int)");
    return(resolveData(context, type));
  }

  @Override
  public boolean getData(Context context, int type, IClipboardDataPasteEvent event){
    ClipboardHelper.log(TAG, "Entering getData(Context, int, IClipboardDataPasteEvent)");
    // The data is looked up even with no event and then discarded. With an event, the data is
    // delivered, possibly null, and true is returned.
    final ClipboardData data = getData(context, type);
    if(event != null){
      event.onClipboardDataPaste(data);
      return(true);
    }
    return(false);
  }

  @Override
  public int getDataListSize(){
    ClipboardHelper.log(TAG, "Entering getDataListSize()");
    final ClipboardMode mode = ClipboardHelper.getConfig().mode;
    final int size;
    switch(mode){
      case allow:
        size = delegate.getDataListSize();
        break;
      default:
        // resolveData ignores the format outside allow mode, so the 0 only fills the argument and
        // the size is 1 if any clip resolves, else 0.
        size = (resolveData(LockSmithWrapper.appContext, 0) != null) ? 1 : 0;
        break;
    }
    ClipboardHelper.log(TAG, "getDataListSize() result = " + size);
    return(size);
  }

  @Override
  public boolean hasData(int type){
    ClipboardHelper.log(TAG, "Entering hasData(int)");
    return(hasDataOf(type));
  }

  @Override
  public boolean hasDataOf(int type){
    ClipboardHelper.log(TAG, "Entering hasDataOf(int)");
    final ClipboardMode mode = ClipboardHelper.getConfig().mode;
    final boolean exists;
    switch(mode){
      case allow:
        exists = delegate.hasDataOf(type);
        break;
      default:
        // The format is ignored here too, so a stored text clip makes hasDataOf(5) return true as
        // well.
        exists = (resolveData(LockSmithWrapper.appContext, type) != null);
        break;
    }
    ClipboardHelper.log(TAG, "hasDataOf(int) result = " + exists);
    return(exists);
  }

  @Override
  public boolean setData(Context context, ClipboardData data){
    ClipboardHelper.log(TAG, "Entering setData(Context, ClipboardData)");
    // Outside allow mode, the data is converted and sent through the policy-aware overload with
    // overwrite true; an unknown format arrives there as null.
    if(ClipboardHelper.getConfig().mode == ClipboardMode.allow)
      return(delegate.setData(context, data));
    else
      return(setData(context, toClipData(data), true));
  }

  @Override
  public boolean setData(Context context, ClipData data, boolean overwrite) {
    final ClipboardConfig config = ClipboardHelper.getConfig();
    ClipboardHelper.log(TAG, "setData config=" + config + " value=" + data);
    switch (config.mode) {
      case allow:
        return delegate.setData(context, data, overwrite);
      case appconnect:
        // The delegate's result is ignored. Other apps reading the system clipboard get only the
        // marker text, and true is always returned.
        if (config.markerEnabled) {
          delegate.setData(context, ClipData.newPlainText(/*label*/null, ClipboardHelper.MARKER_TEXT),
              overwrite);
        }
        ClipboardHelper.getInstance().setAppClipData(data);
        return true;
      case inappconnect:
        if (config.markerEnabled) {
          delegate.setData(context, ClipData.newPlainText(/*label*/null, ClipboardHelper.MARKER_TEXT),
              overwrite);
        }
        ClipboardHelper.getInstance().setInAppClipData(data);
        return true;
      default:
        throw new IllegalArgumentException(
            "getClipboardData(): Unknown clipData mode: " + config.mode);
    }
  }

  private boolean isPlaceholderText(ClipboardData data) {
    // format 2 is plain text
    if (data != null && data.GetFomat() == 2) {
      // Format 2 is assumed to be a ClipboardDataText, so the cast holds only for that format.
      CharSequence text = ((ClipboardDataText)data).GetText();
      return ClipboardHelper.MARKER_TEXT.equals(text.toString());
    }
    return false;
  }

  private ClipboardData resolveData(Context context, int clipboardFormat) {
    final ClipboardConfig config = ClipboardHelper.getConfig();
    ClipboardHelper.log(TAG, "getClipboardData " + config);
    ClipboardData data = null;
    // Only allow mode honours clipboardFormat; the managed modes read format 2 or convert the
    // stored clip whatever was requested.
    switch (config.mode) {
      case allow:
        data = delegate.getData(context, clipboardFormat);
        break;
      case appconnect:
        if (config.markerEnabled) {
          // Read the system clipboard as text; content from another app is
          // returned as is.
          data = delegate.getData(context, 2);
          // The placeholder stands for the managed clip.
          if (isPlaceholderText(data)) {
            // With no stored clip, toClipboardData(null) yields null.
            data = toClipboardData(ClipboardHelper.getInstance().getAppClipData());
          }
        } else
          data = toClipboardData(ClipboardHelper.getInstance().getAppClipData());
        break;
      case inappconnect:
        if (config.markerEnabled) {
          // Read the system clipboard as text; content from another app is
          // returned as is.
          data = delegate.getData(context, 2);
          // The placeholder stands for the in-app clip.
          if (isPlaceholderText(data)) {
            data = toClipboardData(ClipboardHelper.getInstance().getInAppClipData());
          }
        }  else
          data = toClipboardData(ClipboardHelper.getInstance().getInAppClipData());
        break;
      default:
        throw new IllegalArgumentException(
            "getClipboardData(): Unknown clipData mode: " + config.mode);
    }
    ClipboardHelper.log(TAG, "getClipboardData result = " + data);
    return data;
  }

  /**
   * Only the first item counts, tried as text, then HTML, intent and URI.
   * ClipData.newHtmlText(null, "hi", "<b>hi</b>") has text, so it becomes a ClipboardDataText "hi"
   * and loses its markup.
   */
  private ClipboardData toClipboardData(ClipData sourceData){
    final ClipboardData targetData;
    if((sourceData != null) && (sourceData.getItemCount() > 0)){
      final ClipData.Item item = sourceData.getItemAt(0);
      if(item.getText() != null){
        final ClipboardDataText output = new ClipboardDataText();
        output.SetText((item.getText() != null) ? item.getText() : "");
        targetData = output;
      } else if(item.getHtmlText() != null){
        final ClipboardDataHTMLFragment output = new ClipboardDataHTMLFragment();
        output.SetHTMLFragment(item.getHtmlText());
        targetData = output;
      } else if(item.getIntent() != null){
        final ClipboardDataIntent output = new ClipboardDataIntent();
        output.SetIntent(item.getIntent());
        targetData = output;
      } else if(item.getUri() != null){
        final ClipboardDataUri output = new ClipboardDataUri();
        output.SetUri(item.getUri());
        targetData = output;
      } else
        targetData = null;
    } else
      targetData = null;
    return(targetData);
  }
  
  private ClipData toClipData(ClipboardData sourceData){
   final ClipData result;
   // sourceData must be non-null, as GetFomat is called on it directly.
   switch(sourceData.GetFomat()){
     case 2: // text
       result = ClipData.newPlainText(/*label*/null, ((ClipboardDataText)sourceData).GetText());
       break;
     case 4:{ // HTML fragment
         final String html = ((ClipboardDataHTMLFragment)sourceData).GetHTMLFragment().toString();
         // The plain-text side is the styled result of Html.fromHtml, and the raw markup is kept
         // as the HTML.
         result = ClipData.newHtmlText(/*label*/null, Html.fromHtml(html), html);
         break;
       }
     case 5: // URI
       result = ClipData.newRawUri(/*label*/null, ((ClipboardDataUri)sourceData).GetUri());
       break;
     case 6: // intent
       result = ClipData.newIntent(/*label*/null, ((ClipboardDataIntent)sourceData).GetIntent());
       break;
     default:
       // An unknown format is logged and gives null, not an exception.
       Logger.w(TAG, "Unknown Samsung clipboard format: " + sourceData.GetFomat());
       result = null;
   }
   return(result);
  }

  private void verifyApi(){
    try{
      ClipboardHelper.log(TAG, "Entering verifySamsungClipboardExManagerAPI()");
      final Class verifiedClass = Class.forName("android.sec.clipboard.ClipboardExManager");
      try{
        // getDeclaredField throws instead of returning null when the field is absent, so the catch
        // is the path that goes on to the checks.
        if(verifiedClass.getDeclaredField("ELRERO_DUMMY_STUB") != null)
          return;
      } catch(NoSuchFieldException e){
        ClipboardHelper.log(TAG, "verifySamsungClipboardExManagerAPI(): Detected Samsung device, running copy/paste checks");
      }
      final Method[] toBeVerified = verifiedClass.getDeclaredMethods();
      for(Method method : toBeVerified){
        boolean match = false;
        // getDeclaredMethods leaves out inherited methods, so a method handled only in
        // ClipboardExWrapper is still logged as unmatched.
        for(Method omethod : SamsungClipboardExWrapper.class.getDeclaredMethods()){
          if(method.getName().equals(omethod.getName())
              && method.getReturnType().equals(omethod.getReturnType())
              && Arrays.equals(method.getParameterTypes(), omethod.getParameterTypes())){
            match = true;
            break;
          }
        }
        // A mismatch is only logged and does not stop the checks.
        if(!match){
          Logger.w(TAG, "verifySamsungAPI(): Unable to find matching method for " + method);
        }
      }
      // Copy paste self-check
      toClipData(toClipboardData(ClipData.newIntent(/*label*/null, new Intent())));
      toClipData(toClipboardData(ClipData.newPlainText(/*label*/null, "")));
      toClipData(toClipboardData(ClipData.newRawUri(/*label*/null, Uri.EMPTY)));
      // ClipData.newHtmlText needs API 16.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        toClipData(toClipboardData(ClipData.newHtmlText(/*label*/null, "", "")));
    } catch(ClassNotFoundException e){
      ClipboardHelper.log(TAG, "verifySamsungClipboardExManagerAPI(): Could not find class android.sec.clipboard.ClipboardExManager");
    } catch(Exception e){
      Logger.e(TAG, "verifySamsungClipboardExManagerAPI(): Failed Samsung copy/paste self-test, reason: " + e);
    }
  }

  /**
   * Field initializers run after the super constructor, so this appContext is captured once per
   * instance.
   */
  protected final Context context = LockSmithWrapper.appContext;

  public static final String SERVICE_NAME = "clipboardEx";

  private static final String TAG = "FPClipboardExManager";

}
