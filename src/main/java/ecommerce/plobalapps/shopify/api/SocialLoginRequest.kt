/*
 * Sends customer profile details to the backend's social-login endpoint and turns the reply into a
 * Customer that carries a password. login builds the JSON body, headers and HTTP method as soon as
 * it is called. It then returns a cold Observable whose blocking call runs only on subscription,
 * on the subscribing thread. When the response succeeds with error 0, parseCustomer reads
 * data.password, reverses the doubled Base64 encoding used for outgoing passwords and writes the
 * result into the customer given to the constructor. An HTTP failure, a nonzero error or a missing
 * password ends the stream with onError.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.model.Customer
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

class SocialLoginRequest(private val mContext: Context,
                         private val app_details: JSONObject,
                         private val customer: Customer,
                         private val type: String) {

    /**
     * Supplies the base URL that the social-login path is appended to.
     */
    private val tracker: AnalyticsTracker = AnalyticsTracker.getInstanceOfPlobalFunctions(mContext)

    fun login(): Observable<Customer> {



        var apiKey: String = ""
        var appId: String = ""

        // If api_key is missing, getString throws before app_id is read, so both headers go out
        // empty; the exception is swallowed.
        try {

            apiKey = app_details.getString("api_key")
            appId = app_details.getString("app_id")

        } catch (e: Exception) {
        }

        var url = tracker.baseUrl(mContext) + "social-login"
        val bodyParamJsonObject = JSONObject()
        var mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // Failures while filling the body are swallowed, so the request still goes out with
        // whatever fields were added before the error.
        try {

            bodyParamJsonObject.put("fb_user_id", customer.id)
            bodyParamJsonObject.put("email", customer.email)
            bodyParamJsonObject.put("first_name", customer.firstName)
            bodyParamJsonObject.put("last_name", customer.lastName)
            bodyParamJsonObject.put("app_key", AppConfig.clientBasicInfo.app_key)
        } catch (ex: Exception) {
        }

        // Preview builds add the stored preview code both as a query parameter and in the body;
        // with no stored code the request is unchanged.
        if (AppConfig.clientBasicInfo.is_preview_app()) {
            val packageName = mContext.packageName
            val sConfig = SecurePrefs(mContext, packageName)
            val codeKey = mContext.getString(R.string.preview_activity_preview_code)
            val previewCode = sConfig.getString(codeKey, "")
            if (!TextUtils.isEmpty(previewCode)) {
                url = url + "?" + "code=" + previewCode
                bodyParamJsonObject.put("code", previewCode)
            }
        }

        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()

        val builder = Request.Builder()

        builder.addHeader("Api-Key", apiKey)
                .addHeader("App-Id", appId)
                .addHeader("Version-No", "1")
                .addHeader("Platform", "ANDROID")
                .addHeader("Code-Version", "134")
                .addHeader("Content-Type", "application/json")

        var method = "POST"

        // Only the type "UPDATE" switches to PUT and adds a password; any other value, including
        // empty, is sent as a POST without one.
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("UPDATE")) {
                var password: String = customer.password
                password = Base64.encodeToString(password.toByteArray(), Base64.DEFAULT).replace("", "")
                // The Base64 text is repeated twice, and parseCustomer undoes this by keeping the
                // first half. For "pw", Base64 gives "cHc=\n", the sent value is "cHc=\ncHc=\n"
                // (10 chars), and its first 5 chars decode back to "pw".
                password = password + password
                bodyParamJsonObject.put("password", password)
                method = "PUT"
            }
        }

        val body = RequestBody.create(mediaType, bodyParamJsonObject.toString())

        builder.url(url).method(method, body)

        return Observable.create { subscriber ->
            try {
                val response = okHttpClient.newCall(builder.build()).execute()
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val jsonObject = JSONObject(str)
                    // getInt throws if error is absent, and the catch below turns that into
                    // onError.
                    if (jsonObject.getInt("error") == 0) {
                        // This local customer shadows the constructor's, but parseCustomer returns
                        // that same constructor object, now with its password set.
                        val customer = parseCustomer(jsonObject)
                        if (customer != null) {
                            subscriber.onNext(customer)
                            subscriber.onComplete()
                        } else {
                            subscriber.onError(Throwable(""))
                        }

                    } else {
                        subscriber.onError(Throwable(""))
                    }
                } else {
                    subscriber.onError(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }
    }


    /**
     * Returns null unless data.password is present, and decoding errors are logged and also yield
     * null. It mutates the shared customer field, so a subscriber receives the very instance the
     * caller passed in.
     */
    fun parseCustomer(jsonObject: JSONObject): Customer? {
        try {
            if (!jsonObject.isNull("data")) {
                val dataJson = jsonObject.getJSONObject("data")

                if (!dataJson.isNull("password")) {
                    val encryptedPassword = dataJson.getString("password")
                    var plainPassword = encryptedPassword.substring(0, encryptedPassword.length / 2)
                    plainPassword = String(Base64.decode(plainPassword.toByteArray(), Base64.DEFAULT), StandardCharsets.UTF_8)
                    customer.password = plainPassword
                    return customer
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


}
