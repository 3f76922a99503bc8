/*
 * A Robolectric shadow whose create returns whatever manager a test last put in the static field,
 * ignoring the context. It returns null until a manager is set.
 */
package lansaza.android.app;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands the screens the test's own update manager. */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    public static AppUpdateManager manager;

    @Implementation
    public static AppUpdateManager create(Context context) {
        return manager;
    }
}
