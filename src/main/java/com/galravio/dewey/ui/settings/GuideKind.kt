/*
 * Defines five guide kinds as a plain enum without stored values.
 */
package com.galravio.dewey.ui.settings

/**
 * Declaration order sets each entry's ordinal and entries order.
 */
enum class GuideKind { TODO, DONE, TURNED_IN, STUDIED, UNDO }
