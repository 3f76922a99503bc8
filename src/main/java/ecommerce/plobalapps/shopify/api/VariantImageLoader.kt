/*
 * Fetches a product's images from the image API and groups them into per-variant lists keyed by
 * variant id. fetchImages builds a GET request, adding a stored preview code for preview apps, and
 * defers the call to emitImages until subscription. emitImages first runs applyVariantConfig,
 * which decides from the product tags whether the feature applies and loads the showcase position
 * and skip count into fields. parseImages then groups the images, and reorderShowcase copies the
 * images not tied to a variant into every variant's list. parseImages depends on those fields, so
 * calling it without applyVariantConfig uses the defaults "at_end" and 0.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.text.TextUtils
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.images.ImageUrlBuilder
import ecommerce.plobalapps.shopify.common.Utility
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ApiCredentials

class VariantImageLoader(private var context: Context,private val produtcModel: ProductModel,private val variantImageAutomator: JSONObject) {
    /**
     * "at_end" appends showcase images to each variant list, and any other non-empty value
     * prepends them. The value is replaced from config when present.
     */
    private var showcasePosition:String = "at_end"
    /**
     * The number of leading showcase images dropped before merging. At 0 or below, none are
     * dropped.
     */
    private var skipCount:Int = 0;

    private val utility: Utility;
    init {
        utility = Utility.getInstance(context);
    }



    /**
     * The query carries the product id and, for preview apps, a stored code. The client uses
     * 1-minute timeouts.
     */
    fun fetchImages(): Observable<HashMap<String, ArrayList<ImageInfo>>> {
        var url = "https://www.api-host.example/api/apps/v1.2/product-images?" +
                "product_id=${produtcModel.product_id}";
        if(AppConfig.clientBasicInfo.is_preview_app){
            url = appendPreviewCode(url);
        }
        val client = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES).writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES).build()

        val builder = Request.Builder()
                .url(url)
                .addHeader("Api-Key", ApiCredentials.api_key)
                .addHeader("Platform", "Android")
                .addHeader("App-Id", ApiCredentials.app_id)
        val request = builder.get().build()


        // The request runs only on subscription, once per subscriber.
        return Observable.create({
            emitImages(client, request, it)
        })
    }

    /**
     * No request is made when applyVariantConfig returns false. That case, a non-2xx status and a
     * null parse result (empty body, missing data, no images) all end in onError. Otherwise the
     * map is emitted once and the stream completes.
     */
    private fun emitImages(client: OkHttpClient, request: Request
                            , emitter: ObservableEmitter<HashMap<String,ArrayList<ImageInfo>>>) {
        try {
            var successfulResult = false;
            val configAvailable = applyVariantConfig();
            if(configAvailable){
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val dataResponse = response.body?.string()
                    val imagesMap = parseImages(dataResponse?:"");

                    if(imagesMap != null) {
                        emitter.onNext(imagesMap)
                        emitter.onComplete()
                        successfulResult = true;
                    }

                }
                // The response is closed whether or not it succeeded, which releases its
                // connection.
                response.close()
            }

            if (!successfulResult){
                emitter.onError(Throwable(""))
            }

        } catch (e: Exception) {
            e.printStackTrace()
            emitter.onError(e)
        }
    }


    /**
     * Returns false only when limit_on_product is "include_selected" and the tags are empty or
     * lack "via_enabled", or when it is "exclude_selected" and the tags contain "via_disabled".
     * Both are substring checks on the tags text. A missing config, or an exception partway
     * through, returns true with whatever field values were already set.
     */
    private fun applyVariantConfig():Boolean{
        try{
            if(!variantImageAutomator.isNull("variant_image_automator_config")){
                val variantImageAutomatorConfig = variantImageAutomator.getJSONObject("variant_image_automator_config");
                if(!variantImageAutomatorConfig.isNull("limit_on_product")){
                    val limit_on_product =variantImageAutomatorConfig.getString("limit_on_product");
                    if(limit_on_product == "include_selected"){
                        if(TextUtils.isEmpty( produtcModel.tags)){
                            return false;
                        }else{
                            if(!produtcModel.tags.contains("via_enabled")){
                                return false;
                            }
                        }
                    }else if(limit_on_product == "exclude_selected"){
                        if(!TextUtils.isEmpty( produtcModel.tags)){
                            if(produtcModel.tags.contains("via_disabled")){
                                return false;
                            }
                        }
                    }
                }

                if(!variantImageAutomatorConfig.isNull("showcase_image_position")){
                    showcasePosition =variantImageAutomatorConfig.getString("showcase_image_position");
                }

                if(!variantImageAutomatorConfig.isNull("showcase_images_to_skip")){
                    skipCount =variantImageAutomatorConfig.getInt("showcase_images_to_skip");
                }
            }
        }catch (e:Exception){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns null rather than an empty map when there is no usable data, and any parse exception
     * is logged and also yields null. Keys are single variant ids plus "showcase".
     */
    fun parseImages(dataResponse:String):HashMap<String, ArrayList<ImageInfo>>?{

        try {
            if (!TextUtils.isEmpty(dataResponse)) {
                val responseJson = JSONObject(dataResponse)
                val imagesMap = HashMap<String, ArrayList<ImageInfo>>()
                if (!responseJson.isNull("data")) {
                    val data = responseJson.getJSONObject("data")
                    val imagesArray = data.getJSONArray("images")
                    val imageUrlBuilder = ImageUrlBuilder(context);
                    if (imagesArray.length() > 0) {
                        // An image without variant ids is filed under the previous image's key ("showcase" at first)
                        var key = "showcase";
                        for (i in 0 until imagesArray.length()) {
                            val imageObj = imagesArray.getJSONObject(i);
                            if (!imageObj.isNull("variant_ids")) {
                                val variantIds = imageObj.getJSONArray("variant_ids");
                                for (j in 0 until variantIds.length()) {
                                    // The first id of an image resets the inherited key, and the
                                    // ids are then joined with commas; for example, ids [11, 12]
                                    // give "11,12".
                                    if (j == 0) {
                                        key = "";
                                    }
                                    key += variantIds.getString(j);
                                    if (j != variantIds.length() - 1) {
                                        key += ",";
                                    }
                                }
                            }

                            // Splitting adds the image to each variant separately, so "11,12" puts
                            // it in both list "11" and list "12". When parseImageInfo returns
                            // null, the image is skipped, but a new key still gets an empty list.
                            val values = key.split(",");
                            for(value in values){
                                if (imagesMap.containsKey(value)) {
                                    val imagesList = imagesMap.get(value);
                                    imageUrlBuilder.parseImageInfo(imageObj)?.also {
                                        imagesList?.add(it);
                                    }
                                } else {
                                    val imagesList = ArrayList<ImageInfo>();
                                    imageUrlBuilder.parseImageInfo(imageObj)?.also {
                                        imagesList?.add(it);
                                    }
                                    imagesMap.put(value, imagesList)
                                }
                            }

                        }
                    }

                    // An empty map falls through to return null, which emitImages reports as an
                    // error.
                    if(imagesMap.size >0){

                        if(!TextUtils.isEmpty(showcasePosition)){
                            reorderShowcase(imagesMap);
                        }


                        return imagesMap;
                    }

                }

            }
        } catch (e: Exception) {
           e.printStackTrace();
        }
        return null;
    }


    /**
     * Mutates the map in place. The "showcase" entry stays in the map after trimming. For example,
     * with 3 showcase images and skipCount 2, only the third is added to every other list. If the
     * skip removes all of them, the other lists are unchanged.
     */
    private fun reorderShowcase(map:HashMap<String, ArrayList<ImageInfo>>):HashMap<String, ArrayList<ImageInfo>> {

        if (map.containsKey("showcase")) {
            var showCaseList = map.get("showcase");
            if (showCaseList != null && showCaseList.isNotEmpty()) {
                if (skipCount > 0) {
                    for (i in 0 until skipCount) {
                        if (showCaseList.size > 0) {
                            showCaseList.removeAt(0);
                        } else {
                            break;
                        }
                    }
                }
                for ((key, value) in map) {
                    if (key != "showcase") {
                        if (showcasePosition == "at_end") {
                            value?.addAll(showCaseList)
                        } else {
                            value?.addAll(0, showCaseList)
                        }
                    }
                }
            }


        }
        return map;
    }

    /**
     * Reads the code from the app's package-named private preferences and appends it as
     * "&code=..." only when it is non-empty. This relies on the URL already having a query string.
     */
    private fun appendPreviewCode(previewUrl:String):String{
        var url = previewUrl;
        val shared = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val codeKey = context.getString(ShopConstants.ActionCodes.previewCodeKey);

        val storedCode = shared.getString(codeKey, "")

        if(!TextUtils.isEmpty(storedCode)){
            url += "&code=${storedCode}";
        }
        return url;
    }


}
