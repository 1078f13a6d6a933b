/*
 * Holds ready-made composable lambdas as singleton values: fixed labels that read their text from
 * string resources, and two preview lambdas that render MCButtonView and MCButtonBuildView with
 * sample MCButton data. The labels resolve their strings when composed, so they follow the current
 * configuration. Because each lambda is created once and reused, callers can pass the same slot
 * instances on every composition.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import com.zenrimex.core.R
import com.zenrimex.devices.KeyboardInput

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsMCButtonKt {
  /**
   * Declared with a RowScope receiver so it fits row-based content slots, unlike the plain label
   * lambdas below.
   */
  internal val okText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(stringResource(id = R.string.button_ok))
    }

  internal val cancelText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(stringResource(id = R.string.cancel))
    }

  internal val keyStrokeText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.key_stroke))
    }

  internal val keyEventSendConfirmText: @Composable () -> Unit =
    @Composable {
      // The bottom padding comes from a dimension resource, which spaces this confirmation text
      // from whatever is laid out under it.
      Text(
        stringResource(id = R.string.keyevent_send_confirm),
        modifier =
          Modifier.padding(bottom = dimensionResource(id = R.dimen.standard_padding)),
      )
    }

  internal val nameText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.name))
    }

  internal val durationText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.duration))
    }

  internal val repeatTimesText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.repeat_times))
    }

  internal val repeatTimesHintText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.repeat_times_hint))
    }

  internal val repeatTimeIntervalText: @Composable () -> Unit =
    @Composable {
      Text(stringResource(id = R.string.repeat_time_interval))
    }

  internal val buttonViewPreview: @Composable () -> Unit =
    @Composable {
      // The sample button is built inside the composable without remember, so each recomposition
      // creates a fresh MCButton with the same settings.
      MCButtonView(
        parentSizePixel = IntSize(600, 1200),
        mcButton = MCButton().apply {
          text = "play here"
          mWidth = .1f
          mHeight = .1f
          downInputs.add(KeyboardInput(0, 0x2A))
          // The key's press (action 0) goes to downInputs and its release (action 1) to upInputs.
          upInputs.add(KeyboardInput(1, 0x2A))
        },
      )
    }

  internal val buttonBuildViewPreview: @Composable () -> Unit =
    @Composable {
      // remember keeps one MCButton across recompositions, so edits made through MCButtonBuildView
      // persist while the preview stays composed.
      val button = remember { MCButton() }
      // Applied on every recomposition, only the instance itself is remembered
      button.text = "Button"
      button.isNeedConfirm = true
      button.repeatTimes = 0
      button.repeatTimeInterval = 1000L
      // The isEmpty checks matter because this body reruns on every recomposition; without them
      // each pass would append another input, growing each list by one every time.
      if (button.downInputs.isEmpty()) button.downInputs.add(KeyboardInput(0, 0x2A))
      if (button.upInputs.isEmpty()) button.upInputs.add(KeyboardInput(1, 0x2A))
      MCButtonBuildView(
        mcButton = button,
        onClickClose = { },
        onClickRemove = { },
      )
    }
}
