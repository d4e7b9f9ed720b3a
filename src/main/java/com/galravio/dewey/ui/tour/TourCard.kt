package com.galravio.dewey.ui.tour

/**
 * Private to this file; no other file can refer to these cards.
 */
private enum class TourCard { WELCOME, PLACES, MARKING, TURNING_IN, GRADES, SETTINGS, NEOPLAN }
