package privaza.android.baselib.common;

/**
 * The app's session helper; one per process.
 */
public class SessionManager {

    /**
     * Built when the class loads, so getInstance needs no lock and always returns this same
     * object.
     */
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }
}
