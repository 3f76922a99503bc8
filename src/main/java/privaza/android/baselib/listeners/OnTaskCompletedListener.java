package privaza.android.baselib.listeners;

/**
 * Told when a task (a web view's script) has finished, with its answer or null.
 */
public interface OnTaskCompletedListener {
    /**
     * response may be null, so check it before use.
     */
    void onTaskCompleted(Object response);
}
