/*
 * Looks up this app's installed version name, giving an empty string if the lookup fails or
 * returns null.
 */
package com.galravio.dewey

import android.content.Context

object BuildConfigInfo {
    fun versionName(ctx: Context): String = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    }.getOrNull().orEmpty()
}
