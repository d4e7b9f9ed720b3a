package com.galravio.dewey.engine

/**
 * Errors raised by the Schoology engine. Build one from an error payload
 * via [from]; [text] gives the message shown to the user.
 */
sealed class EngineError(message: String) : Exception(message) {

    /**
     * The status is null when the payload omits it, and the exception message then reads "http
     * null".
     */
    data class Http(val status: Int?) : EngineError("http $status")
    data object Quiz : EngineError("quiz")
    data object Login : EngineError("login")
    data class Parse(val detail: String?) : EngineError("parse: $detail")
    data object RateLimit : EngineError("ratelimit")
    data class Network(val detail: String?) : EngineError("network: $detail")
    data object BadArgs : EngineError("bad_args")
    /**
     * [from] never yields this, so it is only constructed directly.
     */
    data object NotReady : EngineError("not ready")
    data class Js(val detail: String) : EngineError("js: $detail")

    companion object {
        /**
         * Map an engine error payload ({code, status?, message}) to the
         * corresponding EngineError. Unknown codes become [Js], carrying the
         * message or, without one, the code.
         */
        fun from(code: String, status: Int?, message: String?): EngineError =
            when (code) {
                "http" -> Http(status)
                "quiz" -> Quiz
                "login" -> Login
                "parse" -> Parse(message)
                "ratelimit" -> RateLimit
                "network" -> Network(message)
                "bad_args" -> BadArgs
                else -> Js(message ?: code)
            }
    }

    /**
     * Every subclass is matched, so adding one to this sealed class stops this when from compiling
     * until it gets a message.
     */
    val text: String get() = when (this) {
        is Http -> when (status) {
            // A 403 is shown as removed or private rather than as a generic error.
            403 -> "This was removed or made private on Schoology."
            null -> "Schoology answered with an error."
            else -> "Schoology answered with an error ($status)."
        }

        is Quiz -> "This is a quiz page. It only opens when you tap it."
        is Login -> "Signed out of Schoology."
        is Parse -> "Couldn't read this page."
        is RateLimit -> "Schoology asked us to slow down. Try again in a minute."
        is Network -> "You're offline, or Schoology can't be reached."
        is BadArgs -> "That link isn't one the app can open."
        is NotReady -> "Still connecting to Schoology."
        is Js -> "Something went wrong: $detail"
    }
}
