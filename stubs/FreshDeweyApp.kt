// Test application (stands in for nothing): Robolectric keeps statics across the tests of one
// sandbox, while each test gets a new application and files dir. This clears the app's
// process-wide singletons first, so DeweyApp's own onCreate sets every store up afresh.
package com.galravio.dewey.stubs

import com.galravio.dewey.AppModel
import com.galravio.dewey.DeweyApp
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.widget.WidgetBridge
import kotlinx.coroutines.Job

class FreshDeweyApp : DeweyApp() {
    override fun onCreate() {
        // getDeclaredField throws NoSuchFieldException if any of these fields is renamed, which
        // fails every test at start-up.
        DeweyApp::class.java.getDeclaredField("done").apply { isAccessible = true }.setBoolean(null, false)
        AppModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Reminders::class.java.getDeclaredField("lastPlan").apply { isAccessible = true }.set(null, null)
        (Reminders::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Job?)?.cancel()
        WidgetBridge::class.java.getDeclaredField("lastKey").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
