/*
 * Checks PersistentOrderedSet as a persistent linked set: every add or remove returns a set with
 * its elements in insertion order, while the set it was called on keeps its own contents and size.
 * Adding an element already present, or removing one that is absent, gives back the very same
 * instance.
 */
package app.collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

/** Job 19: insertion order kept through adds and removes, each older set unchanged. */
class PersistentOrderedSetTest {

    @Test
    fun keepsInsertionOrderAndLeavesOlderSetsUnchanged() {
        val empty = PersistentOrderedSet.empty()
        val abc = empty.add("a").add("b").add("c")
        // Re-adding "a" returns the same instance, so "a" stays first instead of moving to the
        // end.
        val readded = abc.add("a")
        assertSame(abc, readded)
        // Null is stored like any element and comes last, since links mark a missing neighbour
        // with EmptyMarker, not null.
        assertEquals(listOf("a", "b", "c", null), abc.add(null).toList())
        assertEquals(listOf("a", "b", "c"), abc.toList())
        assertEquals(0, empty.size)
        assertFalse("a" in empty)
    }

    @Test
    fun removingTheHeadTheMiddleOrTheTailRelinksTheRest() {
        val abcd = PersistentOrderedSet.empty().add("a").add("b").add("c").add("d")
        assertEquals(listOf("b", "c", "d"), abcd.remove("a").toList())
        assertEquals(listOf("a", "c", "d"), abcd.remove("b").toList())
        assertEquals(listOf("a", "b", "c", "e"), abcd.remove("d").add("e").toList())
        // Head, tail, then middle removed, one at a time, leaves only "c".
        assertEquals(listOf("c"), abcd.remove("a").remove("d").remove("b").toList())
        // After every element is removed, the set still accepts a new first element.
        assertEquals(listOf("x"), abcd.remove("a").remove("b").remove("c").remove("d").add("x").toList())
        assertSame(abcd, abcd.remove("z"))
        assertEquals(4, abcd.size)
        assertEquals(listOf("a", "b", "c", "d"), abcd.toList())
    }
}
