package com.galravio.dewey.store

import com.galravio.dewey.engine.Course

/**
 * A Dewey Decimal call number for a class, guessed from the course title or set
 * by hand. Overrides are kept in their own `callNumbers` preference.
 */
object CallNumber {
    const val KEY = "callNumbers"

    /** The ten Dewey main-class captions. */
    val mains: List<Pair<String, String>> = listOf(
        "000" to "Computers and general",
        "100" to "Philosophy and psychology",
        "200" to "Religion",
        "300" to "Social sciences",
        "400" to "Languages",
        "500" to "Science and math",
        "600" to "Technology and health",
        "700" to "Arts and sports",
        "800" to "Literature",
        "900" to "History and geography",
    )

    /**
     * Names with no subject to file, matched standalone and case-insensitively.
     * A title matching any of these gets no guess.
     */
    private const val SKIP =
        "advisory|homeroom|home room|study hall|tutorial|office hours?|hub|lunch|" +
        "seminar|counsel(ing|or)|tutoring|flex|ssr"

    /** Title patterns and their decimals, in precedence order: the first match wins.
     *  Each pattern must stand as a whole word, so "soils" does not match "soil". */
    private val rules: List<Pair<String, String>> = listOf(
        // Computer science & applied computing
        "comp(uter)?\\.? ?sci(ence)?|computer|computing|programming|coding|cs[ -]?(a|p|principles)?" +
            "|app dev(elopment)?" to "005",
        // Social science, most specific first — "Social Studies" is a catch-all, last
        "political science|gov(ernment)?|civics|politics" to "320",
        "econ(omics)?|macro(economics)?|micro(economics)?" to "330",
        "psych(ology)?" to "150",
        "sociology" to "301",
        "ethnic studies" to "305",
        "law|criminal justice" to "340",
        "social (studies|science)" to "300",
        // Philosophy
        "philosophy|ethics|theory of knowledge|tok" to "100",
        // Religion
        "religion|religious|theology|bible|scripture" to "200",
        // Literature, named literatures before composition
        "spanish lit(erature)?" to "860",
        "french lit(erature)?" to "840",
        "american lit(erature)?" to "810",
        "(english )?lang(uage)? (and|&) comp(osition)?|ap lang|composition|rhetoric|creative writing|writing" to "808",
        "journalism|yearbook|newspaper" to "070",
        // English language development, then plain English
        "eld|esl|ell|english language development" to "420",
        "english|ela|language arts|lit(erature)?|ap lit" to "820",
        // World languages, by language
        "spanish|español" to "460",
        "french" to "440",
        "german" to "430",
        "italian" to "450",
        "latin" to "470",
        "chinese|mandarin|japanese|korean" to "495",
        "arabic|hebrew" to "492",
        "asl|sign language" to "419",
        // Science & math, most specific first
        "algebra" to "512",
        "geometry" to "516",
        "calc(ulus)?|pre-?calc(ulus)?|math analysis|analysis" to "515",
        "stat(istic)?s" to "519",
        "math(ematics)?|integrated math|im|trig(onometry)?" to "510",
        "biotech(nology)?" to "660",
        "anatomy|physiology|medical|biomed(ical)?" to "612",
        "bio(logy)?|life science" to "570",
        "chem(istry)?" to "540",
        "physics" to "530",
        "astronomy" to "520",
        "earth (and space )?science|geology" to "550",
        "environmental|ecology" to "577",
        "health" to "613",
        "science|stem" to "500",
        // Technology, engineering, trades, business
        "robotics" to "629",
        "engineering|engr|pltw" to "620",
        "culinary|cooking|foods?|nutrition" to "641",
        "business|marketing|accounting|finance|entrepreneur(ship)?" to "650",
        // Sports and the arts
        "p\\.?e\\.?|physical education|fitness|weight (training|lifting)|athletics|sports?" to "796",
        "band|orchestra|choir|chorus|music|jazz|piano|guitar" to "780",
        "theat(er|re)|drama|dance" to "792",
        "film|video|media arts?" to "791",
        "photo(graphy)?" to "770",
        "ceramics|pottery" to "738",
        "design" to "745",
        "art|drawing|painting|studio" to "700",
        // History & geography, specific before general
        "u\\.?s\\.? history|united states history|american history|apush" to "973",
        "world history|world civ(ilizations?)?" to "909",
        "european history|euro" to "940",
        "geography|human geo" to "910",
        "history" to "900",
    )

    /**
     * Each pattern is compiled once on first use and reused by later guesses; SKIP is cached under
     * its own text like any rule.
     */
    private val compiled = HashMap<String, Regex>()

    /**
     * No letter or digit may come before a match and no letter after it, so "soils" misses "soil"
     * but "Bio 2" and "Chem2" still match. Case is ignored, and the non-capturing group applies
     * both bounds to every alternative.
     */
    private fun matches(pattern: String, text: String): Boolean =
        compiled.getOrPut(pattern) { Regex("(?i)(?<![\\p{L}\\p{N}])(?:$pattern)(?![\\p{L}])") }
            .containsMatchIn(text)

    /** A decimal worth suggesting for this title, or null. */
    fun guess(title: String): String? {
        // Underscores become spaces so multi-word patterns still match, e.g. "study_hall" is read
        // as "study hall".
        val t = title.replace("_", " ")
        // SKIP is tested before the rules, so "Science Seminar" gets no guess even though
        // "science" alone would give 500.
        if (matches(SKIP, t)) return null
        // List order decides ties: "AP US History" gives 973, not 900, and "Spanish Literature"
        // gives 860, not 460.
        return rules.firstOrNull { matches(it.first, t) }?.second
    }

    /** The overrides map: `sectionId=decimal` pairs joined by ';' in one preference.
     *  An empty decimal means no call number is shown for that section. */
    fun overrides(raw: String?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // A null preference reads as an empty map; blank pieces from ";;" or a trailing ';' are
        // dropped below.
        for (pair in (raw ?: "").split(";")) {
            // With limit 2, only the first '=' splits, so later '=' signs stay in the value.
            // Pieces with no '=' or an empty id are skipped. For a repeated id, the last one wins.
            val kv = pair.split("=", limit = 2)
            if (kv.size == 2 && kv[0].isNotEmpty()) out[kv[0]] = kv[1]
        }
        return out
    }

    fun setting(raw: String?, sectionId: String, value: String?): String {
        val o = overrides(raw).toMutableMap()
        // Null drops the override, so the title guess returns; "" stores an explicit "no call
        // number".
        if (value == null) o.remove(sectionId) else o[sectionId] = value
        // Sorting keeps the stored string stable, e.g. raw "b=500;a=" plus c=700 gives
        // "a=;b=500;c=700".
        return o.keys.sorted().joinToString(";") { "$it=${o[it]}" }
    }

    /** What to show a class: an override wins ("" meaning none), else a title guess. */
    fun number(course: Course, raw: String?): String? {
        // A missing entry falls through to the guess, but an empty one returns null without
        // guessing.
        val override = overrides(raw)[course.sectionId]
        if (override != null) return override.ifEmpty { null }
        return guess(course.shortTitle)
    }

    /**
     * This reads, edits and rewrites the whole preference in one call.
     */
    fun set(sectionId: String, value: String?) = Prefs.set(KEY, setting(Prefs.string(KEY), sectionId, value))
}
