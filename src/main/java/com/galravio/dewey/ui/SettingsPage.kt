/*
 * Enumerates the settings sub-pages that Route.SettingsPage can open.
 */
package com.galravio.dewey.ui

enum class SettingsPage { SCHOOLOGY, NOTIFICATIONS, TODO, GRADES, CLASSES, INBOX, HELP, ABOUT,
    CALL_NUMBERS, STATUS_GUIDE, NEOPLAN }
