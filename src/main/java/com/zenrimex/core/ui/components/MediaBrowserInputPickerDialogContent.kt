package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.Input

/**
 * Dialog with a title row holding a close button, a multimedia section of two four-button rows and
 * a web-browser section of a four-button and a three-button row. Each button's click handler is
 * built by passing onInput to its own factory.
 */
@Composable
fun MediaBrowserInputPickerDialogContent(
    onDialogDismiss: () -> Unit,
    onInput: (primary: Input, secondary: Input) -> Unit,
) {
    // Chained padding gives 12dp on the left and right, then 6dp on the top and bottom inside
    // that.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.media_web_browser)
            )

            // The weighted spacer takes all the spare width, which pushes the close button to the
            // right edge of the title row.
            Spacer(modifier = Modifier.weight(1f))

            // onDismissClick runs during composition, and the lambda it returns becomes the click
            // handler, so it is called again on every recomposition.
            IconButton(onClick = onDismissClick(onDialogDismiss)) {
                DialogIcon()
            }
        }


        Text(
            text = stringResource(id = R.string.multimedia),
            style = MaterialTheme.typography.titleSmall
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row evenly, so each of the four buttons takes a quarter of
            // the width.
            Button(
                onClick = onInputAction1(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label1()
            }

            Button(
                onClick = onInputAction2(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label2()
            }

            Button(
                onClick = onInputAction3(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label3()
            }

            Button(
                onClick = onInputAction4(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label4()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onInputAction5(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label5()
            }

            Button(
                onClick = onInputAction6(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label6()
            }

            Button(
                onClick = onInputAction7(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label7()
            }

            Button(
                onClick = onInputAction8(onInput),
                modifier = Modifier.weight(1f)
            ) {
                Label8()
            }
        }


        Divider()

        Text(
            text = stringResource(id = R.string.web_browser),
            style = MaterialTheme.typography.titleSmall
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onInputActionWeb1(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb1()
            }

            Button(
                onClick = onInputActionWeb2(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb2()
            }

            Button(
                onClick = onInputActionWeb3(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb3()
            }

            Button(
                onClick = onInputActionWeb4(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb4()
            }
        }


        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With only three weighted buttons, each takes a third of the width, so these come out
            // wider than the buttons in the row above. Adding or removing a button resizes its
            // neighbours.
            Button(
                onClick = onInputActionWeb5(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb5()
            }

            Button(
                onClick = onInputActionWeb6(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb6()
            }

            Button(
                onClick = onInputActionWeb7(onInput),
                modifier = Modifier.weight(1f)
            ) {
                LabelWeb7()
            }
        }
    }
}
