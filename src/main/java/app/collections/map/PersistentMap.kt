/*
 * Wraps a kotlinx persistent hash map, so put and remove each return a new PersistentMap; empty()
 * always returns the one EMPTY instance.
 */
package app.collections.map

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.PersistentMap as ImmutableMap

/** Immutable map: put and remove return a new map and leave this one unchanged. */
class PersistentMap private constructor(private val entries: ImmutableMap<Any?, Any?>) {

    val size: Int
        get() = entries.size

    fun put(key: Any?, value: Any?): PersistentMap = PersistentMap(entries.put(key, value))

    fun remove(key: Any?): PersistentMap = PersistentMap(entries.remove(key))

    fun containsKey(key: Any?): Boolean = entries.containsKey(key)

    /**
     * Gives null both for a missing key and for a key mapped to null; containsKey tells them
     * apart.
     */
    operator fun get(key: Any?): Any? = entries[key]

    companion object {
        private val EMPTY = PersistentMap(persistentHashMapOf())

        fun empty(): PersistentMap = EMPTY
    }
}
