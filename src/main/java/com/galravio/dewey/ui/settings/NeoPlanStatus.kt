package com.galravio.dewey.ui.settings

import android.text.format.DateUtils

import com.galravio.dewey.store.Cache

/** The relative "last synced" description shown for the connected state. */
object NeoPlanStatus {
    /** "Connected", followed by the relative time of the last sync when one is stored. */
    fun text(): String {
        val at = Cache.loadDate("neoplanSyncedAt") ?: return "Connected"
        // Minute resolution, so spans shorter than a minute are not reported in seconds.
        return "Connected · synced ${DateUtils.getRelativeTimeSpanString(
            at.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        )}"
    }
}
