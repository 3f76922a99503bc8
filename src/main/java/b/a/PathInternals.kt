@file:JvmName("PathInternals")

package b.a

import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.Path

/**
 * Separators are compared as ByteStrings so that rangeEquals, indexOf and lastIndexOf can match
 * them directly against path bytes.
 */
private val SLASH = "/".encodeUtf8()
private val BACKSLASH = "\\".encodeUtf8()
/**
 * indexOfElement matches any single byte of this, so it finds whichever separator comes first.
 */
private val ANY_SLASH = "/\\".encodeUtf8()

private val DOT = ".".encodeUtf8()
private val DOT_DOT = "..".encodeUtf8()

/**
 * A new buffer is filled for each call because Buffer.toPath reads it to the end.
 */
internal fun String.toPath(normalizeSlashes: Boolean): Path = Buffer().writeUtf8(this).toPath(
    normalizeSlashes)

/**
 * Obtain the root length (for an absolute path), or -1 (for a relative one).
 */
private fun Path.rootLength(): Int {
    // Examples: "/a" gives 1, "\\\\m\\d" gives 3 (up to the backslash after the machine name),
    // "c:\\x" gives 3, and "c:x" gives -1.
    val bytes = bytes

    // An empty path has no root, so it counts as relative.
    if (bytes.size == 0) return -1

    if (bytes[0] == '/'.toByte()) {
        // It's absolute.
        return 1
    }
    if (bytes[0] == '\\'.toByte()) {
        // Exactly two backslashes fail the size check and get root length 1.
        if (bytes.size > 2 && bytes[1] == '\\'.toByte()) {
            // UNC path, i.e., \\Machine\dir\...
            // ==> "\\Machine\" is root
            val uncIndex = bytes.indexOf(BACKSLASH, 2)
            // If no backslash follows the machine name, the whole path is the root.
            return if (uncIndex == -1) bytes.size else uncIndex
        }
        // Current directory on given drive, i.e., \dir
        // ==> "\" is root
        return 1
    }

    // "c:dir" has no backslash after the colon, so it falls through and is treated as relative.
    if (bytes.size > 2 && bytes[1] == ':'.toByte() && bytes[2] == '\\'.toByte()) {
        // Drive letter, i.e., c:\dir
        // ==> "c:\" is root
        val c = bytes[0].toChar()
        // Only ASCII letters count as drives, so "1:\\x" gives -1.
        if ((c in 'a'..'z') || (c in 'A'..'Z')) {
            return 3
        }
    }

    return -1
}

/**
 * Returns true if this buffer starts with a drive letter and a colon, as in `c:`, and
 * [prefix] is a backslash.
 */
private fun Buffer.startsWithVolumeLetterAndColon(prefix: ByteString): Boolean {
    // A drive prefix is only recognized when backslash is the separator.
    if (prefix != BACKSLASH) {
        return false
    }

    // Fewer than two bytes cannot hold a letter and a colon.
    if (size < 2) {
        return false
    }

    if (this[1] != ':'.toByte()) {
        return false
    }

    val c = this[0].toChar()
    if ((c in 'a'..'z') || (c in 'A'..'Z')) {
        return true
    }

    return false
}

/**
 * Resolves [child] against this path. A child that is absolute or has a drive letter is
 * returned as it is.
 */
internal fun Path.commonResolve(child: Path, normalize: Boolean): Path {
    // The child is returned without being normalized.
    if (child.isAbsolute || child.volumeLetter != null) {
        return child
    }

    // The separator is taken from this path if it has one, then from the child, then from the
    // platform.
    val slash = slash() ?: child.slash() ?: slashOf(Path.DIRECTORY_SEPARATOR)

    val buffer = Buffer()
    buffer.write(bytes)
    // An empty base adds no separator, so resolving "a" against it gives "a".
    if (buffer.size > 0) {
        buffer.write(slash)
    }
    buffer.write(child.bytes)
    // The joined bytes are parsed again, so with normalize a ".." in the child can remove a
    // segment of the base: "a/b" resolving "../c" gives "a/c".
    return buffer.toPath(normalize)
}

private fun slashOf(separator: String): ByteString {
    // Any platform separator other than these two throws here.
    return when (separator) {
        "/" -> SLASH
        "\\" -> BACKSLASH
        else -> throw IllegalArgumentException("not a directory separator: $separator")
    }
}

private fun slashOf(separator: Byte): ByteString {
    // Callers pass only a byte they have already matched as one of the two slashes.
    return when (separator.toChar()) {
        '/' -> SLASH
        '\\' -> BACKSLASH
        else -> throw IllegalArgumentException("not a directory separator: $separator")
    }
}

/**
 * This consumes the buffer. For example, "/a/./b/../c" gives "/a/c", while a relative "../x" keeps
 * its "..".
 */
internal fun Buffer.toPath(normalizeSlashes: Boolean): Path {
    val result = Buffer()

    var isAbsolute = false
    var separator: ByteString? = null

    var segmentCount = 0
    // Reads leading separators one at a time; the first byte of any other kind ends the loop.
    while (true) {
        when {
            // Leading slashes are counted, and the first one fixes the separator for the whole
            // result.
            rangeEquals(0, SLASH) -> {
                val slashByte = readByte()
                separator = separator ?: slashOf(slashByte)
                // At this point segmentCount counts leading separators, not path segments.
                ++segmentCount
                continue
            }

            rangeEquals(0, BACKSLASH) -> {
                val slashByte = readByte()
                separator = separator ?: slashOf(slashByte)
                ++segmentCount
                continue
            }
        }

        // Also reached on an empty buffer, since rangeEquals fails when no bytes are left.
        break
    }

    // Two or more leading backslashes mean a UNC root. Repeated forward slashes collapse to one
    // "/".
    val containsRoot = segmentCount >= 2 && separator == BACKSLASH
    // For "\\\\m\\d" this writes "\\\\", and the segments "m" and "d" then give "\\\\m\\d".
    if (containsRoot) {
        // We have a Windows UNC path.
        result.write(separator!!).write(separator)
    } else if (segmentCount > 0) {
        // Absolute path.
        result.write(separator!!)
    } else {
        // Relative path.
        val colon = indexOfElement(ANY_SLASH)
        if (separator == null) {
            // A path with no leading slash takes its separator from the first slash or backslash
            // it contains, or from the platform if it has none.
            separator = if (colon == -1L) {
                slashOf(Path.DIRECTORY_SEPARATOR)
            } else {
                // This is the first separator byte in the path, whichever kind it is.
                slashOf(this[colon])
            }
        }

        // Here `colon` is the index of the first slash or backslash. A value of 2 means "c:\\", so
        // 3 bytes are copied; otherwise only "c:" is copied.
        if (this.startsWithVolumeLetterAndColon(separator!!)) {
            // Transfer the drive name verbatim.
            if (colon == 2L) {
                // Rooted:
                result.write(this, 3L)
            } else {
                // Not rooted:
                result.write(this, 2L)
            }
        }
    }

    // Any prefix written so far counts, even an unrooted "c:", so a leading ".." after it is
    // discarded.
    isAbsolute = result.size > 0

    // Holds the segments after any root; "." and empty segments never enter it.
    val segments = mutableListOf<ByteString>()

    while (!exhausted()) {
        // The index is relative to the current head of the buffer, since each read consumes bytes.
        val delimiterOrMark = indexOfElement(ANY_SLASH)

        val segment = when (delimiterOrMark) {
            -1L -> {
                // The rest of the path is a single segment and there's no more delimiters.
                readByteString()
            }

            else -> {
                // The segment is what's between here and the next delimiter.
                val segment = readByteString(delimiterOrMark)

                // Skip the delimiter.
                readByte()

                segment
            }
        }
        when (segment) {
            DOT_DOT -> {
                // Attempts to navigate above an absolute root are discarded.
                when {
                    // ".." directly under the root is dropped, so "/.." gives "/".
                    isAbsolute && segments.isEmpty() -> {
                        // Nothing to do to normalize the path.
                    }

                    // ".." removes the previous segment unless that segment is itself "..".
                    // Without normalizeSlashes, ".." is kept.
                    normalizeSlashes && (isAbsolute || (segments.isNotEmpty() && segments.last() != DOT_DOT)) -> {
                        // The first segment of a UNC path is never dropped.
                        if (!containsRoot || segments.size != 1) {
                            // So "\\\\m\\.." gives "\\\\m", and "\\\\m\\d\\.." also gives "\\\\m".
                            segments.removeAt(segments.lastIndex)
                        }
                    }

                    else -> {
                        // For example, "../../x" keeps both "..", since nothing can be popped.
                        segments.add(segment)
                    }
                }
            }
            // "." and empty segments from doubled separators are dropped, so "a//b" gives "a/b".
            DOT, ByteString.EMPTY -> {
                // Don't track DOT segments.
            }
            else -> {
                segments.add(segment)
            }
        }
    }

    // No separator goes before the first segment: any root written already ends in one, or is a
    // bare "c:" as in "c:a".
    for (i in segments.indices) {
        if (i > 0) {
            result.write(separator!!)
        }
        result.write(segments[i])
    }

    // A path that normalizes to nothing becomes ".".
    if (result.size == 0L) {
        result.write(DOT)
    }

    return Path(result.readByteString())
}

/**
 * Returns the index of the last slash in this path, or of the last backslash if it has no
 * slash, or -1 if it has neither.
 */
private fun Path.indexOfLastSlash(): Int {
    // For "a\\b/c" this gives 3, the index of "/".
    val slashIndex = bytes.lastIndexOf(SLASH)
    if (slashIndex != -1) return slashIndex

    return bytes.lastIndexOf(BACKSLASH)
}


/**
 * Returns the slash if this path contains one, else the backslash if it contains one, else null.
 */
private fun Path.slash(): ByteString? {
    return when {
        // The slash wins even when a backslash comes first, so "a\\b/c" gives the slash.
        this.bytes.indexOf(SLASH, 0) != -1 -> SLASH
        this.bytes.indexOf(BACKSLASH, 0) != -1 -> BACKSLASH
        else -> null
    }
}

/**
 * Returns true if this path ends with a segment that is "..".
 */
private fun Path.lastSegmentIsDotDot(): Boolean {
    // "a/.." gives true, while "a.." gives false because no separator comes before the dots.
    if (!bytes.endsWith(DOT_DOT)) {
        // Path does not end in ".."
        return false
    }

    if (bytes.size == DOT_DOT.size) return true  // Path is "..".

    // Path is "*/..".
    return (bytes.rangeEquals(bytes.size - DOT_DOT.size - 1, SLASH, 0, 1) ||
            bytes.rangeEquals(bytes.size - DOT_DOT.size - 1, BACKSLASH, 0, 1))
}
