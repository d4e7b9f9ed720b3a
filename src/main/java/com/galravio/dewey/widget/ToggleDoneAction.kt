package com.galravio.dewey.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.ItemStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToggleDoneAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A tap without an item id does nothing.
        val id = parameters[idKey] ?: return
        withContext(Dispatchers.Main) {
            val m = AppModel.get(context)
            val item = ItemStore.real.item(id) ?: return@withContext
            if (item.turnedIn) return@withContext
            m.setProgress(
                item,
                if (m.progress(item) == AppModel.Progress.TODO) AppModel.Progress.DONE
                else AppModel.Progress.TODO
            )
            // Runs after setProgress, so the published state already holds the change.
            WidgetBridge.publishNow(m)
        }
    }
}
