/*
 * Tests two helpers: MemoryCache.shared must return one process-wide store that put, contains,
 * get, remove and clear all act on. JsonComparer.jsonEquals must match two objects holding the
 * same keys and values in any order.
 */
package privaza.android.baselib.prefs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryCacheAndJsonComparerTest {

    @Test
    fun memoryCacheIsOneSharedStore() {
        // shared keeps its contents for the whole process, so the test removes and clears what it
        // puts to leave nothing behind for other tests.
        val cache = MemoryCache.shared
        assertSame(cache, MemoryCache.shared)
        cache.put("cart", 3)
        assertTrue("cart" in MemoryCache.shared)
        assertEquals(3, cache["cart"])
        cache.remove("cart")
        assertFalse("cart" in cache)
        cache.put("a", "x")
        cache.clear()
        assertNull(cache["a"])
    }

    @Test
    fun jsonEqualsIgnoresKeyOrderButNotValuesOrKeys() {
        val a = JSONObject("""{"id":1,"title":"Shirt"}""")
        assertTrue(JsonComparer.jsonEquals(a, JSONObject("""{"title":"Shirt","id":1}""")))
        assertFalse(JsonComparer.jsonEquals(a, JSONObject("""{"id":2,"title":"Shirt"}""")))
        assertFalse(JsonComparer.jsonEquals(a, JSONObject("""{"id":1,"name":"Shirt"}""")))
        // One missing key is enough for false, even when every key the shorter object holds
        // matches.
        assertFalse(JsonComparer.jsonEquals(a, JSONObject("""{"id":1}""")))
        // A nested object is compared by equals, which JSONObject does not override.
        assertFalse(JsonComparer.jsonEquals(JSONObject().put("o", JSONObject()), JSONObject().put("o", JSONObject())))
    }
}
