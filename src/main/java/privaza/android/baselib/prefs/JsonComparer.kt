/*
 * Checks that two JSON objects have the same keys with equal values, checking each direction in
 * turn. Any mismatch or unexpected exception gives false. Values are compared with Kotlin
 * equality, so nested objects and arrays rely on their own equals and are not walked recursively.
 */
package privaza.android.baselib.prefs

import org.json.JSONException
import org.json.JSONObject

public object JsonComparer {
    fun jsonEquals(jsonObject1: JSONObject, jsonObject2: JSONObject): Boolean {
        try {
            // Must be same length:
            if (jsonObject1.length() != jsonObject2.length()) {
                return false
            }

            // Example: {"a":1,"b":2} against {"a":1,"c":2} passes the length check, matches "a",
            // then returns false because "b" is missing in jsonObject2.
            val ai = jsonObject1.keys()
            while (ai.hasNext()) {
                val key = ai.next()

                // A JSONException for one key is swallowed, so that key is skipped and does not
                // make the result false.
                try {
                    // A value is missing in jsonObject2:
                    if (!jsonObject2.has(key)) {
                        return false
                    }

                    // Unequal objects:
                    if (jsonObject1.get(key) != jsonObject2.get(key)) {
                        return false
                    }
                } catch (ignored: JSONException) {
                }
            }

            val bi = jsonObject2.keys()
            while (bi.hasNext()) {
                val key = bi.next()

                try {
                    // A value is missing in jsonObject1:
                    if (!jsonObject1.has(key)) {
                        return false
                    }

                    // Unequal objects:
                    if (jsonObject1.get(key) != jsonObject2.get(key)) {
                        return false
                    }
                } catch (ignored: JSONException) {
                }
            }

            return true
        } catch (x: Exception) {
            // Some other problem, return false:
            return false
        }
    }
}
