/*
 * Wraps Android SharedPreferences in one shared instance, so callers can read and write ints,
 * booleans and strings by file name and key. Every call opens the named file in private mode. The
 * getPreference and setPreference overloads only route to the typed getters and the string setter.
 */
package privaza.android.baselib.prefs;

import android.content.Context;

/**
 * Reads and writes plain shared preferences; each call names its preferences file.
 */
public class AppManager {

    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    public int getInt(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public void putInt(Context context, String file, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value, but a crash before the write finishes can lose
        // it.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getPreference(Context context, String file, String key, String defValue) {
        return getString(context, file, key, defValue);
    }

    /**
     * The primitive from getBoolean is boxed here, so the result is never null.
     */
    public Boolean getPreference(Context context, String file, String key, boolean defValue) {
        return getBoolean(context, file, key, defValue);
    }

    public void setPreference(Context context, String file, String key, String value) {
        putString(context, file, key, value);
    }
}
