package b.a

import org.junit.Assert.assertEquals
import org.junit.Test

class OkioInternalsTest {

    @Test
    fun binarySearchFindsHitsAndInsertionPoints() {
        val sorted = intArrayOf(1, 3, 7, 9)
        assertEquals(2, sorted.a(7, 0, 4))
        assertEquals(-3, sorted.a(5, 0, 4))
        assertEquals(-1, sorted.a(0, 0, 4))
        assertEquals(-5, sorted.a(10, 0, 4))
        // Only the given range is searched.
        assertEquals(-2, sorted.a(9, 0, 1))
    }

    @Test
    fun pathsNormalizeDotsAndRoots() {
        assertEquals("/a/c", "/a/./b/../c".a(true).toString())
        assertEquals("/", "/..".a(true).toString())
        assertEquals("../x", "../x".a(true).toString())
        assertEquals("a/b/../c", "a/b/../c".a(false).toString())
        assertEquals("a/b", "a//b".a(true).toString())
        assertEquals(".", "a/..".a(true).toString())
        assertEquals("c:\\b", "c:\\a\\..\\b".a(true).toString())
        // The first segment of a UNC path stays.
        assertEquals("\\\\server", "\\\\server\\share\\..\\..".a(true).toString())
    }
}
