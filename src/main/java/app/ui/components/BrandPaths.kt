package app.ui.components

// Placeholder art: one plain shape each, drawn inside the viewBox its caller passes, until the real
// marks are drawn.

/** The button's mark, in the viewBox (88.4, 449)-(106.6, 473): a diamond. */
object BrandPaths {
    fun paths(): List<String> = listOf("M97.5 449L106.6 461L97.5 473L88.4 461Z")
}

/** The footer logo, in the viewBox (140, 671)-(260, 681): a bar. */
val TalleTecLogoPaths = listOf("M140 671H260V681H140Z")

/** The generic error icon, in the viewBox (168, 347)-(232, 411): a triangle. */
val ErrorIconPaths = listOf("M200 352L228 406H172Z")

/** The declined icon, in the same viewBox: an octagon. */
val DeclinedIconPaths = listOf("M188 350H212L229 367V391L212 408H188L171 391V367Z")
