package privaza.android.baselib.prefs

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide key/value store; obtain it through shared.
 */
public class MemoryCache private constructor() {
    companion object {
        private var instance: MemoryCache? = null

        @JvmStatic
        val shared: MemoryCache
            /**
             * Returns a shared instance of this class
             */
            get() = orCreate

        private fun setInstance(c: MemoryCache?) {
            Companion.instance = c
        }

        /**
         * Double-checked creation, reading the field again under the lock so only one instance is
         * built; the field is not volatile.
         */
        private val orCreate: MemoryCache
            /**
             * Creates shared instance of this class if it was not created before
             */
            get() {
                var current = Companion.instance
                if (current == null) {
                    synchronized(this) {
                        current = Companion.instance
                        if (current == null) {
                            current = MemoryCache()
                            setInstance(current)
                        }
                    }
                }

                return current!!
            }
    }

    private val store = ConcurrentHashMap<String, Any?>()

    /**
     * Add data to memory storage
     */
    fun put(key: String, value: Any) {
        store.put(key, value)
    }

    /**
     * Returns true if value associated with the 'key' exists in this cache storage and is not null
     */
    operator fun contains(key: String): Boolean {
        // Null values cannot be put but are still treated as absent here.
        return store.containsKey(key) && store[key] != null
    }

    /**
     * Returns value for the 'key' or null if value not found for given 'key'
     */
    operator fun get(key: String): Any? {
        return store[key]
    }

    /**
     * Remove data from memory storage
     */
    fun remove(key: String) {
        store.remove(key)
    }

    /**
     * Clear all data from memory storage
     */
    fun clear() {
        store.clear()
    }
}
