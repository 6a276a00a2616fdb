/*
 * Holds up to a fixed number of instances in an array used as a stack, with size counting filled
 * slots from index 0: acquire pops and nulls the top slot, and recycle or release push onto it.
 */
package app.pool

open class ObjectPool<T : Any> {
    val items: Array<T?>
    var size: Int = 0
    constructor(maxSize: Int) {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls<Any>(maxSize) as Array<T?>
    }

    constructor() {
        items = arrayOfNulls<Any>(256) as Array<T?>
    }

    open fun acquire(): T? =
        if (size > 0) {
            val index = size - 1
            @Suppress("UNCHECKED_CAST")
            val instance = items[index] as T
            items[index] = null
            size--
            instance
        } else {
            null
        }


    open fun recycle(instance: T?) {
        if (size < items.size) {
            items[size] = instance
            size++
        }
    }

    /**
     * Throws IllegalStateException if the same instance, compared by identity, already sits in any
     * slot; returns false when the array is full.
     */
    open fun release(instance: T): Boolean {
        check(items.none { it === instance }) { "Already in the pool!" }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
