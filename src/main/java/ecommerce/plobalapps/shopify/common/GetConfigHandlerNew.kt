/*
 * Reads stored app settings and turns them into ConfigModel values for the order, login, register,
 * guest login, checkout, product list and home screen features, plus Storefront in-context
 * directives for the buyer's country. Each Observable function reads a JSON string from
 * SecurePrefs under a fixed or resource-built key, parses it with org.json, fills the generic
 * objectN slots of a fresh ConfigModel, then emits it once and completes. Any exception that
 * escapes parsing becomes onError, so a subscriber gets either one ConfigModel or an error, never
 * both. getWebviews and getObservers are the shared parsers that the login, register, guest login
 * and checkout functions rely on.
 */
package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.text.TextUtils
import com.shopify.graphql.support.Directive
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.ShopConstants
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ObserverModel
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Holds no fields of its own, so nothing is cached between calls and every result reflects what is
 * stored at the moment it is read.
 */
object GetConfigHandlerNew {

    /**
     * Maps order settings onto the model: object1 is the tracking JSON, object2 is a JSONObject of
     * reorder, order_tracking and fulfillment_actions, object3 is the cancel-order enabled flag,
     * and object4 is the filtered order actions array.
     */
    fun getMyOrderConfig(mContext: Context): Observable<ConfigModel> {
        // Observable.create defers the body until subscription, and each new subscriber repeats
        // the preference reads and parsing.
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val config = ConfigModel()
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                //tracking
                val tracking = securePrefs.getString("tracking", "")
                // An empty stored value leaves object1 unset; a non-empty value that is not valid
                // JSON throws, and the whole config ends in onError.
                if (!TextUtils.isEmpty(tracking)) {
                    val trackingJson = JSONObject(tracking)
                    config.object1 = trackingJson
                }
                // Collects several settings and is always assigned to object2, even when none of
                // them are stored, in which case it is an empty JSONObject.
                var orderSettings = JSONObject()
                //reorder
                val reorder = securePrefs.getString("reorder", "")
                if (!TextUtils.isEmpty(reorder)) {
                    val jsonObject = JSONObject(reorder)
                    orderSettings.put("reorder", jsonObject)
                }
                //cancelOrder
                val cancelOrder = securePrefs.getString("cancelorder", "")
                // The preference key is the lowercase "cancelorder". object3 is set only when
                // "enabled" exists; org.json getBoolean accepts a boolean or the strings
                // "true"/"false" and throws on anything else.
                if (!TextUtils.isEmpty(cancelOrder)) {
                    val jsonObject = JSONObject(cancelOrder)
                    if (jsonObject.has("enabled")) {
                        config.object3 = jsonObject.getBoolean("enabled")
                    }
                }
                // Must be filled before the order_actions loop below, which reads it; it stays ""
                // when order_tracking is absent or has no "type".
                var trackingSelected = ""
                //trackingLinks
                val trackingLinks = securePrefs.getString("order_tracking", "")
                if (!TextUtils.isEmpty(trackingLinks)) {
                    val jsonObject = JSONObject(trackingLinks)
                    if (jsonObject.has("type")) {
                        trackingSelected = jsonObject.getString("type")
                    }
                    // Written whenever order_tracking is stored, even without a "type", in which
                    // case the value put is "".
                    orderSettings.put("order_tracking", trackingSelected)
                }
                //trackingActions
                val trackingActions = securePrefs.getString("fulfillment_actions", "")
                if (!TextUtils.isEmpty(trackingActions)) {
                    // Every array element must be a JSON object, or getJSONObject throws and the
                    // whole config fails.
                    val mainArray = JSONArray(trackingActions)
                    val trackingArray = JSONArray()
                    for (i in 0 until mainArray.length()) {
                        val jsonObject = mainArray.getJSONObject(i)
                        if (jsonObject.has("enabled")) {
                            if (jsonObject.getBoolean("enabled")) {
                                trackingArray.put(jsonObject)
                            }
                        }
                    }
                    // The key is left out entirely when no action is enabled, so readers see
                    // absence rather than an empty array.
                    if(trackingArray.length()>0){
                        orderSettings.put("fulfillment_actions",trackingArray)
                    }

                }
                // Assigned only after all puts above, so object2 carries every order setting
                // gathered so far.
                config.object2 = orderSettings

                //order action
                val orderActions = securePrefs.getString("order_actions", "")
                if(!TextUtils.isEmpty(orderActions)){
                    val orderActionsArray = JSONArray()
                    val mainArray = JSONArray(orderActions)
                    for (i in 0 until mainArray.length()) {
                        val jsonObject = mainArray.getJSONObject(i)
                        if (jsonObject.has("enabled")) {
                            if (jsonObject.getBoolean("enabled")) {
                                // Enabled actions are kept unless link_type is "tracking" and
                                // trackingSelected is "fulfillment_wise". Example:
                                // trackingSelected "fulfillment_wise" drops
                                // {"enabled":true,"link_type":"tracking"} but keeps one with
                                // link_type "reorder"; with trackingSelected "" both are kept.
                                if(jsonObject.has("link_type") && !TextUtils.isEmpty(trackingSelected)){
                                    if(!jsonObject.getString("link_type").equals("tracking") || !trackingSelected.equals("fulfillment_wise")){
                                        orderActionsArray.put(jsonObject)
                                    }
                                }else{
                                    orderActionsArray.put(jsonObject)
                                }
                            }
                        }
                    }
                    // object4 stays unset when no action survives the filter, rather than holding
                    // an empty array.
                    if(orderActionsArray.length()>0){
                        config.object4 = orderActionsArray
                    }

                }



                // Emits exactly one model and completes; reached only when no step above has
                // thrown.
                e.onNext(config)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })

    }

    /**
     * The preference key is the text of the behaviour resource followed by the login resource.
     * Fills object1 from app_name, object2 from is_native, object6 from hide_email_login_option
     * and object3 from the visible webview scripts.
     */
    fun getLoginConfig(mContext: Context): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val config = ConfigModel()
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                val appConfigJsonString =
                    securePrefs.getString(mContext.getString(ShopConstants.ActionCodes.behaviourKey) + mContext.getString(ShopConstants.ActionCodes.loginKey), "")
                if (!TextUtils.isEmpty(appConfigJsonString)) {
                    val appConfigJson = JSONObject(appConfigJsonString)

                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either one skips the field; a present non-boolean value throws and ends in
                    // onError.
                    if (!appConfigJson.isNull("app_name")) {
                        config.object1 = appConfigJson.getBoolean("app_name")
                    }

                    if (!appConfigJson.isNull("is_native")) {
                        config.object2 = appConfigJson.getBoolean("is_native")
                    }
                    if (!appConfigJson.isNull("hide_email_login_option")) {
                        config.object6 = appConfigJson.getBoolean("hide_email_login_option")
                    }

                    if (!appConfigJson.isNull("integrations")) {
                        val integrations = appConfigJson.getJSONObject("integrations")
                        if (!integrations.isNull("scripts")) {
                            val scripts = integrations.getJSONObject("scripts")
                            if (!scripts.isNull("webviews")) {
                                val webviewArrangementJson = scripts.getJSONArray("webviews")

                                // An empty webviews array skips getWebviews entirely.
                                if (webviewArrangementJson != null && webviewArrangementJson.length() > 0) {
                                    val integrationsModels = getWebviews(webviewArrangementJson)
                                    // object3 is set only when at least one webview has show true.
                                    if (integrationsModels.size > 0) {
                                        config.object3 = integrationsModels
                                    }
                                }
                            }
                        }
                    }
                }
                // When nothing is stored under the key, the subscriber still receives an empty
                // ConfigModel instead of an error.
                e.onNext(config)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })
    }

    /**
     * Builds the same shape as getLoginConfig from the behaviour plus register key, except that
     * object6 is never set.
     */
    fun getRegisterConfig(mContext: Context): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val config = ConfigModel()
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                val appConfigJsonString =
                    securePrefs.getString(mContext.getString(ShopConstants.ActionCodes.behaviourKey) + mContext.getString(ShopConstants.ActionCodes.registerKey), "")
                if (!TextUtils.isEmpty(appConfigJsonString)) {
                    val appConfigJson = JSONObject(appConfigJsonString)
                    if (!appConfigJson.isNull("app_name")) {
                        config.object1 = appConfigJson.getBoolean("app_name")
                    }
                    if (!appConfigJson.isNull("is_native")) {
                        config.object2 = appConfigJson.getBoolean("is_native")
                    }
                    if (!appConfigJson.isNull("integrations")) {
                        val integrations = appConfigJson.getJSONObject("integrations")
                        if (!integrations.isNull("scripts")) {
                            val scripts = integrations.getJSONObject("scripts")
                            if (!scripts.isNull("webviews")) {
                                val webviewArrangementJson = scripts.getJSONArray("webviews")
                                if (webviewArrangementJson != null && webviewArrangementJson.length() > 0) {
                                    val integrationsModels = getWebviews(webviewArrangementJson)
                                    if (integrationsModels.size > 0) {
                                        config.object3 = integrationsModels
                                    }
                                }
                            }
                        }
                    }

                }
                e.onNext(config)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })
    }

    /**
     * Builds the same shape as getRegisterConfig; only the second half of the preference key, the
     * guest login resource, differs.
     */
    fun getGuestLoginConfig(mContext: Context): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val config = ConfigModel()
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                val appConfigJsonString =
                    securePrefs.getString(mContext.getString(ShopConstants.ActionCodes.behaviourKey) + mContext.getString(ShopConstants.ActionCodes.guestLoginKey), "")
                if (!TextUtils.isEmpty(appConfigJsonString)) {
                    val appConfigJson = JSONObject(appConfigJsonString)

                    if (!appConfigJson.isNull("app_name")) {
                        config.object1 = appConfigJson.getBoolean("app_name")
                    }
                    if (!appConfigJson.isNull("is_native")) {
                        config.object2 = appConfigJson.getBoolean("is_native")
                    }
                    if (!appConfigJson.isNull("integrations")) {
                        val integrations = appConfigJson.getJSONObject("integrations")
                        if (!integrations.isNull("scripts")) {
                            val scripts = integrations.getJSONObject("scripts")
                            if (!scripts.isNull("webviews")) {
                                val webviewArrangementJson = scripts.getJSONArray("webviews")

                                if (webviewArrangementJson != null && webviewArrangementJson.length() > 0) {
                                    val integrationsModels = getWebviews(webviewArrangementJson)
                                    if (integrationsModels.size > 0) {
                                        config.object3 = integrationsModels
                                    }
                                }
                            }
                        }
                    }
                }
                e.onNext(config)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })
    }

    /**
     * Turns each webview entry whose "show" is true into an IntegrationsModel of type "webview",
     * keeping array order. A missing "show" or "link" throws a JSONException to the caller, which
     * in the Observable functions becomes onError.
     */
    @Throws(JSONException::class)
    fun getWebviews(arrangementJsonArray: JSONArray): ArrayList<IntegrationsModel> {
        val integrationsModels = ArrayList<IntegrationsModel>()

        val length = arrangementJsonArray.length()

        for (position in 0 until length) {
            val objet = arrangementJsonArray.getJSONObject(position)
            if (objet.getBoolean("show")) {
                val integrationsModel = IntegrationsModel()
                // id and position are optional here and left unset when absent.
                if (objet.has("id")) {
                    integrationsModel.setIntegration_id(objet.getString("id"))
                }
                integrationsModel.setType("webview")
                integrationsModel.setValue(objet.getString("link"))
                if (objet.has("position")) {
                    integrationsModel.setPosition(objet.getString("position"))

                }

                // Observers are attached only for a non-null array that yields at least one
                // enabled observer; getObservers returns null for an empty array, hence the null
                // check.
                if (!objet.isNull("observer")) {
                    val observerJsonArray = objet.getJSONArray("observer")
                    val observerModels = getObservers(observerJsonArray)
                    if (observerModels != null && observerModels.size > 0) {
                        integrationsModel.setObserverModelArrayList(observerModels)
                    }
                }
                integrationsModels.add(integrationsModel)
            }
        }
        return integrationsModels
    }


    /**
     * Returns null when the array is empty and otherwise a list of only the enabled observers.
     * Example: [] gives null, [{"enabled":false,...}] gives an empty list, and two enabled entries
     * give a list of two.
     */
    @Throws(JSONException::class)
    fun getObservers(
        observerJSONArray: JSONArray
    ): ArrayList<ObserverModel>? {
        var observerModelArrayList: ArrayList<ObserverModel>? = null
        if (observerJSONArray.length() > 0) {
            observerModelArrayList = ArrayList()

            val observerModelLength = observerJSONArray.length()
            for (pos in 0 until observerModelLength) {
                val observerModel = ObserverModel()
                val observerJSON = observerJSONArray.getJSONObject(pos)
                // Every element needs a boolean "enabled"; enabled ones also need string "on" and
                // "action", or a JSONException reaches the caller.
                if (observerJSON.getBoolean("enabled")) {
                    observerModel.on = observerJSON.getString("on")
                    observerModel.action = observerJSON.getString("action")
                    observerModelArrayList.add(observerModel)
                }
            }
        }
        return observerModelArrayList
    }

    /**
     * Builds a webview integration model from a single json entry.
     *
     * @param singleIntegrationJsonObject represents a single json object
     * @return integrationModel, or null if the entry is hidden or malformed
     */
    fun getIntegrationModel(mContext: Context, singleIntegrationJsonObject: JSONObject): IntegrationsModel? {
        // Required keys are show, link and position; id, title and version are optional. Any
        // exception is swallowed and falls through to the null return, so callers only need a null
        // check.
        try {
            //if this entry is to be displayed?
            if (singleIntegrationJsonObject.getBoolean("show")) {
                val integrationsModel = IntegrationsModel()

                if (singleIntegrationJsonObject.has("id")) {
                    integrationsModel.setIntegration_id(singleIntegrationJsonObject.getString("id"))
                }

                // Both a missing and a JSON-null version become "", so setVersion never receives
                // null.
                val version =
                    if (singleIntegrationJsonObject.isNull("version")) ""
                    else
                        singleIntegrationJsonObject.getString("version")

                if (singleIntegrationJsonObject.has("title")) {
                    integrationsModel.setLabel(singleIntegrationJsonObject.getString("title"))
                }
                integrationsModel.setVersion(version)
                integrationsModel.setType("webview")
                integrationsModel.setValue(singleIntegrationJsonObject.getString("link"))
                // Unlike getWebviews, position is mandatory here, so an entry without it yields
                // null.
                integrationsModel.setPosition(singleIntegrationJsonObject.getString("position"))

                // Gathers up to four optional string keys into a new JSON object; with none
                // present the details string is "{}".
                val jsonObject = JSONObject()
                if (!singleIntegrationJsonObject.isNull("replace_link_macro")) {
                    jsonObject.put(
                        "replace_link_macro", singleIntegrationJsonObject
                            .getString("replace_link_macro")
                    )
                }
                if (!singleIntegrationJsonObject.isNull("icon_path")) {
                    jsonObject.put("icon_path", singleIntegrationJsonObject.getString("icon_path"))
                }
                if (!singleIntegrationJsonObject.isNull("align_variant_name")) {
                    jsonObject.put(
                        "align_variant_name", singleIntegrationJsonObject
                            .getString("align_variant_name")
                    )
                }
                if (!singleIntegrationJsonObject.isNull("replace_language_macro")) {
                    jsonObject.put(
                        "replace_language_macro", singleIntegrationJsonObject
                            .getString("replace_language_macro")
                    )
                }

                integrationsModel.setDetailsObject(jsonObject.toString())
                return integrationsModel
            }
        } catch (e: Exception) {

        }

        return null
    }


    /**
     * Emits object1 as models built from visible checkout webview scripts (only when any exist)
     * and object2 as the parsed checkout behaviour JSON. Parse errors in either stored value are
     * swallowed, so a bad value simply leaves its slot unset.
     */
    fun getCheckoutConfig(mContext: Context): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                // The key is the checkout resource text followed by the literal "scripts".
                val checkoutScripts =
                    securePrefs.getString(mContext.getString(ShopConstants.ActionCodes.checkoutKey) + "scripts", "")
                var integrationsModels = ArrayList<IntegrationsModel>()

                if (!TextUtils.isEmpty(checkoutScripts)) {
                    // Models are added as the loop goes, so a failure keeps earlier entries.
                    // Example: if the third entry lacks "show", the first two visible entries are
                    // still emitted.
                    try {
                        val webviewJsonObject = JSONObject(checkoutScripts)
                        if (!webviewJsonObject.isNull("webviews")) {
                            val webviewJsonArray = webviewJsonObject.getJSONArray("webviews")
                            if (webviewJsonArray != null && webviewJsonArray.length() > 0) {
                                val length = webviewJsonArray.length()
                                for (i in 0 until length) {
                                    val objet = webviewJsonArray.getJSONObject(i)
                                    if (objet.getBoolean("show")) {
                                        // These models carry only observers; type, link and
                                        // position are not set here.
                                        val integrationsModel = IntegrationsModel()
                                        if (!objet.isNull("observer")) {
                                            val observerJsonArray = objet.getJSONArray("observer")
                                            val observerModels = getObservers(observerJsonArray)
                                            if (observerModels != null && observerModels.size > 0) {
                                                integrationsModel.setObserverModelArrayList(observerModels)
                                            }
                                        }
                                        integrationsModels.add(integrationsModel)
                                    }
                                }
                            }
                        }
                    } catch (ignored: Exception) {
                    }

                }

                val config = ConfigModel()
                // The key is the checkout resource text followed by the behaviour resource text.
                val checkoutBehaviour = securePrefs.getString(
                    mContext.getString(ShopConstants.ActionCodes.checkoutKey) + mContext.getString(ShopConstants.ActionCodes.behaviourKey),
                    ""
                )
                if (!TextUtils.isEmpty(checkoutBehaviour)) {
                    // Invalid behaviour JSON is ignored, leaving object2 unset while object1 may
                    // still be filled.
                    try {
                        val jsonObject = JSONObject(checkoutBehaviour)
                        config.object2 = jsonObject
                    } catch (ignored: Exception) {
                    }

                }

                // object1 stays unset when no visible webview was parsed.
                if (integrationsModels.size > 0) {
                    config.object1 = integrationsModels
                }
                e.onNext(config)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })
    }

    /**
     * Reads the enabled product list integration and the enabled
     * global script for the plp screen from the stored preferences.
     * @param mContext
     *
     */
    fun getPLPConfig(mContext: Context): Observable<ConfigModel> {
        // Sets object1 from the first enabled product list integration and object2 from the first
        // enabled global script; either may stay unset. Unlike checkout, a malformed stored value
        // here ends in onError.
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {

                val configModel = ConfigModel()
                val securePrefs = SecurePrefs(mContext, mContext.packageName)
                val products = securePrefs.getString(
                    mContext.getString(ShopConstants.ActionCodes.productListKey) + mContext.getString(ShopConstants.ActionCodes.integrationsKey),
                    ""
                )
                if (!TextUtils.isEmpty(products)) {
                    val jsonObject = JSONObject(products)
                    var prodcutListType: String? = null
                    var singleIntegrationJsonObject: JSONObject? = null
                    // The first key whose object has enabled true wins, and the loop stops there.
                    // Every value inspected before that must be a JSON object with a boolean
                    // "enabled", or the whole config errors.
                    val jsonObjectKeys = jsonObject.keys()
                    while (jsonObjectKeys.hasNext()) {
                        val key = jsonObjectKeys.next()
                        val prodcutListModel = jsonObject.getJSONObject(key)
                        if (prodcutListModel.getBoolean("enabled")) {
                            prodcutListType = key
                            singleIntegrationJsonObject = prodcutListModel
                            break
                        }
                    }

                    // Example: {"a":{"enabled":false},"b":{"enabled":true,"url":"u"}} gives type
                    // "b" with url "u"; if no entry is enabled, object1 stays unset.
                    if (prodcutListType != null && singleIntegrationJsonObject != null) {
                        val integrationsModel = IntegrationsModel()
                        integrationsModel.setType(prodcutListType)
                        // url is set only when present and not null, so a missing url leaves the
                        // model's url untouched.
                        if (!singleIntegrationJsonObject.isNull("url")) {
                            integrationsModel.setUrl(singleIntegrationJsonObject.optString("url"))
                        }

                        if (singleIntegrationJsonObject.has("siteId")) {
                            integrationsModel.setSiteId(singleIntegrationJsonObject.getString("siteId"))
                        }

                        // A present filters object must contain a boolean "enabled", or the config
                        // fails.
                        if (singleIntegrationJsonObject.has("filters")) {
                            val filterObject = singleIntegrationJsonObject.getJSONObject("filters")
                            integrationsModel.setFilterEnabled(filterObject.getBoolean("enabled"))
                        }

                        // Stores only the param object, serialized to a string, as the details.
                        if (singleIntegrationJsonObject.has("param")) {
                            val paramObject = singleIntegrationJsonObject.getJSONObject("param")
                            integrationsModel.setDetailsObject(paramObject.toString())
                        }
                        configModel.object1 = integrationsModel
                    }
                }

                // for global scripts
                val globalScript =
                    securePrefs.getString("global" + mContext.getString(ShopConstants.ActionCodes.globalScriptKey) + mContext.getString(ShopConstants.ActionCodes.integrationsKey), "")
                // The key is the literal "global" followed by the global script and integrations
                // resource texts. Selection uses the same first-enabled rule as the product list
                // above.
                if (!TextUtils.isEmpty(globalScript)) {

                    val jsonObject = JSONObject(globalScript)
                    var globalScriptType: String? = null
                    var singleIntegrationJsonObject: JSONObject? = null
                    var jsonObjectKeys: Iterator<*>? = null
                    jsonObjectKeys = jsonObject.keys()
                    while (jsonObjectKeys.hasNext()) {
                        val key = jsonObjectKeys.next() as String
                        val prodcutListModel = jsonObject.getJSONObject(key)
                        if (prodcutListModel.getBoolean("enabled")) {
                            globalScriptType = key
                            singleIntegrationJsonObject = prodcutListModel
                            break
                        }
                    }

                    if (globalScriptType != null && singleIntegrationJsonObject != null) {
                        val integrationsModel = IntegrationsModel()
                        integrationsModel.setType(globalScriptType)
                        // optString gives "" when url is missing, so unlike the product list
                        // branch the url is always set.
                        integrationsModel.setUrl(singleIntegrationJsonObject.optString("url"))
                        // Passes the whole selected entry as a JSONObject rather than a serialized
                        // sub-object.
                        integrationsModel.setDetailsObject(singleIntegrationJsonObject)
                        configModel.object2 = integrationsModel
                    }
                }
                // Emitted even when neither stored value exists, as an empty ConfigModel.
                e.onNext(configModel)
                e.onComplete()

            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })

    }


    /**
     * Sets object1 to elements_json.configuration from the app feature JSON looked up by
     * appFeatureId.
     */
    fun getHomeScreen51Config(mContext: Context, appFeatureId: String): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> { e ->
            try {
                val configModel = ConfigModel()
                val analytics = AnalyticsTracker.getInstanceOfPlobalFunctions(mContext)
                val appFeatureObject = analytics.getAppFeatureJson(appFeatureId)
                // If either nested key is missing, object1 stays unset and an empty model is still
                // emitted.
                if (appFeatureObject.has("elements_json")) {
                    val elements_json = appFeatureObject.getJSONObject("elements_json")
                    if (elements_json.has("configuration")) {
                        val configJsonObject = elements_json.getJSONObject("configuration")
                        configModel.object1 = configJsonObject
                    }
                }
                e.onNext(configModel)
                e.onComplete()
            } catch (e1: Exception) {
                e1.printStackTrace()
                e.onError(e1)
            }
        })
    }

    /**
     * Uses the country code of the selected currency for the directive.
     */
    fun getIncontextDirective(): List<Directive> {
        val inContextDirective = Storefront.InContextDirective()
        val countryCode = AppConfig.clientBasicInfo.selectedCurrency
        inContextDirective.country = Storefront.CountryCode.fromGraphQl(countryCode?.getCountryCode())
        // Returns an empty list rather than a directive with no country, so callers can pass the
        // result on without checking it.
        return if (inContextDirective.country != null) listOf(inContextDirective) else emptyList<Directive>()
    }

    /**
     * Builds the in-context directive from the shipping country code,
     * falling back to the selected currency's country when none is set
     */
    fun getIncontextDirectiveForShipping(): List<Directive> {
        val inContextDirective = Storefront.InContextDirective()
        val shippingConfig = AppConfig.clientBasicInfo.shippingCountryCode
        // Three cases: a blank or null shipping code falls back to the selected currency's
        // country; "invalid" in any letter case forces no country; any other value is converted
        // directly. Example: "INVALID" gives an empty list and does not fall back to the currency.
        if (!shippingConfig.isNullOrEmpty()) {
            if (!shippingConfig.equals("invalid", ignoreCase = true)) {
                inContextDirective.country = Storefront.CountryCode.fromGraphQl(shippingConfig)
            } else
                inContextDirective.country = null
        } else {
            val countryCode = AppConfig.clientBasicInfo.selectedCurrency
            inContextDirective.country = Storefront.CountryCode.fromGraphQl(countryCode?.getCountryCode())
        }

        // An empty list results whenever no country was resolved, including the "invalid" case.
        return if (inContextDirective.country != null) listOf(inContextDirective) else emptyList<Directive>()
    }
}
