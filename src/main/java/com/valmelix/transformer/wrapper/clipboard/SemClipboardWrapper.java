/*
 * Wraps a Sem clipboard manager much as the platform clipboard is wrapped. In allow mode each call
 * goes to the delegate; otherwise content is converted between SemClipData and ClipData and kept
 * in ClipboardHelper's in-app or app store. With the marker enabled, a text marker clip is added
 * to the delegate on each write, and reads return the stored data only while the delegate's latest
 * clip is that marker. Only a single clip built from the first item is stored, so getCount reports
 * at most one outside allow mode. Unlike ClipboardManagerWrapper, writes here notify no listeners.
 */
package com.valmelix.transformer.wrapper.clipboard;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.samsung.android.content.clipboard.SemClipboardManager;
import com.samsung.android.content.clipboard.data.SemClipData;
import com.samsung.android.content.clipboard.data.SemHtmlClipData;
import com.samsung.android.content.clipboard.data.SemImageClipData;
import com.samsung.android.content.clipboard.data.SemIntentClipData;
import com.samsung.android.content.clipboard.data.SemTextClipData;
import com.samsung.android.content.clipboard.data.SemUriClipData;
import com.samsung.android.content.clipboard.data.SemUriListClipData;

@TargetApi(16)
public final class SemClipboardWrapper extends DelegatingClipboardManager {

    public static final String SERVICE_NAME = "semclipboard";

    /**
     * One shared instance, which keeps the first delegate passed to getInstance.
     */
    private static SemClipboardWrapper instance;

    /**
     * The context argument is not used, and later calls return the existing instance without
     * looking at their delegate.
     */
    public static SemClipboardWrapper getInstance(Context context, SemClipboardManager delegate) {
        if(instance == null) {
            instance = new SemClipboardWrapper(delegate);
            ClipboardHelper.log(TAG, "Constructed wrapper with FPSemClipboardManager");
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to build one.
     */
    private SemClipboardWrapper(SemClipboardManager delegate) {
        super(delegate);
    }

    @Override
    public boolean isEnabled() {
        // Passes through in every mode, so the enabled state is the delegate's even while content
        // is kept in the store.
        boolean result = delegate.isEnabled();
        ClipboardHelper.log(TAG, "isEnabled " + result);

        return result;
    }

    @Override
    public void addClip(Context context, SemClipData clipData, OnAddClipResultListener clipFormatListener) {
        // The listener reaches the delegate only when something is added there: the real clip in
        // allow mode, or the marker otherwise. In a connect mode with the marker off, it is never
        // called.
        ClipboardHelper.log(TAG, "addClip SemClipData: " + clipData);
        setDataToClipboard(context, clipData, clipFormatListener);
    }

    @Override
    public SemClipData getLatestClip(int format) {
        ClipboardHelper.log(TAG, "getLatestClip " + format);
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();
        SemClipData result;
        if (config.mode == ClipboardHelper.ClipboardMode.allow) {
            result = delegate.getLatestClip(format);
        }
        else {
            result = getDataFromClipboard(config, format);
        }
        ClipboardHelper.log(TAG, "getLatestClip return " + result);
        return result;
    }

    @Override
    public int getCount() {
        ClipboardHelper.log(TAG, "Entering getCount()");
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();
        int result;
        switch (config.mode) {
            case allow:
                result = delegate.getCount();
                break;

            // Reports one if the store, or the delegate's non-marker clip, yields anything, and
            // zero otherwise, passing format 0 through to the delegate query. An unknown mode
            // throws inside getDataFromClipboard.
            default:
                result = 0;
                if(getDataFromClipboard(config, 0) != null) {
                    result = 1;
                }
                break;
        }
        ClipboardHelper.log(TAG, "getCount() result = " + result);
        return result;
    }

    private void setDataToClipboard(Context context, SemClipData semClipData, OnAddClipResultListener clipFormatListener) {
        ClipboardHelper.ClipboardConfig config = ClipboardHelper.getConfig();
        ClipboardHelper.log(TAG, "Entering setDataToClipboard config=" + config + " data=" + semClipData);
        ClipData data;
        switch (config.mode) {
            case allow:
                delegate.addClip(context, semClipData, clipFormatListener);
                break;

            case inappconnect:
                // Converted before the marker is added. Only one item survives, and URI list,
                // image or unrecognised clips convert to null and are stored as null.
                data = toClipData(semClipData);
                if(config.markerEnabled) {
                    SemClipData markerData = createMarkerClip();
                    delegate.addClip(context, markerData, clipFormatListener);
                    data = toClipData(semClipData);
                }
                ClipboardHelper.getInstance().setInAppClipData(data);
                break;

            case appconnect:
                data = toClipData(semClipData);
                if(config.markerEnabled) {
                    SemClipData markerData = createMarkerClip();
                    delegate.addClip(context, markerData, clipFormatListener);
                    data = toClipData(semClipData);
                }
                ClipboardHelper.getInstance().setAppClipData(data);
                break;

            default:
                throw new IllegalArgumentException("setDataToClipboard(): Unknown clipData mode: " + config.mode);
        }
    }

    /**
     * A plain text clip holding MARKER_TEXT, which is exactly what isMarkerClip below accepts.
     */
    private SemClipData createMarkerClip() {
        SemTextClipData data = new SemTextClipData();
        data.setText(ClipboardHelper.MARKER_TEXT);
        return data;
    }

    /**
     * Example: in inappconnect with the marker on, if the delegate's latest clip is a
     * SemTextClipData reading MARKER_TEXT, the stored ClipData is converted back and returned.
     * Another app's clip, including any non-text clip, is returned unchanged, and a null latest
     * clip gives null.
     */
    private SemClipData getDataFromClipboard(ClipboardHelper.ClipboardConfig config, int format) {
        ClipboardHelper.log(TAG, "Entering getDataFromClipboard " + config);
        SemClipData result = null;
        switch (config.mode) {
            case allow:
                // Both callers handle allow before calling, so reaching this case signals misuse.
                throw new IllegalArgumentException("ClipboardMode.allow not handled here");

            case inappconnect:
                ClipData data = ClipboardHelper.getInstance().getInAppClipData();
                if(config.markerEnabled) {
                    SemClipData latestClip = delegate.getLatestClip(format);
                    if(isMarkerClip(latestClip)) {
                        result = toSemClipData(ClipboardHelper.getInstance().getInAppClipData());
                    }
                    else {
                        result = latestClip;
                    }
                }
                else {
                    result = toSemClipData(data);
                }
                break;

            case appconnect:
                data = ClipboardHelper.getInstance().getAppClipData();
                if(config.markerEnabled) {
                    SemClipData latestClip = delegate.getLatestClip(format);
                    if(isMarkerClip(latestClip)) {
                        result = toSemClipData(data);
                    }
                    else {
                        result = latestClip;
                    }
                }
                else {
                    result = toSemClipData(data);
                }
                break;

            default:
                throw new IllegalArgumentException("getDataFromClipboard(): Unknown clipData mode: " + config.mode);
        }
        ClipboardHelper.log(TAG, "getDataFromClipboard result = " + result);
        return result;
    }

    private boolean isMarkerClip(SemClipData clip) {
        // Only text clips can be markers, whose text, of any CharSequence type, equals MARKER_TEXT.
        if(clip != null && clip instanceof SemTextClipData) {
            SemTextClipData semClip = (SemTextClipData) clip;
            CharSequence text = semClip.getText();
            if(text != null && ClipboardHelper.MARKER_TEXT.equals(text.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * HTML is parsed by Html.fromHtml into text and stored through newPlainText, so the HTML
     * string itself is not kept; lists, images and unrecognised types give null.
     */
    private ClipData toClipData(SemClipData clip) {
        ClipData result = null;
        if (clip instanceof SemHtmlClipData) {
            result = ClipData.newPlainText(null,
                    Html.fromHtml(((SemHtmlClipData)clip).getHtml()));
        }
        else if (clip instanceof SemTextClipData) {
            result = ClipData.newPlainText(null,
                    ((SemTextClipData)clip).getText());
        }
        else if (clip instanceof SemIntentClipData) {
            result = ClipData.newIntent(null,
                    ((SemIntentClipData)clip).getIntent());
        }
        else if (clip instanceof SemUriClipData) {
            result = ClipData.newRawUri(null,
                    ((SemUriClipData)clip).getUri());
        }
        else if (clip instanceof SemUriListClipData) {
            Log.w(TAG, "SemUriListClipData currently not supported ");
        }
        else if (clip instanceof SemImageClipData) {
            Log.w(TAG, "SemImageClipData currently not supported ");
        }
        return result;
    }

    /**
     * Text is checked before HTML, so an item holding both becomes a text clip, and a clip stored
     * from HTML comes back as SemTextClipData because toClipData kept it as plain text. A null or
     * empty clip, or an item with none of the four kinds, gives null.
     */
    private SemClipData toSemClipData(ClipData clip) {
        SemClipData result = null;
        if(clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            if (item.getText() != null) {
                result = new SemTextClipData();
                ((SemTextClipData)result).setText(item.getText());
            }
            else if (item.getHtmlText() != null) {
                result = new SemHtmlClipData();
                ((SemHtmlClipData)result).setClipData(clip);
                ((SemHtmlClipData)result).setHtml(item.getHtmlText());
            }
            else if (item.getIntent() != null) {
                result = new SemIntentClipData();
                ((SemIntentClipData)result).setIntent(item.getIntent());
            }
            else if (item.getUri() != null) {
                result = new SemUriClipData();
                ((SemUriClipData)result).setUri(item.getUri());
            }
        }
        return result;
    }
}
