package com.galravio.dewey.ui.theme

/**
 * The Dewey colour palette.
 *
 * Hex tokens (`#RRGGBB`) per mode, in the fixed [NAMES] order.
 * Every screen resolves colours by name through [hex].
 */
class Palette(
    light: String,
    dark: String,
) {
    /**
     * Splits on single spaces only, so a doubled space yields an empty token and the size check
     * below fails.
     */
    private val light = light.split(" ")
    private val dark = dark.split(" ")

    init {
        // Each mode needs exactly one token per name (13 each). A name missing from NAMES gives
        // index -1 in hex and throws.
        require(this.light.size == NAMES.size && this.dark.size == NAMES.size)
    }

    /** The hex token with [name], in the light or dark column. */
    fun hex(name: String, dark: Boolean): String = (if (dark) this.dark else this.light)[NAMES.indexOf(name)]

    companion object {
        /** Token names, in palette order — must match the packed strings below. */
        val NAMES = listOf(
            "background", "card", "border", "divider", "text",
            "secondary", "tertiary", "late", "lateSoft", "good",
            "goodSoft", "tagSoft", "accent",
        )

        /**
         * Built when the companion loads, so a wrong token count fails on first use of Palette.
         */
        val dew = Palette(
            light = "#EEF6F2 #FFFFFF #CFE3DA #E0EDE7 #0E2A24 #3F5A53 #52685F " +
                "#A63A0B #FBEDE5 #426E10 #E9F2DC #E1F0E9 #0F6E56",
            dark = "#0F1A18 #172623 #27403A #1F332E #E1F5EE " +
                "#A9C7BD #8FB0A5 #FF9466 " +
                "#3A2219 #B5DB6E #2B3A17 #21352F #5DCAA5",
        )
    }
}
