package com.galravio.dewey.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galravio.dewey.AppModel

/**
 * Re-arms reminders after a reboot or an app update.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        val m = AppModel.get(context)
        // goAsync keeps the broadcast alive after onReceive returns; the delayed finish() below is
        // what ends it.
        val pending = goAsync()
        Reminders.schedule(m.todoItems(), m.courses)
        // Hold the process a moment before letting the broadcast finish.
        Handler(Looper.getMainLooper()).postDelayed({ pending.finish() }, 2_000)
    }
}
