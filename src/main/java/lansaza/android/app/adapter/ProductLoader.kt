package lansaza.android.app.adapter

import android.app.Activity
import android.content.Context
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.common.CartService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.SecurePrefs

/**
 * The order screen's product helper: the product metafields the shop names, products fetched from
 * the storefront, and whether an order meets an action's conditions.
 */
class ProductLoader {

    /**
     * The metafields of the shop configuration's "product_metafields" ([{"namespace", "key"}]),
     * also handed to callback when one is given.
     */
    fun loadProductMetaFields(context: Context, callback: TaskCallback?): ArrayList<Storefront.HasMetafieldsIdentifier> {
        // The list is read from SecurePrefs named after the package. Without the setting there are
        // no metafields.
        val fields = JSONArray(SecurePrefs(context, context.packageName).getString("product_metafields", null) ?: "[]")
        // An entry lacking "namespace" or "key" throws a JSONException.
        val identifiers = (0 until fields.length()).map { fields.getJSONObject(it) }
            .mapTo(ArrayList()) { Storefront.HasMetafieldsIdentifier(it.getString("namespace"), it.getString("key")) }
        // The callback runs on the caller's thread before this returns.
        callback?.onTaskCompleted(identifiers)
        return identifiers
    }

    /**
     * Fetches the products (by product_id) from the storefront with the given metafields; the
     * callback gets the ArrayList<ProductModel>, on the main thread when onMainThread is set.
     * forCart is the caller's flag and does not change the request.
     */
    fun fetchProducts(activity: Activity, products: ArrayList<ProductModel>, disposables: CompositeDisposable, forCart: Boolean,
                      onMainThread: Boolean, metafields: ArrayList<Storefront.HasMetafieldsIdentifier>?, callback: TaskCallback) {
        val service = CartService(activity)
        // The suspend call blocks an io worker until it finishes. A null result becomes an empty
        // list.
        val fetch = Observable.fromCallable {
            runBlocking { service.fetchProductsMetaFieldsAndPrice(ArrayList<ProductModel?>(products), metafields ?: ArrayList()) ?: ArrayList() }
        }.subscribeOn(Schedulers.io())
        // Without onMainThread, the callback runs on the io thread.
        disposables.add((if (onMainThread) fetch.observeOn(AndroidSchedulers.mainThread()) else fetch)
            .subscribe({ callback.onTaskCompleted(it) }, { callback.onTaskFailed(it) }))
    }

    /**
     * Whether the order (config.object3) meets every condition: {"key": "financial_status" or
     * "fulfillment_status", "values": [...]} holds when the order's status is one of the values.
     */
    @Throws(JSONException::class)
    fun checkConditions(conditions: JSONArray?, config: ConfigModel): Boolean {
        // Anything that is not an order meets every condition.
        val order = config.object3 as? Customer.Order ?: return true
        // Null or empty conditions are true.
        for (i in 0 until (conditions?.length() ?: 0)) {
            val condition = conditions!!.getJSONObject(i)
            // Conditions with other keys are skipped. A condition without "key" or "values"
            // throws.
            val status = when (condition.getString("key")) {
                "financial_status" -> order.financialStatus
                "fulfillment_status" -> order.fulfillmentStatus
                else -> continue
            }
            val values = condition.getJSONArray("values")
            // The comparison ignores case. A null status matches no value, so the condition fails.
            if ((0 until values.length()).none { values.getString(it).equals(status, ignoreCase = true) }) return false
        }
        return true
    }
}
