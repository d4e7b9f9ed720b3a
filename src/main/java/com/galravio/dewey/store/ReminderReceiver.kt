package com.galravio.dewey.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Posts a reminder whose alarm [Reminders] set; a tap opens its item, or the list. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no id extra posts nothing.
        val id = intent.getStringExtra("id") ?: return
        Reminders.post(
            tag = id,
            channel = Reminders.CH_DUE,
            title = intent.getStringExtra("title").orEmpty(),
            body = intent.getStringExtra("body").orEmpty(),
            link = intent.getStringExtra("schoologyId")?.let { "dewey://assignment/$it" },
        )
    }
}
