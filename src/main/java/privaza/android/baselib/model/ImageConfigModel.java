package privaza.android.baselib.model;

/**
 * How the shop shows product images: "square", "vertical" or as they are.
 */
public class ImageConfigModel {
    public String image_view_type;
}
