/*
 * Keeps an insertion-ordered set on top of a persistent map whose values are SetNode links to each
 * key's neighbours, while the set itself holds the first and last keys. Add and remove build a new
 * map through put and remove and wrap it in a new set instead of changing these val fields.
 * Iteration starts at first and follows the links stored in the map.
 */
package app.collections

import app.collections.api.OrderedSet
import app.collections.map.PersistentMap
import app.collections.markers.EmptyMarker

private val EMPTY = PersistentOrderedSet(EmptyMarker, EmptyMarker, PersistentMap.empty())

// Insertion-ordered set: every element maps to a node that links its neighbours.
class PersistentOrderedSet(
    private val first: Any?,
    private val last: Any?,
    private val map: PersistentMap
): OrderedSet, AbstractSet<Any?>() {

    override fun add(o: Any?): OrderedSet =
        if(map.containsKey(o)) this
        else if(isEmpty()) {
            val newMap = map.put(o, SetNode())
            PersistentOrderedSet(o, o, newMap)
        } else {
            // Appending first rewrites the old last node so it points forward to o, then stores
            // o's node pointing back to last; e.g. adding c to [a, b] relinks b to c, and c
            // becomes the new last.
            val newMap = map.put(last, (map[last]!! as SetNode).withNext(o)).put(o, SetNode(last))
            PersistentOrderedSet(first, o, newMap)
        }

    override fun contains(o: Any?): Boolean = map.containsKey(o)

    override val size: Int
        get() = map.size

    override fun iterator(): Iterator<Any?> = LinkedSetIterator(first, map)

    override fun remove(o: Any?): OrderedSet {
        // An element that isn't present returns the same set.
        val node = map[o] as SetNode? ?: return this
        val newMap = map.remove(o).let {
            if(node.hasPrevious()) it.put(node.previous, (it[node.previous]!! as SetNode).withNext(node.next))
            else it
        }.let {
            if(node.hasNext()) it.put(node.next, (it[node.next]!! as SetNode).withPrevious(node.previous))
            else it
        }
        // Removing the head makes its successor the new first, and removing the tail makes its
        // predecessor the new last.
        val newFirst = if(!node.hasPrevious()) node.next else first
        val newLast = if(!node.hasNext()) node.previous else last
        return PersistentOrderedSet(
            newFirst,
            newLast,
            newMap
        )
    }

    companion object {
        fun empty(): OrderedSet = EMPTY
    }

}
