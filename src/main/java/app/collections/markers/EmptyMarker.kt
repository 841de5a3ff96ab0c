package app.collections.markers

/** Stands where a set has no element: first and last of the empty set, and the ends of the links. */
object EmptyMarker
