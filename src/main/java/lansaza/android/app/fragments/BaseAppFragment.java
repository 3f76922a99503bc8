/*
 * Shared base for the app's full-screen fragments. onCreate takes the host activity and builds
 * from it the package-scoped SecurePrefs, the analytics and connectivity helpers, a fade animation
 * and a Play Core update manager. It then asks Play for update info, unless the visible fragment
 * is a NoUpdatePromptFragment or the stored tap count is above 3. An available flexible update
 * stores the new version code, bumps the tap count and shows a prompt dialog, guarded by a static
 * flag. A finished download shows an install dialog; it is reported either by that info or by the
 * install-state listener, which is registered in onStart and removed in onDestroy. The class also
 * offers key-checked preference helpers, a haptic-aware toast, an HTML message dialog and a
 * browser opener.
 */
package lansaza.android.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lansaza.android.app.R;
import lansaza.android.app.fragments.pages.NoUpdatePromptFragment;
import lansaza.android.app.view.InAppUpdateDialog;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import ecommerce.plobalapps.shopify.common.PAEventLogger;

import java.util.List;

import privaza.android.baselib.callbacks.SuccessCallback;
import privaza.android.baselib.network.InternetChecker;
import privaza.android.baselib.prefs.AnalyticsTracker;
import privaza.android.baselib.prefs.AppManager;
import privaza.android.baselib.prefs.Logger;
import privaza.android.baselib.prefs.SecurePrefs;

public abstract class BaseAppFragment extends Fragment {

    /**
     * Scoped to the host package name; the string and boolean helpers below read and write through
     * it.
     */
    protected SecurePrefs prefs;
    /**
     * Set to getActivity() in onCreate and null before then; fragmentActivity holds the same
     * reference.
     */
    public FragmentActivity activity;
    protected FragmentActivity fragmentActivity;
    protected InternetChecker internetChecker;
    protected AnalyticsTracker settings;
    protected AlphaAnimation fadeAnimation;
    private AppUpdateManager appUpdateManager;
    protected PAEventLogger eventLogger;
    /**
     * Static, so a downloaded update is visible to every subclass instance in the process; set by
     * the install listener and by checkForUpdate.
     */
    protected static boolean updateDownloaded;
    /**
     * Static: the first instance that finds an update sets it, and nothing in this class clears
     * it, so later instances in the process skip the prompt.
     */
    private static boolean updateDialogShown;
    /**
     * Loaded in onCreate and raised before each prompt; checks run only while it is at most 3, so
     * starting from 0 the prompt is tried at values 0, 1, 2 and 3 and stops once it is stored as
     * 4, provided both package names used for it match.
     */
    protected int tapCount;
    private Context appContext;
    protected final int flexibleUpdateCode = 10;
    /**
     * Compared against installStatus() values from Play Core, both in the listener and in
     * checkForUpdate.
     */
    protected final int downloadedStatusCode = 11;
    /**
     * Preference key under AppManager for tapCount, read with the activity's package name and
     * written with the package name from the update info.
     */
    final String tapCountKey = "tap_count";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        fragmentActivity = activity;
        eventLogger = PAEventLogger.getInstance(activity.getApplicationContext());
        // Fades from full to half opacity; subclasses start it on tapped views, as the review
        // sheet's retry button does.
        fadeAnimation = new AlphaAnimation(1F, 0.5F);
        prefs = new SecurePrefs(activity, activity.getPackageName());
        settings = AnalyticsTracker.getInstance(activity.getApplicationContext());
        internetChecker = InternetChecker.getInstance(activity.getApplicationContext());

        appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());


        // A missing value counts as 0 prompts so far.
        tapCount = AppManager.getInstance().getInt(getActivity(), getActivity().getPackageName(), tapCountKey, 0);

        // This fragment has no view yet, so the visible fragment found is one already on screen;
        // no update check runs when nothing is visible.
        if (findVisibleFragment() != null && !(findVisibleFragment() instanceof NoUpdatePromptFragment)) {

            if (tapCount <= 3) {
                checkForUpdate();
            }

        }


    }

    /**
     * Inflates toast_layout, puts msg in its tvMessage view and plays a reject haptic, which only
     * happens when haptics are enabled in prefs.
     */
    protected void showCustomToast(String msg) {
        Toast toast = new Toast(activity);
        LayoutInflater li = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View view = li.inflate(R.layout.toast_layout, null);
        TextView textView = view.findViewById(R.id.tvMessage);
        textView.setText(msg);
        toast.setView(view);
        performHaptic(view, HapticFeedbackConstants.REJECT);
        toast.show();
    }

    /**
     * A null or empty key is ignored and nothing is written.
     */
    public void saveString(String key, String value) {
        if (TextUtils.isEmpty(key)) { //validate inputs
            return;
        }
        prefs.putString(key, value);
    }

    /**
     * The package comparison ignores case. A matching name goes through a fresh SecurePrefs for
     * that name; any other name writes to a plain SharedPreferences file of that name, saved
     * asynchronously by apply().
     */
    public void saveStringForPackage(String packageName, String key, String value) {
        if (packageName.equalsIgnoreCase(activity.getPackageName())) {
            SecurePrefs prefs = new SecurePrefs(activity, packageName);
            prefs.putString(key, value);
        } else {
            SharedPreferences pref = activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            pref.edit().putString(key, value).apply();
        }

    }


    /**
     * A null or empty key returns an empty string, not defaultValue.
     */
    public String loadString(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) { //validate inputs
            return "";
        }
        return prefs.getString(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) { //validate inputs
            return;
        }
        prefs.putBoolean(key, value);
    }

    /**
     * A null or empty key returns defaultValue without touching prefs.
     */
    public boolean loadBoolean(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) { //validate inputs
            return defaultValue;
        }
        return prefs.getBoolean(key, defaultValue);
    }


    /**
     * Off unless the "haptic_feedback" preference has been saved as true.
     */
    public boolean isHapticEnabled() {
        return loadBoolean("haptic_feedback", false);
    }

    public void performHaptic(View view, int code) {
        if (view != null && isHapticEnabled()) {
            view.performHapticFeedback(code);
        }
    }

    /**
     * The message is parsed as HTML. When isCancelable is false, only OK closes the dialog, and it
     * runs callback (if any) before dismissing. When it is true, back or outside taps can cancel
     * it and a Cancel button that only dismisses is added.
     */
    protected void showMessageDialog(String message, boolean isCancelable, final SuccessCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(Html.fromHtml(message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onSuccess();
                }
                dialog.dismiss();
            }
        });
        if (isCancelable) {
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * On a downloaded status it sets the shared flag and offers the install dialog, which checks
     * for itself that the fragment is still added.
     */
    private final InstallStateUpdatedListener installStateListener = state -> {

        if (state.installStatus() == downloadedStatusCode) {
            updateDownloaded = true;
            Logger.log("TAG", "App Update Downloaded");
            showInstallDialog();
        }

    };

    /** Start the flexible update */
    private void checkForUpdate() {

        // Any exception while requesting info is printed instead of thrown, so onCreate continues;
        // the success listener runs later, once Play answers.
        try {
            // onAttach normally sets this; the activity is the fallback when it is still null.
            if (appContext == null) {
                appContext = activity;
            }

            if (appContext != null) {

                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo != null) {
                        // Checks whether an update is available.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // Checks whether a platform update flow for the specified update type is allowed.
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                Logger.log("TAG", "Update available" + appUpdateInfo.packageName() + appUpdateInfo.availableVersionCode());

                                try {
                                    int latestVersionCode = appUpdateInfo.availableVersionCode();
                                    // Records the available version code under
                                    // "latest_app_version" for the reported package.
                                    AppManager.getInstance().putInt(appContext, appUpdateInfo.packageName(), "latest_app_version", latestVersionCode);

                                    if (!updateDialogShown) {
                                        // The count rises and is stored as soon as the prompt is
                                        // attempted, even when the fragment is no longer added and
                                        // no dialog appears.
                                        tapCount = tapCount + 1;
                                        AppManager.getInstance().putInt(appContext, appUpdateInfo.packageName(), tapCountKey, tapCount);

                                        updateDialogShown = true;
                                        // The info arrives asynchronously, so the fragment may
                                        // have been detached since the request.
                                        if (activity != null && getActivity() != null && isAdded() && !isDetached()) {
                                            //Update is available
                                            InAppUpdateDialog notificationDialog = new InAppUpdateDialog(activity, R.layout.dialog_inappupdate,
                                                    activity.findViewById(android.R.id.content), view -> {
                                                // The flexible flow lets the user decline, or
                                                // download in the background; the result reaches the
                                                // activity with the given request code.
                                                try {
                                                    // NOTE: AppUpdateType.FLEXIBLE means user can ignore the update.
                                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                                                            AppUpdateType.FLEXIBLE,
                                                            activity,
                                                            4244);
                                                } catch (IntentSender.SendIntentException e) {
                                                    Logger.log("TAG", e.getMessage());
                                                }
                                            });
                                            notificationDialog.show();
                                        }
                                    }
                                } catch (NullPointerException pointerException) {
                                    pointerException.printStackTrace();
                                }
                            }
                        } else if (appUpdateInfo.installStatus() == downloadedStatusCode) {
                            updateDownloaded = true;
                            showInstallDialog();
                        } else {
                            Logger.log("TAG", "No Update available");
                        }
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shown only while the fragment is added; the button logs the click event before
     * completeUpdate, which installs the downloaded update and restarts the app.
     */
    private void showInstallDialog() {

        if (activity != null && isAdded() && !isDetached()) {
            InAppUpdateDialog installDialog = new InAppUpdateDialog(activity, R.layout.dialog_install,
                    activity.findViewById(android.R.id.content),
                    view -> {
                        eventLogger.sendInAppUpdateClickedEvent(activity, "Home", 21L);
                        // Installs the downloaded update.
                        appUpdateManager.completeUpdate();
                    });
            installDialog.show();
        }

    }


    /**
     * Returns the first non-null visible fragment in the order of the activity's fragment list, or
     * null when none is visible.
     */
    public Fragment findVisibleFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;

    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
        // Kept only between onAttach and onDetach; checkForUpdate prefers it over the activity.
        appContext = context;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterListener in onDestroy.
        appUpdateManager.registerListener(installStateListener);
    }

    @Override
    public void onDestroy() {
        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        appContext = null;
    }


    /**
     * Asks Chrome first; when Chrome is not installed, the package is cleared so any app that
     * handles the URI can open it.
     */
    public void openInChrome(String url) {
        Intent myWebLink = new Intent(Intent.ACTION_VIEW);
        myWebLink.setData(Uri.parse(url));
        myWebLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myWebLink.setPackage("com.android.chrome");
        try {
            startActivity(myWebLink);
        } catch (ActivityNotFoundException ex) {
            myWebLink.setPackage(null);
            startActivity(myWebLink);
        }
    }

}
