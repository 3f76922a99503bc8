package privaza.android.baselib.prefs;

/**
 * The app's shared settings, held statically for the session.
 */
public class AppConfig {

    public static String apiKey = "";

    public static boolean SESSIONVALID = true;
}
