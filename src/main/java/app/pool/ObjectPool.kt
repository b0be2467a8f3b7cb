/*
 * Fixed-capacity LIFO pool: release pushes onto an array stack, and acquire pops the most recently
 * released instance or returns null when the pool is empty. The capacity must be positive.
 */
package app.pool

open class ObjectPool(size: Int): Pool {

    private val objects: Array<Any?>
    private var poolSize = 0

    init {
        if (size <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        objects = arrayOfNulls<Any>(size)
    }

    open override fun acquire(): Any? {
        return if (poolSize > 0) {
            val lastIndex = poolSize - 1
            val instance = objects[lastIndex]
            objects[lastIndex] = null
            poolSize--
            instance
        }
        else {
            null
        }
    }

    /**
     * Throws if this exact instance (compared by identity) is already pooled. When the pool is
     * full it stores nothing and returns false.
     */
    open override fun release(instance: Any): Boolean {
        if (isInPool(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (poolSize < objects.size) {
            objects[poolSize] = instance
            poolSize++
            return true
        }
        return false
    }

    private fun isInPool(instance: Any): Boolean {
        for (i in 0 until poolSize) {
            if (objects[i] === instance) {
                return true
            }
        }
        return false
    }

}
