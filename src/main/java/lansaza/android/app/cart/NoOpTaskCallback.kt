/*
 * A task callback that ignores both success and failure.
 */
package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback

class NoOpTaskCallback : TaskCallback {
    override fun onTaskFailed(response: Any) {
        //do nothing
    }

    override fun onTaskCompleted(response: Any) {
        //do nothing
    }
}
