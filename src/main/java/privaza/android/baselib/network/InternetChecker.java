/*
 * Answers whether a network connection is active. One shared instance per application context asks
 * ConnectivityManager on every call.
 */
package privaza.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class InternetChecker {

    private static InternetChecker instance;
    private final Context context;

    private InternetChecker(Context context) {
        // Keeps the application context, so the shared instance does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized InternetChecker getInstance(Context context) {
        // Builds a new instance on the first call, or when the caller's application context is a
        // different object from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InternetChecker(context);
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether product details (prices, ratings) can be fetched for a list: while connected. */
    public boolean shouldFetchProductDetails() {
        return isConnected();
    }
}
