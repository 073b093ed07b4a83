package in.prashant.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.StaticWrappers;

import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiActivitySupport;

/**
 * This is a titanium module for picking images from device's gallery. Select single or
 * multiple images from the gallery. You can also display your custom images in a gallery
 * like view from this module.
 */

public class ImagepickerModule extends KrollModule {

  // Shape of the image views.
  public static final int SHAPE_SQUARE = 1;
  public static final int SHAPE_CIRCLE = 2;

  public static void onAppCreate(TiApplication app) {
    // put module init code that needs to run when the application is created
  }

  /**
   * Prepares the intent for launch by adding the information present in the
   * options to the intent used for launching the activity.
   *
   * @param intent  Explicit intent to be prepared
   * @param options Collection of all the options
   * @param picker  Passed to Defaults.resetValues; true when launching the image picker
   */
  private Intent prepareExtrasForIntent(Intent intent, KrollDict options, boolean picker) {
    // Defaults.resetValues runs before any Defaults field below is read, so every default in the
    // extras is the value it leaves behind.
    Defaults.resetValues(picker);
    checkAndSetParameters(1, "colorPrimaryDark", Defaults.STATUS_BAR_COLOR, options, intent);
    checkAndSetParameters(1, "colorPrimary", Defaults.BAR_COLOR, options, intent);
    checkAndSetParameters(1, "backgroundColor", Defaults.BACKGROUND_COLOR, options, intent);
    checkAndSetParameters(1, "coverViewColor", Defaults.COVER_VIEW_COLOR, options, intent);
    checkAndSetParameters(1, "checkMarkColor", Defaults.CHECKMARK_COLOR, options, intent);
    checkAndSetParameters(1, "title", Defaults.TITLE, options, intent);
    checkAndSetParameters(1, "doneButtonTitle", Defaults.DONE_BTN_TITLE, options, intent);
    checkAndSetParameters(1, "maxImageMessage", Defaults.MAX_IMAGE_MSG, options, intent);

    // Every key in this group, dividerEnabled included, must hold an Integer in both the options
    // and Defaults, or the cast in checkAndSetParameters throws.
    checkAndSetParameters(2, "columnCount", Defaults.GRID_SIZE, options, intent);
    checkAndSetParameters(2, "imageHeight", Defaults.IMAGE_HEIGHT, options, intent);
    checkAndSetParameters(2, "dividerEnabled", Defaults.SHOW_DIVIDER, options, intent);
    checkAndSetParameters(2, "dividerWidth", Defaults.DIVIDER_WIDTH, options, intent);
    checkAndSetParameters(2, "maxImageSelection", Defaults.MAX_IMAGE_SELECTION, options, intent);
    checkAndSetParameters(2, "shape", Defaults.SHAPE, options, intent);
    checkAndSetParameters(2, "circleRadius", Defaults.CIRCLE_RADIUS, options, intent);
    checkAndSetParameters(2, "circlePadding", Defaults.CIRCLE_PADDING, options, intent);

    return intent;
  }

  /**
   * Checks if the required parameters are set and accordingly sets the parameters in intent.
   *
   * @param type         The type of data to be validated
   * @param key          The name of the extra data
   * @param defaultValue The default value of the extra data
   * @param options      Collection of all the options
   * @param intent       Explicit intent to be validated
   */
  private void checkAndSetParameters(int type, String key, Object defaultValue,
                                     KrollDict options, Intent intent) {
    // Type 1 casts the option or default to String and type 2 casts it to Integer. A value of
    // another type throws ClassCastException, and any other type number puts no extra at all.
    if (1 == type) {
      intent.putExtra(key, (String) (options.containsKeyAndNotNull(key) ? options.get(key)
              : defaultValue));
    } else if (2 == type) {
      intent.putExtra(key, (Integer) (options.containsKeyAndNotNull(key) ? options.get(key)
              : defaultValue));
    }
  }

  /**
   * Checks for storage permissions on API level 23 and above.
   *
   * @return true if the permission is granted or not required.
   */
  private boolean hasStoragePermissions() {
    // Below API 23, storage permission is granted at install, so no runtime check is needed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || StaticWrappers.getBaseContextForApp(TiApplication.getInstance())
            .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Launches an image gallery and if options are provided, customizes the image selection behaviour
   * accordingly. Also adds a callback handler to return the result of selected images back to
   * the application.
   */
  @Kroll.method
  public void openGallery(@Kroll.argument(optional = true) KrollDict options) {
    if (!hasStoragePermissions()) {
      Log.e("ImagepickerModule", "Storage permissions are denied.");
      Toast.makeText(StaticWrappers.getBaseContextForApp(TiApplication.getAppCurrentActivity()), "Storage permissions are denied.", Toast.LENGTH_SHORT).show();
    } else {
      boolean optionsPresent = options != null;
      KrollFunction function = null;
      if (optionsPresent && options.containsKeyAndNotNull("callback")) {
        // A callback that is not a KrollFunction is ignored, and function stays null.
        if (options.get("callback") instanceof KrollFunction)
          function = (KrollFunction) options.get("callback");
      }
      GalleryResultHandler resultHandler = new GalleryResultHandler(function, getKrollObject());
      // The current activity must implement TiActivitySupport for the cast below to succeed.
      Activity currentActivity = TiApplication.getAppCurrentActivity();
      Intent intent = new FPIntent(currentActivity, ImagePickerActivity.class);
      // Only this path registers resultHandler under request code 111. Without options the
      // activity is started plainly, so the handler is never used, no callback runs, and no extras
      // reach the picker.
      if (optionsPresent) {
        ((TiActivitySupport) currentActivity).launchActivityForResult(prepareExtrasForIntent(intent, options, true), GalleryResultHandler.REQUEST_CODE, resultHandler);
      } else {
        LockSmithWrapper.startActivityCompat(currentActivity, intent);
      }
    }
  }

  /**
   * Creates a custom image gallery for the user from the collection of images passed to this method
   * along with the title, color options and background colors if required separately for every image.
   *
   * @param options Collection of all the options
   */
  @Kroll.method
  public void createCustomGallery(KrollDict options) {
    if (options != null) {
      if (options.containsKeyAndNotNull("images")) {
        // images must be an Object[] whose elements are HashMaps, or the casts throw.
        Object[] images = (Object[]) options.get("images");
        int imageCount = images.length;
        if (imageCount != 0) {
          ArrayList<ImageViewerInfo> imageInfoList = new ArrayList<>();
          KrollDict currentImageInfo;
          String imagePath, imageTitle, titleColor, titleBackgroundColor;
          for (int i = 0; i < imageCount; i++) {
            currentImageInfo = new KrollDict((HashMap) images[i]);
            if (currentImageInfo != null) {
              // Entries without an image are skipped. If none remain, nothing is launched and
              // nothing is logged.
              if (currentImageInfo.containsKeyAndNotNull("image")) {
                imagePath = currentImageInfo.getString("image");
                imageTitle = (currentImageInfo.containsKeyAndNotNull("imageTitle")) ? currentImageInfo.getString("imageTitle") : "";
                titleColor = (currentImageInfo.containsKeyAndNotNull("titleColor")) ? currentImageInfo.getString("titleColor") : "#fff";
                // #80000000 is black at alpha 0x80 (128 of 255).
                titleBackgroundColor = (currentImageInfo.containsKeyAndNotNull("titleBackgroundColor")) ? currentImageInfo.getString("titleBackgroundColor") : "#80000000";
                imageInfoList.add(new ImageViewerInfo(imagePath, imageTitle, titleColor, titleBackgroundColor));
              }
            }
          }
          if (imageInfoList.size() > 0) {
            Activity currentActivity = TiApplication.getAppCurrentActivity();
            Intent intent = new FPIntent(currentActivity, ImageViewerActivity.class);
            // false is passed to resetValues here, whereas openGallery passes true.
            intent = prepareExtrasForIntent(intent, options, false);
            FPIntent.putParcelableArrayListExtra(intent, "images", imageInfoList);
            LockSmithWrapper.startActivityCompat(currentActivity, intent);
          }
        } else {
          Log.e("ImagepickerModule", "No images passed.");
        }
      } else {
        Log.e("ImagepickerModule", "No options passed.");
      }
    } else {
      Log.e("ImagepickerModule", "No options passed.");
    }
  }

  /**
   * Extracts the image blob from the file path.
   *
   * @param filePath Absolute path of the image file in string format.
   * @return Blob of the image.
   */
  @Kroll.method
  public TiBlob getImage(String filePath) {
    TiBlob imageBlob = null;
    if (filePath != null) {
      // Strip the 'file://' if exists.
      filePath = filePath.replaceFirst("file://", "");
      imageBlob = TiBlob.blobFromImage(StaticWrappers.decodeBitmapFile(filePath));
    } else {
      // A null path returns a null blob.
      Log.e("ImagepickerModule", "File path missing");
    }
    return imageBlob;
  }

  /**
   * Rescaling an image based on the aspect ratio.
   *
   * @param filePath      Absolute path of the image file.
   * @param desiredWidth  Image width after resizing.
   * @param desiredHeight Image height after resizing.
   * @return TiBlob instance of the image.
   */
  @Kroll.method
  public TiBlob resizeAsAspect(String filePath, int desiredWidth, int desiredHeight) {
    // filePath must not be null. Unlike getImage, this throws NullPointerException.
    filePath = filePath.replaceFirst("file://", "");
    return Blobby.rescale(filePath, desiredWidth, desiredHeight, true);
  }

  /**
   * Rescaling an image to exact given parameters ignoring the aspect ratio.
   *
   * @param filePath      Absolute path of the image file.
   * @param desiredWidth  Image width after resizing.
   * @param desiredHeight Image height after resizing.
   * @return TiBlob instance of the image in memory.
   */
  @Kroll.method
  public TiBlob resizeAsSame(String filePath, int desiredWidth, int desiredHeight) {
    filePath = filePath.replaceFirst("file://", "");
    // This differs from resizeAsAspect only in the last argument passed to Blobby.rescale.
    return Blobby.rescale(filePath, desiredWidth, desiredHeight, false);
  }
}
