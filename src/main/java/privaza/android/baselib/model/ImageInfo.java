/*
 * Describes one image or other media item. Its four private strings travel through a Parcel,
 * written by writeToParcel and read back in the same order by the Parcel constructor through
 * CREATOR, while the public fields are set directly.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product or variant image.
 */
public class ImageInfo implements Parcelable {

    private String id;
    private String src;
    private String originalSrc;
    private String imageId;
    /**
     * These public fields are not written to the Parcel, so a copy rebuilt from one has them all
     * null.
     */
    public String created_at;
    public String updated_at;
    public String videoUrl;
    /** What the media is when it is not a plain image (a video, ...); NULLABLE. */
    public String type;

    public ImageInfo() {
    }

    /**
     * Reads id, src, originalSrc and imageId, matching writeToParcel; a change on one side only
     * would put the values in the wrong fields.
     */
    protected ImageInfo(Parcel in) {
        id = in.readString();
        src = in.readString();
        originalSrc = in.readString();
        imageId = in.readString();
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getOriginalSrc() {
        return originalSrc;
    }

    public void setOriginalSrc(String originalSrc) {
        this.originalSrc = originalSrc;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Zero, because no file descriptor is written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the four private strings, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(src);
        dest.writeString(originalSrc);
        dest.writeString(imageId);
    }
}
