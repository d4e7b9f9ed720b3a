package com.galravio.dewey.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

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
                color = C.text,
                style = Theme.body
            )
            Text (
                text = op.value,
                color = C.accent,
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
