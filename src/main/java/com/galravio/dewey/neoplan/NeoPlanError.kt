/*
 * Failures thrown by NeoPlanClient requests, including HTTP status refusals.
 */
package com.galravio.dewey.neoplan

sealed class NeoPlanError : Exception() {
    data object NoToken : NeoPlanError()
    data object Network : NeoPlanError()
    data class Refused(val status: Int) : NeoPlanError()
}
