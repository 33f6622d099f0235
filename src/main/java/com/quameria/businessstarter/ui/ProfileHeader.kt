/*
 * Draws a centered profile header from a JSON profile: an avatar above a single-line first name
 * and up to two lines of job text, stacked in a full-width column.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ProfileHeader(p: JSONObject) {
    // 4.dp separates avatar, name and job; 7.dp horizontal and 9.dp vertical padding inset the
    // whole block.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 7.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // optString returns an empty string instead of throwing when "avatar" is absent; the same
        // first name shown below is the second argument, and 56 the third.
        ProfileAvatar(p.optString("avatar"), selectedProfileFirstName(p), 56)
        // A long name is cut to one line with an ellipsis, so this row never grows taller.
        Text(
            selectedProfileFirstName(p),
            color = ProfileInk,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium
        )
        // Job text may wrap once; anything beyond two lines ends in an ellipsis.
        Text(
            selectedProfileJob(p),
            color = ProfileQuiet,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
