package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Plays a list of components. Each is laid out by its ratio fields (mx, my, mWidth, mHeight are
 * parts of this view's size) and drawn with its *View composable. A finger that goes down on a
 * component belongs to it until it lifts: the component keeps it in its pointerList and gets every
 * MotionEvent of it through onMotionEvent, in this view's coordinates, with the action seen from
 * the component (its first finger down is ACTION_DOWN, its last finger up ACTION_UP). The events
 * are taken before the views inside see them, so a view that consumes its own touches (the scroll
 * bar, a sensor's switch) does not cut the other fingers off; afterwards they are consumed, so a
 * container around this view does not act on them.
 */
@Composable
fun MCRatioView(modifier: Modifier = Modifier, components: List<MComponent>) {
    val context = LocalContext.current
    var parentSizePixel by remember { mutableStateOf(IntSize.Zero) }
    val originInRoot = remember { mutableStateOf(Offset.Zero) }
    val currentComponents by rememberUpdatedState(components)

    Box(
        modifier = modifier
            .onSizeChanged { parentSizePixel = it }
            .onGloballyPositioned { originInRoot.value = it.positionInRoot() }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // The MotionEvent is in the coordinates of the root compose view.
                        event.motionEvent?.let {
                            val local = MotionEvent.obtain(it)
                            local.offsetLocation(-originInRoot.value.x, -originInRoot.value.y)
                            dispatchMotionEvent(context, currentComponents, size, local)
                            local.recycle()
                        }
                        awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
                    }
                }
            }
    ) {
        for (component in components) {
            when (component) {
                is MCTouchPad -> MCTouchPadView(parentSizePixel, component)
                is MCButton -> MCButtonView(parentSizePixel, component)
                is MCJoyStick -> MCJoyStickView(parentSizePixel, component)
                is MCSlider -> MCSliderView(parentSizePixel, component)
                is MCScrollBar -> MCScrollBarView(parentSizePixel, component)
                is MCSound -> MCSoundView(parentSizePixel, component)
                is MCSensor -> MCSensorView(
                    parentSizePixel, component,
                    viewModel = viewModel(
                        key = "MCSensor${System.identityHashCode(component)}",
                        factory = MCSensorViewModelFactory(component)
                    )
                )

                is MCDSUSensor -> MCDSUSensorView(
                    parentSizePixel, component,
                    viewModel = viewModel(
                        key = "MCDSUSensor${System.identityHashCode(component)}",
                        factory = MCDSUSensorViewModelFactory(component)
                    )
                )
                // MCBackgroundTouchPad is the bare area behind the others and
                // MCPhysicalButton a hardware key: neither draws anything.
            }
        }
    }
}

/**
 * The topmost component whose frame holds the point; the list is drawn in order, so later
 * components lie above earlier ones. MCScrollBar is left out: MCScrollBarView takes its own
 * touches and sends the wheel itself.
 */
private fun componentAt(components: List<MComponent>, parentSizePixel: IntSize, x: Float, y: Float): MComponent? {
    val width = parentSizePixel.width
    val height = parentSizePixel.height
    return components.lastOrNull {
        if (it is MCScrollBar) return@lastOrNull false
        val left = it.mx * width
        val top = it.my * height
        x >= left && x < left + it.mWidth * width && y >= top && y < top + it.mHeight * height
    }
}

private fun dispatchWithAction(context: Context, component: MComponent, event: MotionEvent, action: Int) {
    val copy = MotionEvent.obtain(event)
    copy.action = action
    component.onMotionEvent(context, copy)
    copy.recycle()
}

private fun dispatchMotionEvent(
    context: Context,
    components: List<MComponent>,
    parentSizePixel: IntSize,
    event: MotionEvent
) {
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
            val index = event.actionIndex
            val x = event.getX(index)
            val y = event.getY(index)
            val component = componentAt(components, parentSizePixel, x, y) ?: return
            component.pointerList.add(MotionPointer(event.getPointerId(index), System.currentTimeMillis(), x, y))
            val action = if (component.pointerList.size == 1) MotionEvent.ACTION_DOWN
            else MotionEvent.ACTION_POINTER_DOWN or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            dispatchWithAction(context, component, event, action)
        }

        MotionEvent.ACTION_MOVE -> {
            for (component in components) {
                if (component.pointerList.isEmpty()) continue
                component.onMotionEvent(context, event)
                // preX/preY keep the position of the previous event, so the next move sees its
                // own delta.
                for (pointer in component.pointerList) {
                    val index = event.findPointerIndex(pointer.id)
                    if (index != -1) {
                        pointer.preX = event.getX(index)
                        pointer.preY = event.getY(index)
                    }
                }
            }
        }

        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
            val index = event.actionIndex
            val id = event.getPointerId(index)
            val component = components.firstOrNull { c -> c.pointerList.any { it.id == id } } ?: return
            // The pointer leaves the list after dispatch: components test pointerList.size == 1
            // for their last finger.
            val action = if (component.pointerList.size == 1) MotionEvent.ACTION_UP
            else MotionEvent.ACTION_POINTER_UP or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            dispatchWithAction(context, component, event, action)
            component.pointerList.removeAll { it.id == id }
        }

        MotionEvent.ACTION_CANCEL -> {
            for (component in components) {
                if (component.pointerList.isEmpty()) continue
                component.onMotionEvent(context, event)
                component.pointerList.clear()
            }
        }
    }
}
