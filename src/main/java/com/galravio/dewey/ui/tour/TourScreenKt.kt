package com.galravio.dewey.ui.tour

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Reminders

private fun setSettingsCardAllowed(allowed: MutableState<Boolean>, value: Boolean) { allowed.value = value }

/** Asks for notification permission, records the answer, then schedules reminders. */
private suspend fun requestRemindersAndSchedule(model: AppModel, allowed: MutableState<Boolean>) {
    val granted = Reminders.requestPermission()
    // The answer is stored first; reminders are scheduled whether or not it was granted.
    setSettingsCardAllowed(allowed, granted)
    Reminders.schedule(model.todoItems(), model.courses)
}

/**
 * Returns once the scroll animation ends.
 */
private suspend fun advanceTourPage(pager: PagerState, current: Int) = pager.animateScrollToPage(current + 1)
