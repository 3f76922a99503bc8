package privaza.android.baselib.model

/**
 * A screen's configuration as the config handlers emit it; what each object holds is the handler's.
 */
class ConfigModel {
    /**
     * Slots are untyped and stay null until a handler sets them. Readers cast to the type that
     * handler stored.
     */
    var object1: Any? = null
    var object2: Any? = null
    var object3: Any? = null
    var object4: Any? = null
    var object5: Any? = null
    var object6: Any? = null
}
