/*
 * Declares one module-internal Glance action parameter key, "id", typed String.
 */
package com.galravio.dewey.widget

import androidx.glance.action.ActionParameters

/**
 * Readers must use this same instance for lookups to match.
 */
internal val idKey = ActionParameters.Key<String>("id")
