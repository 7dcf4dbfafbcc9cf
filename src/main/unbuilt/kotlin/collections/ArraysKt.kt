package kotlin.collections

import java.util.ArrayList
import java.util.Arrays
import kotlin.ranges.copyOfRangeToIndexCheck

/** Returns `true` if [element] is found in the array. */
public operator fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}

/**
 * Returns the index of the first occurrence of the specified [element] in the array,
 * or -1 if the specified [element] is not contained in the array.
 */
public infix fun <T> Array<out T>.indexOf(element: T): Int {
    var index = 0
    for (item in this) {
        // == goes through equals and is null-safe; the first match wins.
        if (element == item) {
            return index
        }
        index++
    }
    return -1
}

public inline fun ByteArray.copyInto(
        destination: ByteArray, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = this.size
): ByteArray {
    // No range check here; System.arraycopy throws on bad bounds and handles overlapping copies
    // within one array.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public fun IntArray.maxOrThrow(): Int {
    if (isEmpty()) throw NoSuchElementException()
    var max = this[0]
    // Empty loop for size 1; for [3, 7, 5] this gives 7.
    for (i in 1..size - 1) {
        val e = this[i]
        if (max < e) max = e
    }
    return max
}

public fun IntArray.copyInto(
        destination: IntArray, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = this.size
): IntArray {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public fun CharArray.copyInto(
        destination: CharArray, destinationOffset: Int, startIndex: Int, endIndex: Int): CharArray {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public fun IntArray.fill(element: Int, toIndex: Int = size) {
    // Always starts at 0; toIndex is exclusive.
    Arrays.fill(this, 0, toIndex, element)
}

public fun <T> Array<out T>.slice(indices: IntRange): List<T> {
    if (indices.isEmpty()) return listOf()
    // endInclusive needs +1: 2..4 copies three elements. The list is fixed-size.
    return Arrays.asList(*this.copyOfRange(indices.start, indices.endInclusive + 1))
}

public fun <T : Any> Array<out T?>.filterNotNull(): ArrayList<T> {
    val destination = ArrayList<T>()
    for (element in this) if (element != null) destination.add(element)
    return destination
}

internal fun LongArray.fill(element: Long) {
    for (index in 0 until size) {
        this[index] = element
    }
}

internal fun FloatArray.copyInto(destination: FloatArray, endIndex: Int = size) {
    // Copies endIndex elements from index 0 into the same positions.
    System.arraycopy(this, 0, destination, 0, endIndex)
}

/**
 * Returns a typed reference to the element at [index] in this array or `null` if [index] is out of
 * the array bounds.
 */
public fun <T> Array<out T>.getOrNull(index: Int): T? {
    // For an empty array the range 0..-1 is empty, so null is returned.
    return if (index in 0..size - 1) this[index] else null
}

/** Returns the index of the last element of the array. */
public val <T> Array<out T>.lastIndex: Int
    get() = size - 1

/** Returns a [List] containing all elements of the array. */
public fun <T> Array<out T>.toList(): List<T> {
    if (size == 0) {
        return emptyList()
    } else if (size == 1) {
        return listOf(this[0])
    } else {
        // ArrayList copies the elements, so later writes to the array do not show in the list.
        return ArrayList(ArrayAsCollection(this, false))
    }
}

/** Returns the range of valid indices for the array. */
internal val IntArray.indices: IntRange
    get() = IntRange(0, size - 1)

/**
 * Returns a new array which is a copy of the range [fromIndex] (inclusive) to [toIndex] (exclusive)
 * of this array.
 */
public fun <T> Array<out T>.copyOfRange(fromIndex: Int, toIndex: Int): Array<T> {
    // Arrays.copyOfRange would pad with nulls past the end; this rejects a toIndex beyond size
    // instead.
    copyOfRangeToIndexCheck(toIndex, size)
    return Arrays.copyOfRange(this, fromIndex, toIndex)
}

public fun <T> Array<out T>.copyInto(
        destination: Array<T>, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = this.size
): Array<T> {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public fun <T> Array<T?>.fill(fromIndex: Int, toIndex: Int) {
    // Sets fromIndex up to, but not including, toIndex to null.
    Arrays.fill(this, fromIndex, toIndex, null)
}

public fun <T> Array<T?>.fill() {
    fill(0, size)
}
