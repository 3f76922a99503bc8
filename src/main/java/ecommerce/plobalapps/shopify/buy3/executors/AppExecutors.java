package ecommerce.plobalapps.shopify.buy3.executors;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's threads: storefront calls run on networkIO, their answers are handed over on mainThread.
 */
public class AppExecutors {

    private static AppExecutors instance;

    /**
     * The cached pool makes threads as needed, so concurrent requests never queue behind each
     * other.
     */
    private final Executor networkIO = Executors.newCachedThreadPool();
    /**
     * Commands are always posted, never run inline, even when called on the main thread.
     */
    private final Executor mainThread = command -> new Handler(Looper.getMainLooper()).post(command);

    public static synchronized AppExecutors getInstance() {
        if (instance == null) instance = new AppExecutors();
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
