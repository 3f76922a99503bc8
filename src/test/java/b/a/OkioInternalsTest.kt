/*
 * Checks binarySearch over a range of a sorted int array, and the normalizing of paths built from
 * strings.
 */
package b.a

import org.junit.Assert.assertEquals
import org.junit.Test

class OkioInternalsTest {

    @Test
    fun binarySearchFindsHitsAndInsertionPoints() {
        val sorted = intArrayOf(1, 3, 7, 9)
        assertEquals(2, sorted.binarySearch(7, 0, 4))
        // A miss gives -(insertion point) - 1: 5 belongs at index 2, between 3 and 7, so the
        // result is -3.
        assertEquals(-3, sorted.binarySearch(5, 0, 4))
        assertEquals(-1, sorted.binarySearch(0, 0, 4))
        assertEquals(-5, sorted.binarySearch(10, 0, 4))
        // Only the given range is searched.
        assertEquals(-2, sorted.binarySearch(9, 0, 1))
    }

    @Test
    fun pathsNormalizeDotsAndRoots() {
        // Normalizing drops "." and empty segments and lets ".." remove the segment before it; it
        // stops at a root, and a leading ".." on a relative path stays.
        assertEquals("/a/c", "/a/./b/../c".toPath(true).toString())
        assertEquals("/", "/..".toPath(true).toString())
        assertEquals("../x", "../x".toPath(true).toString())
        assertEquals("a/b/../c", "a/b/../c".toPath(false).toString())
        assertEquals("a/b", "a//b".toPath(true).toString())
        assertEquals(".", "a/..".toPath(true).toString())
        assertEquals("c:\\b", "c:\\a\\..\\b".toPath(true).toString())
        // The first segment of a UNC path stays.
        assertEquals("\\\\server", "\\\\server\\share\\..\\..".toPath(true).toString())
    }
}
