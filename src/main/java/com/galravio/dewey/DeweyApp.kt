package com.galravio.dewey

import android.app.Application
import android.content.Context
import androidx.work.Configuration

import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.ItemStore
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.Secrets

open class DeweyApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        setUp(this)
        // Runs after setUp, so stores exist before any refresh work is scheduled.
        RefreshWorker.schedule(this)
    }

    /** WorkManager starts on demand from here (the manifest has no startup provider). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        private var done = false

        /** The one place every store is brought up. Idempotent: later calls do nothing. */
        fun setUp(ctx: Context) {
            if (done) return
            // The flag is set before the init calls, so a throwing init is not retried later.
            done = true
            Prefs.init(ctx); Secrets.init(ctx); Cache.init(ctx); ItemStore.init(ctx.filesDir); Reminders.init(ctx)
        }
    }
}
