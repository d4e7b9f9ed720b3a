package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel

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
