package privaza.android.baselib.model;

import org.json.JSONObject;

/**
 * How a product list shows prices: each part's settings ("show" and the like), NULLABLE.
 */
public class ProductListingConfigModel {
    /**
     * Each is null when the list has no settings for that part. For a missing key, JSONObject's
     * opt methods return a default, while its get methods throw JSONException.
     */
    public JSONObject priceConfigJsonObject;
    public JSONObject originalPriceConfigJsonObject;
    public JSONObject percentageConfigJsonObject;
}
