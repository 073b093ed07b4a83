/*
 * Carries one viewer image's path, title and two title colour strings through an intent as a
 * Parcelable. CREATOR reads the four strings back by position into the constructor, so
 * writeToParcel and createFromParcel must keep the same order.
 */
package in.prashant.imagepicker;

import android.os.Parcel;
import android.os.Parcelable;

/** One image of a custom gallery: its path, title and title colours. */
public class ImageViewerInfo implements Parcelable {
    final String imagePath, imageTitle, titleColor, titleBackgroundColor;

    public ImageViewerInfo(String imagePath, String imageTitle, String titleColor, String titleBackgroundColor) {
        this.imagePath = imagePath;
        this.imageTitle = imageTitle;
        this.titleColor = titleColor;
        this.titleBackgroundColor = titleBackgroundColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the constructor arguments CREATOR passes: path, title, title colour,
        // background colour.
        dest.writeString(imagePath);
        dest.writeString(imageTitle);
        dest.writeString(titleColor);
        dest.writeString(titleBackgroundColor);
    }

    /**
     * getParcelableArrayListExtra rebuilds the viewer's items through this creator.
     */
    public static final Creator<ImageViewerInfo> CREATOR = new Creator<ImageViewerInfo>() {
        @Override
        public ImageViewerInfo createFromParcel(Parcel in) {
            return new ImageViewerInfo(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ImageViewerInfo[] newArray(int size) {
            return new ImageViewerInfo[size];
        }
    };
}
