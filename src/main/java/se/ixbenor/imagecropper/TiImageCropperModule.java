/*
 * Launches an image-cropping activity for a Titanium image blob and reports the outcome to
 * JavaScript callbacks. open stores the success, cancel and error callbacks from its argument
 * dictionary. It then builds an intent with the source URI, a cache output file, a 1:1 aspect and
 * an optional maximum size, and launches it with this module as the result handler. onResult and
 * onError read the outcome and call the stored callback asynchronously, with a dictionary whose
 * "source" entry is this module.
 */
package se.ixbenor.imagecropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.FPFile;
import com.valmelix.transformer.wrapper.StaticWrappers;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module(name="TiImageCropper", id="se.ixbenor.imagecropper")
public class TiImageCropperModule extends KrollModule implements TiActivityResultHandler {

	// Standard Debugging variables
	private static final String LCAT = "TiImageCropperModule";
	private static final boolean DBG = TiConfig.LOGD;
	
	// Callbacks
	private KrollFunction successCallback;
	/**
	 * Replaced on each open call; a missing key leaves the field null, and that outcome is then
	 * not reported.
	 */
	private KrollFunction cancelCallback;
	private KrollFunction errorCallback;
	
	public TiImageCropperModule()
	{
		super();
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app) {
		Log.d(LCAT, "inside onAppCreate");
	}
	
	@Override
	public void onResult(Activity activity, int requestCode, final int resultCode, final Intent data) {
		Log.i(LCAT, "onResult Called");
		
		// Only Crop.REQUEST_CROP results are handled; any other request code is ignored.
		if (requestCode == Crop.REQUEST_CROP) {
			
			if (resultCode == Activity.RESULT_OK) {
				Bitmap croppedImage = null;

                // Any exception while reading the output leaves croppedImage null, and the success
                // dictionary is still built with blobFromImage given that null.
                try {
                    Uri imageUri = Crop.getOutput(data);
                    ContentResolver cr = activity.getContentResolver();
                    croppedImage = StaticWrappers.getBitmapFromMediaStore(cr, imageUri);
                } catch (Exception e) {
                    croppedImage = null;
                }
				
           		KrollDict krollDictionary = new KrollDict();
           		krollDictionary.put("image", TiBlob.blobFromImage(croppedImage));
           		krollDictionary.put("source", this);

                if (successCallback != null) {
                    successCallback.callAsync(getKrollObject(), krollDictionary);
                }

			} else if (resultCode == Crop.RESULT_ERROR) {
				// The error message is shown as a short toast even when no error callback is
				// registered.
				Toast.makeText(activity, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
				if (errorCallback != null) {
					KrollDict krollDictionary = new KrollDict();
					krollDictionary.put("error", Crop.getError(data).getMessage());
					krollDictionary.put("source", this);
					errorCallback.callAsync(getKrollObject(), krollDictionary);	
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (cancelCallback != null) {
					KrollDict krollDictionary = new KrollDict();
					krollDictionary.put("source", this);
					cancelCallback.callAsync(getKrollObject(), krollDictionary);
				}
			}
		}	
	}
	
	@Override
	public void onError(Activity activity, int requestCode, Exception e) {
		Log.i(LCAT, "onError Called");
		if (errorCallback != null) {
			KrollDict krollDictionary = new KrollDict();
			krollDictionary.put("error", e.getMessage());
			krollDictionary.put("source", this);
			errorCallback.callAsync(getKrollObject(), krollDictionary);	
		}
	}
	
    // Methods
    @Kroll.method
	public void open(KrollDict obj) {
	    Activity activity = TiApplication.getAppCurrentActivity();
		TiActivitySupport support = (TiActivitySupport) activity;

		successCallback = getCallback(obj, "success");
		cancelCallback = getCallback(obj, "cancel");
		errorCallback = getCallback(obj, "error");

		// The "image" entry is required, because its native path becomes the source URI.
		TiBlob image = getImageData(obj, "image");

        Uri source = Uri.parse(image.getNativePath());
        // Output goes to a file named "cropped" in the cache directory, so each crop overwrites
        // the previous one.
        Uri destination = StaticWrappers.toUri(new FPFile(StaticWrappers.getCacheDir(activity), "cropped"));

        Intent crop_image_activity_intent = new FPIntent();
        FPIntent.setData(crop_image_activity_intent, source);
        FPIntent.putExtra(crop_image_activity_intent, "output", destination);

        // Set aspect ratios
        crop_image_activity_intent.putExtra("aspect_x",1);
        crop_image_activity_intent.putExtra("aspect_y",1);

        // One "size" value caps both dimensions; for example, size 300 limits the square output to
        // 300 by 300.
        if (obj.containsKeyAndNotNull("size")) {
            Log.i(LCAT, "Setting size to:" + obj.getInt("size").toString());
            crop_image_activity_intent.putExtra("max_x",obj.getInt("size"));
            crop_image_activity_intent.putExtra("max_y",obj.getInt("size"));
        }

        crop_image_activity_intent.setClass(activity, CropImageActivity.class);

        // Start activity
        support.launchActivityForResult(crop_image_activity_intent, Crop.REQUEST_CROP, this);
	}
	
	// Helper statements for performing callbacks
	private KrollFunction getCallback(KrollDict args, String callback) {
		KrollFunction callbackFunction = null;
		if (args.containsKey(callback)) {
			callbackFunction = (KrollFunction) args.get(callback);
		} else {
			Log.e(LCAT, "Callback not found:" + callback);
		}
		return callbackFunction;
	}
	
	/**
	 * Returns the entry cast to TiBlob, or null after logging when the key is absent.
	 */
	private TiBlob getImageData(KrollDict args, String imageData) {
		TiBlob dataBlob = null;
		if (args.containsKey(imageData)) {
			dataBlob = (TiBlob) args.get(imageData);
		} else {
			Log.e(LCAT, "Image not found: " + imageData);
		}
		return dataBlob;
	}
}
