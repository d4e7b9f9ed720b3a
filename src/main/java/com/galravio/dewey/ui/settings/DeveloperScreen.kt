package com.galravio.dewey.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Example args of every op engine.js answers, in menu order. [fill] puts in the first class
 * (`<section>`), group (`<group>`), to-do item (`<item>`), message (`<message>`) and the class's
 * cached gradebook rows (`<rows>`).
 */
private val examples = linkedMapOf(
    "courses" to "{}",
    "todo" to "{}",
    "assignment" to """{"id": "<item>"}""",
    "status" to """{"id": "<item>"}""",
    "dropbox" to """{"url": "/assignment/<item>/dropbox"}""",
    "rubric" to """{"rubricId": "", "enrollmentId": "", "itemId": ""}""",
    "gradebook" to """{"sectionId": "<section>"}""",
    "courseGrade" to """{"rows": <rows>, "opts": {}}""",
    "planTest" to """{"rows": <rows>, "category": "Tests", "possible": 100, "target": 90}""",
    "materials" to """{"sectionId": "<section>"}""",
    "material" to """{"path": ""}""",
    "messages" to """{"page": 0}""",
    "message" to """{"id": "<message>"}""",
    "notifications" to """{"page": 0}""",
    "feed" to """{"sectionId": "<group>", "page": 0}""",
)

/** [template] with the model's first ids in place of its placeholders. */
internal fun fill(model: AppModel, template: String): String {
    val section = model.classes.firstOrNull()?.sectionId.orEmpty()
    return template.replace("<section>", section)
        .replace("<group>", model.courses.firstOrNull { !it.isClass }?.sectionId.orEmpty())
        .replace("<item>", model.todoItems().firstOrNull()?.schoologyId.orEmpty())
        .replace("<message>", model.inbox.threads.firstOrNull()?.id.orEmpty())
        .replace("<rows>", model.gradeRows(section) ?: "[]")
}

/** Runs any engine op with its example args, edited by hand, and shows the raw answer. */
@Composable
fun DeveloperScreen() {
    val model = model
    val op = remember { mutableStateOf(examples.keys.first()) }
    val args = remember { mutableStateOf(examples.values.first()) }
    val menu = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<String?>(null) }
    DetailScaffold("Developer") { pad ->
        ScrollPage(pad, spacing = Theme.Space.l) {
            Card(padding = Theme.Space.l, gap = Theme.Space.m) {
                DeveloperScreenRow(menu, op, examples, model, args)
                Divider()
                DeveloperScreenCodeField(args)
            }
            WideButton("Run") {
                answer.value = "…"
                model.scope.launch {
                    // Args that are not a JSON object are answered here, without a call.
                    answer.value = runCatching { Json.parseToJsonElement(args.value).jsonObject }
                        .fold({ model.engine.debugCall(op.value, it) }, { "error: args: ${it.message}" })
                }
            }
            answer.value?.let {
                Card(padding = Theme.Space.l) { SelectionContainer { Text(it, style = Theme.code, color = c.text) } }
            }
            Section("Reminders", "A test notification through the alarm and the receiver.") {
                Action("Test reminder in one minute", divider = false) {
                    Reminders.testInOneMinute()
                    model.showToast("Test reminder in one minute")
                }
            }
        }
    }
}

/** One menu entry's label: the op's name. */
@Composable
internal fun DeveloperScreenItemLabel(op: String) = Text(op, style = Theme.code, color = c.text)

// Shows the selected op; tapping the row opens the menu of example ops.
@Composable
internal fun DeveloperScreenRow(menu: MutableState<Boolean>, op: MutableState<String>, examples: LinkedHashMap<String, String>, model: AppModel, args: MutableState<String>) {
    // The Box anchors the DropdownMenu to this row, so the menu opens at the row's position.
    Box {
        Row (modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = {menu.value = true})
        ) {
            // Weight 1 makes the label take the spare width, pushing the op name to the right
            // edge.
            Text(
                text = "Op",
                modifier = Modifier.weight(1f),
                color = c.text,
                style = Theme.body
            )
            Text (
                text = op.value,
                color = c.accent,
                style = Theme.body
            )
        }
        // Dismissing only closes the menu; op and args keep their values. Items close it
        // themselves after a pick.
        DropdownMenu(expanded = menu.value, onDismissRequest = {menu.value = false}) {
            DeveloperScreenDropdownItems(examples, model, op, args, menu)
        }
    }
}

// One menu entry per example op; picking one selects the op and fills in its example arguments.
@Composable
internal fun ColumnScope.DeveloperScreenDropdownItems(examples: LinkedHashMap<String, String>, model: AppModel, op: MutableState<String>, args: MutableState<String>, menu: MutableState<Boolean>) {
    // Menu order follows the map's insertion order. Picking an entry replaces any hand-edited args
    // with that op's filled-in example.
    for (ex in examples.keys){
        DropdownMenuItem(text = { DeveloperScreenItemLabel(ex) }, onClick = {
            op.value = ex
            args.value = fill(model, examples[ex]!!)
            menu.value = false
        })
    }
}

@Composable
internal fun DeveloperScreenCodeField(args: MutableState<String>) {
    // Every keystroke goes straight into the shared args state unvalidated. A later pick from the
    // op menu overwrites it.
    BasicTextField(
        value = args.value,
        onValueChange = { args.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = Theme.code.copy(color = c.text),
        cursorBrush = SolidColor(c.accent)
    )
}
