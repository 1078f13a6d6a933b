/*
 * Shows a bottom sheet where the user types a numeric host ID and starts a connection to it. The
 * caller holds all state (the text, the error message and the connecting flag) and passes it in.
 * The sheet reports edits through onHostIdChange, submissions through onSubmit (from the button or
 * the keyboard Go action), and closing through onDismiss. While a connection is in progress, the
 * submit button is disabled, and any edit calls onCancel before the new text is forwarded. Three
 * previews show the idle, error and connecting states.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zenrimex.core.Config
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.DragHandleStyle
import com.zenrimex.core.ui.theme.TechBottomSheet
import com.zenrimex.core.ui.theme.TechBottomSheetStyle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostScanConnectByIdSheet(
    show: Boolean,
    hostId: String,
    hostIdError: String?,
    isConnecting: Boolean,
    onHostIdChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early when show is false puts nothing into composition, so the sheet is removed
    // entirely rather than hidden.
    if (!show) return
    // When this value is null or empty, the hint under the field is left out.
    val pureDomain = Config.pureDomain

    TechBottomSheet(
        onDismissRequest = onDismiss,
        style = TechBottomSheetStyle(
            dragHandleStyle = DragHandleStyle.MinimalPill,
        ),
    ) {
        // Vertical scrolling keeps the buttons reachable when the keyboard or a small screen
        // leaves less height than the content needs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Row(
                modifier = Modifier.padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This draws a 3 by 22 dp accent bar. Its corner radius is half its width, so both
                // ends are fully rounded.
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 22.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(MaterialTheme.colorScheme.primary)
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.remote_host_id),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // The remember call is keyed on isConnecting and both callbacks, so the lambda is
            // rebuilt whenever any of them changes and never reads a stale connecting flag.
            OutlinedTextField(
                value = hostId,
                onValueChange = remember(isConnecting, onCancel, onHostIdChange) {
                    {
                        // Editing the ID while connecting cancels the pending attempt.
                        if (isConnecting) {
                            // This runs before onHostIdChange, so the caller sees the cancellation
                            // first and then the new text.
                            onCancel()
                        }
                        onHostIdChange(it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = HostIdLabel,
                leadingIcon = HostIdLeadingIcon,
                trailingIcon = {
                    AnimatedContent(
                        targetState = isConnecting,
                        label = "connectByIdTrailing",
                        content = ConnectIcon
                    )
                },
                supportingText = {
                    if (!hostIdError.isNullOrEmpty()) {
                        // An error takes the single supporting-text slot ahead of the download
                        // hint. For example, "Host ID cannot be empty" is shown, and the field
                        // turns to its error state, even when pureDomain is set.
                        Text(hostIdError)
                    } else if (!pureDomain.isNullOrEmpty()) {
                        // pureDomain is passed as the format argument of the string resource.
                        Text(stringResource(R.string.download_app_from_offical, pureDomain))
                    }
                },
                isError = !hostIdError.isNullOrEmpty(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = remember(onSubmit) {
                    { onSubmit() }
                }),
                singleLine = true,
            )
            Spacer(Modifier.height(18.dp))
            val buttonShape = RoundedCornerShape(12.dp)
            // The button is disabled while isConnecting is true, so tapping it cannot start a
            // second submission during an attempt.
            Button(
                onClick = onSubmit,
                enabled = !isConnecting,
                modifier = Modifier.fillMaxWidth(),
                shape = buttonShape,
                content = GoButtonText
            )
            Spacer(Modifier.height(8.dp))
            // This button calls onDismiss, not onCancel, so it closes the sheet through the same
            // callback as the sheet's own dismiss request.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = CancelButtonText
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun HostScanConnectByIdSheetPreview() {
    Surface(modifier = Modifier.fillMaxWidth()) {
        // The arguments are positional: show, hostId, hostIdError, isConnecting, then four no-op
        // callbacks.
        HostScanConnectByIdSheet(true, "123456", null, false, {}, {}, {}, {})
    }
}

@Preview(showBackground = true)
@Composable
private fun HostScanConnectByIdSheetErrorPreview() {
    Surface(modifier = Modifier.fillMaxWidth()) {
        // An empty ID with a non-empty error shows the error text and the field's error state.
        HostScanConnectByIdSheet(true, "", "Host ID cannot be empty", false, {}, {}, {}, {})
    }
}

@Preview(showBackground = true)
@Composable
private fun HostScanConnectByIdSheetConnectingPreview() {
    Surface(modifier = Modifier.fillMaxWidth()) {
        // With isConnecting true, the submit button renders disabled and the trailing icon gets
        // its connecting state.
        HostScanConnectByIdSheet(true, "987654", null, true, {}, {}, {}, {})
    }
}
