/*
 * Tries to hand Docs and Drive URLs to a non-browser app, returning false so the caller can fall
 * back when the platform is too old or no such app exists.
 */
package com.galravio.dewey.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Opens Google Docs/Drive links in a non-browser app when one can handle them.
 */
object LinkOpener {
    fun isGoogle(url: String) = Uri.parse(url).host.let { it == "docs.google.com" || it == "drive.google.com" }

    fun openInApp(ctx: Context, url: String): Boolean {
        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30, so older devices return false
        // up front.
        if (Build.VERSION.SDK_INT < 30) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER or Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
