package privaza.android.baselib.callbacks;

/**
 * The outcome of a background task: its result, or what failed.
 */
public interface TaskCallback {

    void onTaskCompleted(Object response);

    /**
     * Both methods pass an untyped Object, so the receiver checks its type before casting.
     */
    void onTaskFailed(Object response);
}
