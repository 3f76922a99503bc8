package privaza.android.baselib.model;

/**
 * How the shop shows product images: "square", "vertical" or as they are.
 */
public class ImageConfigModel {
    /**
     * Null, or any value other than "square" or "vertical", shows images as they are.
     */
    public String image_view_type;
    /** Width in pixels of a half-width image; 0 when the shop sets none. */
    public int half_width_px;

    public String getImage_view_type() {
        return image_view_type;
    }
}
