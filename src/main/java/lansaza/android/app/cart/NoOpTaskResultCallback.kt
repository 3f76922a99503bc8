package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback

/**
 * Callback for tasks whose outcome is ignored either way.
 */
class NoOpTaskResultCallback : TaskCallback {
    override fun onTaskFailed(response: Any) {
        //do nothing
    }

    override fun onTaskCompleted(response: Any) {
        //do nothing
    }
}
