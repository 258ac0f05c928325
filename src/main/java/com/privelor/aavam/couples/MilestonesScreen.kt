/*
 * Shows a couple's milestones from the view model's state and lets the user remove them or add a
 * new one with a label and a date. The screen keeps no state of its own: each tap is passed to a
 * view model callback, and the screen redraws from the new state that comes back. Dates travel as
 * yyyy-MM-dd strings and are only turned into day-month-year text when shown.
 */
package com.privelor.aavam.couples

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta
import java.util.Calendar
import java.util.Locale

@Composable
fun MilestonesScreen(coupleId: String, onBack: () -> Unit, vm: MilestonesViewModel) {
    // Collection runs only while the lifecycle is at least started, and every new state redraws
    // the whole screen.
    val s by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Opens a date picker set to today; the picked date goes to the view model as yyyy-MM-dd.
    val pickDate: () -> Unit = {
        val cal = Calendar.getInstance()
        DatePickerDialog(
            ctx,
            { _, y, m, d -> vm.onDatePicked("%04d-%02d-%02d".format(Locale.US, y, m + 1, d)) },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    ScreenScaffold(topPadding = 24) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = mutedText, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(end = 14.dp))
            Title("Milestones")
        }
        Spacer(Modifier.height(6.dp))
        BodyText("All optional, and only the two of you ever see this.")
        Spacer(Modifier.height(20.dp))

        // Branch order matters: loading hides everything else, and the "nothing added" caption
        // appears only when the list is empty and the add form is closed. An empty list while
        // adding falls through to a list of zero height.
        when {
            s.loading -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = sageGreen)
            }
            s.milestones.isEmpty() && !s.adding -> Caption("Nothing added yet.")
            else -> {
                // Each row is given 64dp and the total is capped at 400. Three rows give 192dp,
                // while seven rows give 448dp, which is cut to 400, so the list scrolls once it
                // passes six rows.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height((s.milestones.size * 64).coerceAtMost(400).dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying by id keeps each row tied to its milestone when another row is
                    // removed.
                    items(s.milestones, key = { it.id }) { m ->
                        MilestoneRow(m) { vm.delete(m.id) }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The add button and the form swap on the adding flag, so only one of them is ever shown.
        if (s.adding) {
            AddMilestoneForm(s, vm::onLabelChange, pickDate, vm::save, vm::cancelAdding)
        } else {
            AuraButton("+ Add a date", vm::startAdding)
        }

        // Placed after both branches, so errors from loading, saving or deleting appear under
        // whichever one is showing.
        ErrorNote(s.error)
    }
}

@Composable
fun MilestoneRow(m: Milestone, onDelete: () -> Unit) {
    // The weighted column takes all the spare width, which pushes "Remove" to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(m.label, color = softText, fontSize = 15.sp)
            Caption(readable(m.date))
        }
        Text("Remove", color = terracotta, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onDelete))
    }
    // A one-pixel divider is drawn under every row, including the last one.
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}

@Composable
private fun AddMilestoneForm(
    state: MilestonesUiState,
    onLabelChange: (String) -> Unit,
    onPickDate: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    Column {
        AuraTextField(
            state.draftLabel, onLabelChange,
            placeholder = "What's the day? e.g. \"First met\"",
        )
        Spacer(Modifier.height(12.dp))
        // Date trigger row
        Text(
            text = state.draftDate?.let(::readable) ?: "Pick a date",
            color = if (state.draftDate != null) softText else mutedText,
            fontSize = 15.sp,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onPickDate).padding(vertical = 14.dp),
        )
        // Divider under the date trigger, matching the rows in the list.
        Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))

        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Save is enabled only when the label is not blank and a date has been picked. The
            // busy flag shows the button's loading state while a save is running.
            AuraButton("Save", onSave, modifier = Modifier.weight(1f),
                enabled = state.draftLabel.isNotBlank() && state.draftDate != null, loading = state.busy)
            Spacer(Modifier.width(12.dp))
            Text("Cancel", color = mutedText, fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onCancel).padding(horizontal = 8.dp, vertical = 18.dp))
        }
    }
}

/** "2024-03-10" -> "10 Mar 2024", for display. */
private fun readable(iso: String): String {
    // Anything that does not split into exactly three parts is returned unchanged.
    val parts = iso.split("-")
    if (parts.size != 3) return iso
    val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // The month number is used as a 1-based index. For "2024-13-05", month 13 is out of range, so
    // the raw "13" is kept and the result is "5 13 2024".
    val m = parts[1].toIntOrNull()?.let { months.getOrNull(it - 1) } ?: parts[1]
    // Parsing removes a leading zero, so "05" becomes "5". A value that is not a number is shown
    // as it is.
    val d = parts[2].toIntOrNull()?.toString() ?: parts[2]
    return "$d $m ${parts[0]}"
}
