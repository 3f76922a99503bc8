/*
 * Base for bottom-sheet fragments. onCreate takes the host activity and builds from it the
 * package-scoped SecurePrefs, the analytics tracker, the connectivity checker and a half-opacity
 * fade animation, so subclasses must call super.onCreate before using them.
 */
package lansaza.android.app.fragments;

import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import privaza.android.baselib.network.InternetChecker;
import privaza.android.baselib.prefs.AnalyticsTracker;
import privaza.android.baselib.prefs.SecurePrefs;

public abstract class BaseSheetFragment extends BottomSheetDialogFragment {

    protected SecurePrefs prefs;
    public FragmentActivity activity;
    protected InternetChecker internetChecker;
    protected AnalyticsTracker settings;
    protected AlphaAnimation fadeAnimation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        fadeAnimation = new AlphaAnimation(1F, 0.5F);
        prefs = new SecurePrefs(activity, activity.getPackageName());
        settings = AnalyticsTracker.getInstance(activity.getApplicationContext());
        internetChecker = InternetChecker.getInstance(activity.getApplicationContext());
    }

    /**
     * A plain short system toast, with no custom layout and no haptics.
     */
    protected void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
