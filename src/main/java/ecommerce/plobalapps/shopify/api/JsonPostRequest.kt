/*
 * Wraps the given JSON object under a "json_data" key and POSTs it to the given URL with shop,
 * app, platform and optional language headers, returning the response body as an
 * Observable<String>. postJson builds the headers, body and client up front, but nothing is sent
 * until the Observable is subscribed. Each subscription then runs emitPostResult, which executes
 * the call synchronously on the subscribing thread.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ApiCredentials

class JsonPostRequest(private val context:Context,private val jsonObject:JSONObject,private val url:String) {


    fun postJson(): Observable<String> {

        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull();
        // The server receives {"json_data": {...}}; if put throws, the exception is swallowed and
        // an empty object is sent instead.
        val jsonObjectpass = JSONObject()
        try{
            jsonObjectpass.put("json_data",jsonObject);

        }catch (e:Exception){}

        val headersBuilder = Request.Builder()
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("Version-No", "1")
                .addHeader("Platform", "ANDROID")
                .addHeader("Code-Version","134")
                .addHeader("Content-Type","application/json")
                .addHeader("app-id", ApiCredentials.app_id);


        // The language header is sent only when the multi-language feature is on and a language is
        // selected, and it carries that language's country_code.
        if(AppConfig.Features.isMultiLanguageEnabled &&  privaza.android.baselib.prefs.AppConfig.clientBasicInfo.selectedLanguage != null) {
            headersBuilder.addHeader("App-Language", privaza.android.baselib.prefs.AppConfig.clientBasicInfo.selectedLanguage.country_code);
        }

        val body = jsonObjectpass.toString().toRequestBody(JSON)
        val request = headersBuilder.url(url).method("POST",body)


        // A new client is built for every postJson call, with 2-minute connect, write and read
        // timeouts.
        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES).writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES).build()
        // The call only runs on subscription, and each new subscriber triggers a fresh POST with
        // the same body.
        return Observable.create<String> {
            emitPostResult(client, request, it)
        }

    }


    /**
     * A 2xx response emits its body once and then completes. Any other status, and any exception
     * thrown by execute or by reading the body (network failure, timeout), reaches the subscriber
     * through onError.
     */
    private fun emitPostResult(client: OkHttpClient,request: Request.Builder, emitter: ObservableEmitter<String>) {
        try {
            var response = client.newCall(request.build()).execute();
            var successfulResult = response.isSuccessful
            if (successfulResult) {
                emitter.onNext(response.body!!.string())
                emitter.onComplete();
            }

            if (!successfulResult) emitter.onError(Throwable(""))

        } catch (e: Exception) {
            e.printStackTrace()
            emitter.onError(e)
        }
    }


}
