package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import java.util.Date
import kotlinx.serialization.json.JsonElement

/** Loads one assignment and mirrors its live status onto the stored item. */
suspend fun loadAssignment(
    model: AppModel,
    id: String,
    assignment: MutableState<Assignment?>,
    error: MutableState<EngineError?>,
    status: MutableState<SubmissionStatus?>,
    checkedAt: MutableState<Date?>,
) {
    try {
        val raw: JsonElement = model.engine.callRaw("assignment", jsonArgs(mapOf("id" to id)))
        val got = try {
            EngineJson.json.decodeFromJsonElement(Assignment.serializer(), EngineJson.camel(raw))
        } catch (e: Exception) {
            // Any decode failure is rewrapped as Parse, so the EngineError branch below reports it
            // instead of the generic Js branch.
            throw EngineError.Parse("decode assignment: ${e.message}")
        }
        assignment.value = got
        error.value = null

        // Persist the values that drive the board cards: the external-link flag, the lab link and the
        // live status. statusCheckedAt is bumped whenever a status or quiz came back; the model is only
        // saved when one of the stored values actually moved.
        val item = model.item(id)
        if (item != null) {
            val external = got.type == "external_tool"
            val lab = labLink(got)
            // Comparisons run before the assignments below overwrite the fields, so changed
            // reflects the old values.
            var changed = item.external != external || item.labUrl != lab
            item.external = external
            item.labUrl = lab
            // Only mirror a usable status, never null: keeping the last-known status when the
            // submission block is missing.
            got.submission?.let { submission ->
                if (submission.state != item.statusState || submission.late != item.statusLate) {
                    item.statusState = submission.state
                    item.statusLate = submission.late
                    changed = true
                }
            }
            // Fold a quiz result into the item's status.
            got.quiz?.let { quiz ->
                val before = item.statusState
                // noteQuiz may change statusState, so comparing with the value captured before the
                // call is the only way to see whether it moved.
                model.noteQuiz(item, quiz)
                if (item.statusState != before) changed = true
            }
            if (got.submission != null || got.quiz != null) item.statusCheckedAt = System.currentTimeMillis()
            if (changed) model.save()
        }
        // Unlike the stored item, the screen's status does become null when the submission block
        // is missing.
        status.value = got.submission
        checkedAt.value = Date()
    } catch (e: EngineError) {
        // A failed load leaves the previously shown assignment in place.
        error.value = e
    } catch (e: Exception) {
        // Falls back to toString when the exception has no message, so the error text is never
        // null.
        error.value = EngineError.Js(e.message ?: e.toString())
    }
    // Refresh the grades of the item's section.
    model.item(id)?.sectionId?.let { model.loadGrades(it) }
}

private fun openPageSheet(nav: Nav, pageUrl: String, id: String) {
    nav.openSheet(SheetTarget(pageUrl, id))
}

private fun openUrlSheet(nav: Nav, u: String) {
    nav.openSheet(SheetTarget(u))
}

/** Opens the item's page, falling back to its assignment path. */
private fun openItemSheet(nav: Nav, item: ItemState?, id: String) {
    // item.url is a path. An item without a url, or no item at all, falls back to the assignment
    // path for this id.
    nav.openSheet(SheetTarget("https://school.example" + (item?.url ?: "/assignment/$id"), id))
}

private fun openPageSheetExternal(nav: Nav, pageUrl: String, id: String) {
    nav.openSheet(SheetTarget(pageUrl, id, true))
}

@Composable
private fun StatusLine(icon: ImageVector, text: String, color: Color = C.text) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, style = Theme.body.copy(fontWeight = FontWeight.SemiBold), color = color)
    }
}
