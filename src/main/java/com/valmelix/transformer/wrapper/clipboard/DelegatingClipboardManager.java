/*
 * Forwards every overridden SemClipboardManager call to a wrapped delegate and logs each one
 * through ClipboardHelper.log under one tag. A concrete subclass passes the delegate to the
 * package-private constructor and can override any of these calls, reaching the original manager
 * through the protected delegate field. Return values and thrown exceptions, RemoteException
 * included, pass through unchanged.
 */
package com.valmelix.transformer.wrapper.clipboard;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.RemoteException;
import android.sec.clipboard.IClipboardWorkingFormUiInterface;

import com.samsung.android.content.clipboard.SemClipboardEventListener;
import com.samsung.android.content.clipboard.SemClipboardManager;
import com.samsung.android.content.clipboard.data.SemClipData;

import java.util.List;

/**
 * Base class for the delegating clipboard concrete classes
 *
 */
@TargetApi(16)
abstract class DelegatingClipboardManager extends SemClipboardManager{

  /**
   * The delegate is stored without a check; a null one makes each forwarded call throw
   * NullPointerException.
   */
  DelegatingClipboardManager(SemClipboardManager delegate){
    this.delegate = delegate;
  }
  
  @Override
  public SemClipData getClip(String url) throws RemoteException{
    // Logging before forwarding records the call even when the delegate then throws
    // RemoteException.
    ClipboardHelper.log(TAG, "getClip");
    return(delegate.getClip(url));
  }

  @Override
  public boolean clearFilter(int id, OnPasteListener listener){

    // Here the log comes after the call, so it can show the delegate's result; if the delegate
    // throws, nothing is logged.
    boolean result = delegate.clearFilter(id, listener);
    ClipboardHelper.log(TAG, "clearFilter " + id + " result: " + result);
    return(result);
  }

  @Override
  public boolean isShowing(){
    // Same log-after pattern as clearFilter, so the logged value is the one returned.
    boolean result = delegate.isShowing();
    ClipboardHelper.log(TAG, "isShowing " + result);
    return(result);
  }

  @Override
  public boolean isFilterRequired(){
    boolean result = delegate.isFilterRequired();
    ClipboardHelper.log(TAG, "isFilterRequired " + result);
    return(result);
  }

  @Override
  public void dismissDialog(){
    ClipboardHelper.log(TAG, "dismissDialog");
    delegate.dismissDialog();
  }

  @Override
  public void updateFilter(int id, OnPasteListener listener){
    // Only the id is logged; the listener is passed on untouched.
    ClipboardHelper.log(TAG, "updateFilter " + id);
    delegate.updateFilter(id, listener);
  }

  @Override
  public void filterClip(int id, OnPasteListener listener){
    ClipboardHelper.log(TAG, "filterClip");
    delegate.filterClip(id, listener);
  }

  @Override
  public List getClips() throws RemoteException{
    ClipboardHelper.log(TAG, "getClips");
    return(delegate.getClips());
  }

  @Override
  public int getPersonaId(){
    ClipboardHelper.log(TAG, "getPersonaId");
    return(delegate.getPersonaId());
  }

  @Override
  public boolean isClipboardAllowedToUse(int personaId){
    ClipboardHelper.log(TAG, "isClipboardAllowedToUse");
    return(delegate.isClipboardAllowedToUse(personaId));
  }

  @Override
  public boolean isFiltered(){
    ClipboardHelper.log(TAG, "isFiltered");
    return(delegate.isFiltered());
  }

  @Override
  public void pasteClip(String url) throws RemoteException{
    // pasteClip is the only call that logs its url argument.
    ClipboardHelper.log(TAG, "pasteClip " + url);
    delegate.pasteClip(url);
  }

  @Override
  public boolean registClipboardWorkingFormUiInterface(IClipboardWorkingFormUiInterface iface){
    ClipboardHelper.log(TAG, "registClipboardWorkingFormUiInterface");
    return(delegate.registClipboardWorkingFormUiInterface(iface));
  }

  @Override
  public void registerClipboardEventListener(SemClipboardEventListener listener){
    ClipboardHelper.log(TAG, "registerClipboardEventListener");
    delegate.registerClipboardEventListener(listener);
  }

  @Override
  public boolean removeAll() throws RemoteException{
    ClipboardHelper.log(TAG, "removeAll");
    return(delegate.removeAll());
  }

  @Override
  public boolean removeClip(String url) throws RemoteException{
    ClipboardHelper.log(TAG, "removeClip");
    return(delegate.removeClip(url));
  }

  @Override
  public void requestPaste(SemClipData data){
    ClipboardHelper.log(TAG, "requestPaste");
    delegate.requestPaste(data);
  }

  @Override
  public int setData(Context context, ClipData data, boolean isRich){
    ClipboardHelper.log(TAG, "setData");
    // The int result is whatever the delegate returns, with no translation.
    return(delegate.setData(context, data, isRich));
  }

  @Override
  public int setDataWithoutNoti(Context context, SemClipData data){
    ClipboardHelper.log(TAG, "setDataWithoutNoti");
    return(delegate.setDataWithoutNoti(context, data));
  }

  @Override
  public int setDataWithoutSendingOrginalClipboard(Context context, SemClipData data){
    ClipboardHelper.log(TAG, "setDataWithoutSendingOrginalClipboard");
    return(delegate.setDataWithoutSendingOrginalClipboard(context, data));
  }

  @Override
  public void showDialog(){
    ClipboardHelper.log(TAG, "showDialog");
    delegate.showDialog();
  }

  @Override
  public boolean showDialog(int presentation, OnPasteListener listener){
    // Both showDialog overloads log the same text, so the log cannot tell them apart.
    ClipboardHelper.log(TAG, "showDialog");
    return(delegate.showDialog(presentation, listener));
  }

  @Override
  public void unRegistClipboardWorkingFormUiInterface(){
    ClipboardHelper.log(TAG, "unRegistClipboardWorkingFormUiInterface");
    delegate.unRegistClipboardWorkingFormUiInterface();
  }

  @Override
  public void unregisterClipboardEventListener(SemClipboardEventListener listener){
    ClipboardHelper.log(TAG, "unregisterClipboardEventListener");
    delegate.unregisterClipboardEventListener(listener);
  }

  @Override
  public boolean updateClip(String url, SemClipData data) throws RemoteException{
    ClipboardHelper.log(TAG, "updateClip");
    return(delegate.updateClip(url, data));
  }

  @Override
  public void updateDialogShowingState(boolean state) throws RemoteException{
    ClipboardHelper.log(TAG, "updateDialogShowingState");
    delegate.updateDialogShowingState(state);
  }

  /**
   * Protected so subclasses log under the same tag as these pass-through calls.
   */
  protected static final String TAG = "FPSemClipboardManager";

  /**
   * Final, so a wrapper stays bound to one manager for its whole life.
   */
  protected final SemClipboardManager delegate;
}
