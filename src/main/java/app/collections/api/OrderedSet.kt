package app.collections.api

/** A read-only set whose add and remove give a new set and leave this one unchanged. */
interface OrderedSet : Set<Any?> {
    fun add(o: Any?): OrderedSet

    fun remove(o: Any?): OrderedSet
}
