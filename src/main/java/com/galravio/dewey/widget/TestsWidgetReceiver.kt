/*
 * Glance receiver that connects the Android widget host to a TestsWidget instance.
 */
package com.galravio.dewey.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TestsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TestsWidget()
}
