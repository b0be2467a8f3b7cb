package app.pool

/** A pool of reusable objects. */
interface Pool {
    fun acquire(): Any?

    fun release(obj: Any): Boolean
}
