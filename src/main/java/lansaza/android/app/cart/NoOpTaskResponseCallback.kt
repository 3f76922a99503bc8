package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback

/**
 * Callback that ignores both success and failure of the task.
 */
class NoOpTaskResponseCallback : TaskCallback {
    override fun onTaskFailed(response: Any) {
        //do nothing
    }

    override fun onTaskCompleted(response: Any) {
        //do nothing
    }
}
