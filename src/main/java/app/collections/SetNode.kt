package app.collections

import app.collections.map.PersistentMap
import app.collections.markers.EmptyMarker

/** The links of one element of [PersistentOrderedSet]; [EmptyMarker] marks a missing neighbour. */
class SetNode(val previous: Any? = EmptyMarker, val next: Any? = EmptyMarker) {

    fun withNext(next: Any?): SetNode = SetNode(previous, next)

    fun withPrevious(previous: Any?): SetNode = SetNode(previous, next)

    fun hasPrevious(): Boolean = previous !== EmptyMarker

    fun hasNext(): Boolean = next !== EmptyMarker
}

/** Walks the links from [first], one element for each entry of [map]. */
class LinkedSetIterator(first: Any?, private val map: PersistentMap) : Iterator<Any?> {
    private var nextElement = first
    private var index = 0

    override fun hasNext(): Boolean = index < map.size

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        val element = nextElement
        nextElement = (map[element] as SetNode).next
        index++
        return element
    }
}
