@file:JvmName("SegmentedByteStringInternals")

package b.a

import okio.SegmentedByteString

/**
 * Returns the index within this array of [value], searching from [fromIndex] (inclusive) to
 * [toIndex] (exclusive) and assuming the array is sorted in ascending order. If [value] isn't
 * found, returns `-(insertionPoint + 1)`, where the insertion point is the index of the first
 * element that is greater.
 *
 * This requires that the array is sorted.
 * Use [Arrays.sort()][java.util.Arrays.sort] to ensure this.
 */

public fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
    // An empty range skips the loop and returns -(fromIndex + 1) without reading the array.
    var low = fromIndex
    var high = toIndex - 1

    // high is inclusive, so the loop runs while one candidate remains.
    while (low <= high)  {
        // The unsigned shift keeps mid correct even when low + high overflows Int.
        val mid = (low + high).ushr(1) // safe from overflows
        val midVal = get(mid)

        when {
            // Equal elements are not told apart; with duplicates, any matching index may be
            // returned.
            midVal < value -> low = mid + 1
            midVal > value -> high = mid - 1
            else -> return mid  // value found
        }
    }
    // Searching 5 in [1, 3, 7] ends with low = 2 and returns -3.
    return -(low + 1)
}

/**
* Returns the index of the [SegmentedByteString] segment that contains
* a byte.
*
* @param location index of a byte in the byte string
*
* @return index of the segment that contain [location]
*/
internal fun SegmentedByteString.segment(location: Int): Int {
    // Searching location + 1 matches an entry equal to it; otherwise inv() turns -(p + 1) into p.
    // With directory [3, 7], location 2 gives 0 and location 3 gives 1.
    val index = directory.binarySearch(location + 1, fromIndex = 0, toIndex = this.segments.size)
    // Only the first segments.size entries of directory take part in the search.
    return if (index < 0) index.inv() else index
}
