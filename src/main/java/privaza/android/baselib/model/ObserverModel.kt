package privaza.android.baselib.model

/**
 * A web view's observer: the event it waits for (on) and what the app does then (action).
 */
class ObserverModel {
    /**
     * on starts null and action starts empty, so a new observer has neither an event nor an
     * action.
     */
    var on: String? = null
    var action: String = ""
}
