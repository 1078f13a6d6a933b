/*
 * Implements an on-screen button control that turns touches into device input events, either by
 * forwarding its bound down and up input lists or by running a small text script on a background
 * thread. dispatchTouchEvent picks one of three paths per event: a confirmation dialog on release
 * when needConfirm is set, the script when one is present, and otherwise plain press and release
 * with an optional hold latch driven by holdTriggerDuration, handler and holdRunnable. Drawing
 * shows the icon fitted into the middle 60% of the view, or else the label as a centred
 * StaticLayout; the text setter, setIcon and onLayout rebuild the cached geometry that onDraw
 * reads. saveTo writes the label, icon, shape, input lists, script, confirm flag and hold duration
 * to XML, and the nested ButtonEditorDialog edits those same fields directly on the button
 * instance it was created for.
 */
package com.zenrimex.controls

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.common.input.AxisInput
import app.common.input.ButtonInput
import app.common.input.DeviceAxis
import app.common.input.GamepadAxisInput
import app.common.input.MouseInput
import app.common.util.Utils
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.StyleIds
import com.zenrimex.core.ViewIds
import com.zenrimex.layout.CustomizedLayoutActivity
import com.zenrimex.layout.ImageLoader
import com.zenrimex.layout.LayoutBuildActivity
import java.io.File
import org.xmlpull.v1.XmlSerializer

open class MButton : MControl, MControl.ControlBinding {
    /**
     * Events sent when a finger goes down in plain mode and by the confirm dialog's positive
     * button; the secondary constructor seeds it with one entry, and saveTo writes each entry in
     * list order under downInputs.
     */
    final override var downInputs: MutableList<DeviceAxis> = mutableListOf()
    /**
     * Counterpart of downInputs, sent on ACTION_UP or ACTION_CANCEL in plain mode and right after
     * downInputs when a confirmation is accepted.
     */
    final override var upInputs: MutableList<DeviceAxis> = mutableListOf()
    /**
     * When non-empty and needConfirm is false, touches run this through executeScript instead of
     * sending the input lists; null and the empty string both mean plain mode.
     */
    override var script: String? = null

    internal var text: String? = null
        set(value) {
            field = value
            // The paint is built once and kept for all later labels; onDraw and onLayout both
            // return early while it is still null, so nothing is drawn as a label before text is
            // first set.
            if (textPaint == null) {
                textPaint = TextPaint().apply {
                    textSize = 30F
                    color = Color.WHITE
                }
            }

            // A freshly constructed button has no parent yet, so only the paint is created here
            // and textLayout is left for onLayout to build once the view is laid out.
            if (parent is MRatioLayout) {
                val parent1 = parent as MRatioLayout
                // Wrap width in pixels is mWidth scaled by the parent's pixel width; for example
                // mWidth 0.25 in a 1080 px wide layout wraps at 270 px, and toInt drops any
                // fraction.
                val maxWidth = mWidth * parent1.width
                textLayout = StaticLayout(value, textPaint!!, maxWidth.toInt(),
                    Layout.Alignment.ALIGN_CENTER, 1F, 0F, false)
            }
            invalidate()
        }
    /**
     * White 30 px label paint, created lazily by the text setter and shared by the measuring in
     * onDraw and the wrapping in onLayout.
     */
    private var textPaint: TextPaint? = null
    /**
     * Scratch rectangle reused on every draw to measure the label, so drawing allocates no new
     * Rect.
     */
    private val textBounds = Rect()
    /**
     * Cached wrapped label; onDraw draws text only while this is non-null, and it is rebuilt by
     * the text setter and by onLayout when the bounds change.
     */
    private var textLayout: StaticLayout? = null
    /**
     * When set, the icon replaces the label in onDraw entirely, and saveTo writes it out as an
     * image file.
     */
    private var icon: Bitmap? = null

    /**
     * Middle 60% of the view on each axis, in the view's own coordinates, recomputed by
     * layoutIcon; the icon is fitted inside it.
     */
    private val iconRegion = RectF()
    /**
     * Destination of the bitmap in onDraw: the largest rectangle with the bitmap's aspect ratio
     * that fits iconRegion, centred in the view.
     */
    private val iconDrawRect = RectF()

    /**
     * When true, touches send nothing until a dialog shown on release is accepted; the script and
     * hold settings are not consulted on that path.
     */
    var needConfirm = false
        internal set
    /**
     * Set by holdRunnable once a press lasts holdTriggerDuration; while true, release sends no up
     * inputs and the button stays pressed until the next press clears it.
     */
    private var holdTriggered = false

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        hintText: String?,
        rho: Float,
        beta: Float,
        rhoWidth: Float,
        rhoHeight: Float,
        downInput: DeviceAxis,
        upInput: DeviceAxis,
    ) : super(context, rho, beta, rhoWidth, rhoHeight) {
        bindInputs(downInput, upInput)
        // Goes through the text setter, which creates the paint; the wrapped layout waits for
        // onLayout because the view has no parent yet.
        text = hintText
    }

    /**
     * Each call starts a fresh thread, so the script's sleeps never block the UI thread and two
     * quick presses run their scripts at the same time; releasing the button does not stop a
     * running script.
     */
    private fun runScriptAsync(script: String) {
        Thread {
            executeScript(script, this)
        }.start()
    }

    private fun setUpImage(resId: Int) {
        icon = BitmapFactory.decodeResource(resources, resId)
    }

    /**
     * Recomputes the icon rectangles from the current bounds right away, so a bitmap picked in the
     * editor shows without waiting for another layout pass; only the differences of the bounds are
     * used, so parent-relative values work.
     */
    fun setIcon(bitmap: Bitmap) {
        icon = bitmap
        layoutIcon(left, top, right, bottom)
        invalidate()
    }

    /**
     * Outside edit mode every event is consumed by returning true, which keeps the later MOVE, UP
     * and CANCEL events of the gesture coming to this view; in edit mode the base dispatch handles
     * the touch instead.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (isEditing()) {
            return super.dispatchTouchEvent(ev)
        }

        // A null event is handed to the base dispatch unchanged, so the base class decides the
        // result.
        if (ev == null) {
            return super.dispatchTouchEvent(ev)
        }

        // Stays null for actions other than DOWN, UP and CANCEL, such as MOVE.
        var inputList: MutableList<DeviceAxis>? = null
        val action = ev.actionMasked

        // need click again
        if (needConfirm) {
            if (action == MotionEvent.ACTION_UP) {

                // Accepting sends the down list and then the up list through sendInputs as one
                // full press; the negative button sends nothing.
                val builder = AlertDialog.Builder(context, StyleIds.dialogTheme)
                builder.setMessage(context.getText(StringIds.confirmMessage).toString())
                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                builder.setTitle(StringIds.confirmTitle)
                builder.setPositiveButton(context.getText(StringIds.confirmPositive))
                { _, _ ->
                    sendInputs(downInputs, upInputs)
                }
                builder.setNegativeButton(context.getText(StringIds.confirmNegative))
                { _, _ ->
                }
                // However the dialog closes, a host of either activity type is asked to schedule
                // hiding its UI again; other hosts are skipped by the safe casts.
                builder.setOnDismissListener {
                    (context as? LayoutBuildActivity)?.scheduleUiHide()
                    (context as? CustomizedLayoutActivity)?.scheduleUiHide()
                }
                val alertDialog = builder.create()
                alertDialog.show()
            }
        } else {
            // Copied to a local so the emptiness check and the branch choice see the same value.
            val s = script
            if (s.isNullOrEmpty()) {
                // not need confirm and script is empty
                if (action == MotionEvent.ACTION_DOWN) {
                    inputList = downInputs
                    isPressed = true
                    pressFeedback()

                    // Hold mode is active only for durations above zero; 0 and the -1 default
                    // leave the button as a plain press-and-release.
                    if (holdTriggerDuration > 0L) {
                        // A press after a hold has latched clears the latch and the pressed state;
                        // because holdTriggered is then false, the check below still sends
                        // downInputs for this press, and its release sends upInputs.
                        if (holdTriggered) {
                            holdTriggered = false
                            isPressed = false
                        } else {
                            // Schedules the latch; with holdTriggerDuration 1000, holdRunnable
                            // runs 1 s after DOWN unless an UP or CANCEL removes it first.
                            handler.postDelayed(holdRunnable, holdTriggerDuration)
                        }
                    }

                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    inputList = upInputs
                    // After the latch fired, the release leaves the button pressed and, through
                    // the check below, sends no up inputs, so the down inputs remain in effect.
                    if (holdTriggerDuration > 0L) {
                        if (!holdTriggered) {
                            handler.removeCallbacks(holdRunnable)
                            isPressed = false
                        }
                    } else {
                        isPressed = false
                    }
                }

                // Also runs for MOVE and any other action, with inputList still null, and is
                // skipped for every event while a hold has latched.
                if (!holdTriggered) {
                    mergeInputs(inputList)
                }

            } else {
                // not need to confirm but have script, we will execute the script
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.e("ds", "run script: $s")
                    // The script starts on DOWN only; UP and CANCEL just clear the pressed look.
                    isPressed = true
                    // Reads the property again rather than the local copy; feedback and the script
                    // thread happen only if it is still non-null.
                    script?.let {
                        pressFeedback()
                        runScriptAsync(it)
                    }
                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    isPressed = false
                }
            }
        }


        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clears the will-not-draw flag so the framework calls onDraw for this view; a view with
        // that flag set skips onDraw, and neither icon nor label would appear.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }

        // The icon takes precedence: when one is set the label is never drawn, even if text is
        // non-empty.
        var hasDrawnIcon = false
        icon?.let {
            canvas.drawBitmap(it, null, iconDrawRect, null)
            hasDrawnIcon = true
        }
        if (!hasDrawnIcon) {
            // Nothing is drawn as a label when there is no text or the paint was never created.
            val t = text ?: return
            val paint = textPaint ?: return
            // Bounds of the whole label measured as a single line give the height of one line of
            // text, which is multiplied by the wrapped line count below to estimate the block
            // height.
            paint.getTextBounds(t, 0, t.length, textBounds)
            val layout = textLayout
            if (layout != null) {
                // save and restore bracket the translation so super.onDraw below draws in
                // untranslated coordinates.
                canvas.save()

                val textBlockHeight: Int = textBounds.height() * layout.lineCount
                // For a 100 px tall view whose label wraps to 2 lines with 22 px bounds, the block
                // is 44 px and the text starts 28 px down; horizontal centring comes from
                // ALIGN_CENTER within the layout width.
                val textYOffset = (height - textBlockHeight) / 2
                canvas.translate(0F, textYOffset.toFloat())
                layout.draw(canvas)
                canvas.restore()
            }
        }

        // Base drawing runs after the icon or label, so anything it paints lands on top of them.
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Runs on every layout pass, changed or not, so the icon rectangles always match the
        // latest size.
        layoutIcon(left, top, right, bottom)

        // The label is rewrapped only when the bounds changed, at the full view width; this
        // replaces the width the text setter derived from mWidth.
        if (!changed) {
            return
        }

        val t = text ?: return
        val paint = textPaint ?: return
        textLayout = StaticLayout(t, paint, right - left,
            Layout.Alignment.ALIGN_CENTER, 1F, 0F, false)
    }

    /**
     * Takes bounds in any coordinate space because only their differences are used; the results
     * are local to the view, matching the canvas that onDraw receives. Without an icon both
     * rectangles keep their last values.
     */
    private fun layoutIcon(left: Int, top: Int, right: Int, bottom: Int) {
        val bmp = icon ?: return

        // The region spans 20% to 80% of width and height; a 200 by 100 view gives a 120 by 60
        // region from (40,20) to (160,80).
        iconRegion.apply {
            this.left = (right - left) * 0.2F
            this.right = (right - left) * 0.8F
            this.top = (bottom - top) * 0.2F
            this.bottom = (bottom - top) * 0.8F
        }

        var drawW: Float
        var drawH: Float
        val bmpRatio = bmp.width.toFloat()/bmp.height
        val regionRatio = iconRegion.width()/iconRegion.height()
        // Fits by the tighter dimension: a bitmap relatively wider than the region fills its
        // width, otherwise its height, so the whole bitmap stays visible with its ratio kept. A
        // 100 by 100 bitmap in the 120 by 60 region has ratio 1, below 2, so it is drawn 60 by 60.
        if (bmpRatio >= regionRatio) {
            drawW = iconRegion.width()
            drawH = drawW * (bmp.height.toFloat()/bmp.width)
        } else {
            drawH = iconRegion.height()
            drawW = drawH * (bmp.width.toFloat()/bmp.height)
        }
        // Centres the fitted size in the whole view; the 60 by 60 example in a 200 by 100 view
        // lands at left 70, right 130, top 20 and bottom 80.
        iconDrawRect.apply {
            this.left = ((right - left) - drawW)/2
            this.right = (right - left + drawW)/2
            this.top = ((bottom - top) - drawH)/2
            this.bottom = (bottom - top + drawH)/2
        }
    }

    /**
     * Writes one button element whose children come in the order name, background, downIcon,
     * upIcon, shape, downInputs, upInputs, script, needConfirm and holdTriggerDuration; a null
     * label or script becomes empty text.
     */
    override fun saveTo(saveFolder: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "button")

        xmlSerializer.startTag("", "name")
        xmlSerializer.text(text ?: "")
        xmlSerializer.endTag("", "name")

        // The background up and down entries, like upIcon below, are written empty by this method.
        xmlSerializer.startTag("", "background")
        xmlSerializer.startTag("", "up")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "up")

        xmlSerializer.startTag("", "down")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "down")

        xmlSerializer.endTag("", "background")
        // With an icon, the bitmap is saved into saveFolder under a name from Utils.newFileName
        // and the string saveBitmap returns becomes the downIcon text; with no icon the element is
        // empty.
        val downIconName = if (icon == null) "" else {
            val saveName = Utils.newFileName()
            LayoutRepository.saveBitmap(saveFolder, saveName, icon!!)
        }

        xmlSerializer.startTag("", "downIcon")
        xmlSerializer.text(downIconName)
        xmlSerializer.endTag("", "downIcon")

        xmlSerializer.startTag("", "upIcon")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "upIcon")

        // Stores the control's mx, my, mWidth and mHeight as attributes in their default toString
        // form.
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")

        xmlSerializer.startTag("", "downInputs")
        // Each input writes its own element through serialize, in list order.
        downInputs.forEach { it.serialize(xmlSerializer) }
        xmlSerializer.endTag("", "downInputs")

        xmlSerializer.startTag("", "upInputs")
        upInputs.forEach { it.serialize(xmlSerializer) }
        xmlSerializer.endTag("", "upInputs")

        xmlSerializer.startTag("", "script")
        xmlSerializer.text(script ?: "")
        xmlSerializer.endTag("", "script")

        xmlSerializer.startTag("", "needConfirm")
        // Written as the literal words true or false; holdTriggerDuration below is written as a
        // decimal number, which is -1 when hold is off.
        xmlSerializer.text(if (needConfirm) "true" else "false")
        xmlSerializer.endTag("", "needConfirm")

        xmlSerializer.startTag("", "holdTriggerDuration")
        xmlSerializer.text(holdTriggerDuration.toString())
        xmlSerializer.endTag("", "holdTriggerDuration")

        xmlSerializer.endTag("", "button")
    }

    companion object {
        /**
         * Runs on the thread started by runScriptAsync. The whole script is lowercased first, so
         * command and key names match in any case. A script is a comma-separated list of commands
         * of the form action(key) or sleep(ms); down presses the key, up releases it, and click
         * does both in one command.
         */
        @JvmStatic
        private fun executeScript(scriptOrigin: String, dispatcher: MButton) {
            val script = scriptOrigin.toLowerCase()

            // split commands
            val commands = script.split(Regex(",(?![^(]*\\))")).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (command in commands) {
                // parse action & args
                val leftBracket = command.indexOf("(")
                // The last ')' is used, so the argument is everything between the first '(' and
                // the final ')'; arguments are not trimmed, so down( kb_a ) has argument " kb_a "
                // and matches no key.
                val rightBracket = command.lastIndexOf(")")
                // Text without both brackets, or with them in the wrong order, is skipped silently.
                if (leftBracket == -1 || rightBracket == -1 || rightBracket < leftBracket)
                    continue

                val args = command.substring(leftBracket + 1, rightBracket)
                var action = command.substring(0, leftBracket)
                // Only the word after the last space counts as the action, so a space after a
                // comma is dropped: " up(kb_a)" yields action up, and any text before that word is
                // ignored.
                if (action.lastIndexOf(" ") != -1) {
                    action = action.substring(action.lastIndexOf(" ") + 1)
                }
                Log.e("dsa", "action:$action,value: $args")
                // An action other than down, up, click or sleep sets no flag, so even a known key
                // below sends nothing for it.
                val isDown = action.equals("down", ignoreCase = true)
                val isUp = action.equals("up", ignoreCase = true)
                val isClick = action.equals("click", ignoreCase = true)
                // A sleep whose argument is not a number skips the command; a valid one blocks
                // this script thread for that many milliseconds and then falls into the key match
                // below, where a number matches no branch.
                if (action.equals("sleep", ignoreCase = true)) {
                    val t = args.toLongOrNull() ?: continue
                    Thread.sleep(t)
                }
                val key = args.toLowerCase()
                // Unknown keys match no branch and are skipped without error. Each branch sends a
                // press event for down or click and a release event for up or click, so a click
                // sends both, press first.
                when (key) {
                    "ms_left" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 0, 0))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 1, 0))
                    }
                    "ms_mid" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 0, 1))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 1, 1))
                    }
                    "ms_right" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 0, 2))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(MouseInput(0, 1, 2))
                    }
                    "x360_a" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 12))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 12))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_b" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 13))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 13))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_x" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 14))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 14))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_y" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 15))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 15))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_up" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 0))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 0))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_down" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 1))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 1))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_left" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 2))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 2))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_right" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 3))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 3))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_lb" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 8))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 8))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_rb" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 9))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 9))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_lt" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(1, -1))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(1, 0))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_rt" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(2, -1))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(2, 0))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_ls" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 6))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 6))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_rs" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 7))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 7))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_back" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 5))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 5))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_start" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 4))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 4))
                        if (isClick) Thread.sleep(30)
                    }
                    "x360_guid" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 0, 10))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick)
                            dispatcher.dispatchInput(GamepadAxisInput(0, 1, 10))
                        if (isClick) Thread.sleep(30)
                    }
                    "gp_right" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(AxisInput(0, 65))
                        if (isClick) Thread.sleep(30)
                        if (isUp || isClick) {
                            dispatcher.dispatchInput(AxisInput(0, 0))
                        }
                    }
                    "kb_a" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 4))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 4))
                    }
                    "kb_b" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 5))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 5))
                    }
                    "kb_c" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 6))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 6))
                    }
                    "kb_d" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 7))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 7))
                    }
                    "kb_e" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 8))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 8))
                    }
                    "kb_f" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 9))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 9))
                    }
                    "kb_g" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 10))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 10))
                    }
                    "kb_h" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 11))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 11))
                    }
                    "kb_i" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 12))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 12))
                    }
                    "kb_j" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 13))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 13))
                    }
                    "kb_k" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 14))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 14))
                    }
                    "kb_l" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 15))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 15))
                    }
                    "kb_m" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 16))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 16))
                    }
                    "kb_n" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 17))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 17))
                    }
                    "kb_o" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 18))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 18))
                    }
                    "kb_p" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 19))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 19))
                    }
                    "kb_q" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 20))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 20))
                    }
                    "kb_r" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 21))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 21))
                    }
                    "kb_s" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 22))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 22))
                    }
                    "kb_t" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 23))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 23))
                    }
                    "kb_u" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 24))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 24))
                    }
                    "kb_v" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 25))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 25))
                    }
                    "kb_w" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 26))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 26))
                    }
                    "kb_x" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 27))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 27))
                    }
                    "kb_y" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 28))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 28))
                    }
                    "kb_z" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 29))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 29))
                    }
                    "kb_0" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 39))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 39))
                    }
                    "kb_1" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 30))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 30))
                    }
                    "kb_2" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 31))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 31))
                    }
                    "kb_3" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 32))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 32))
                    }
                    "kb_4" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 33))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 33))
                    }
                    "kb_5" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 34))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 34))
                    }
                    "kb_6" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 35))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 35))
                    }
                    "kb_7" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 36))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 36))
                    }
                    "kb_8" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 37))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 37))
                    }
                    "kb_9" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 38))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 38))
                    }
                    "kb_lalt" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 226))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 226))
                    }
                    "kb_lctrl" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 224))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 224))
                    }
                    "kb_lshift" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 225))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 225))
                    }
                    "kb_ralt" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 230))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 230))
                    }
                    "kb_rctrl" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 228))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 228))
                    }
                    "kb_rshift" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 229))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 229))
                    }
                    "kb_enter" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 40))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 40))
                    }
                    "kb_space" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 44))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 44))
                    }
                    "kb_tab" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 43))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 43))
                    }
                    "kb_darrow" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 81))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 81))
                    }
                    "kb_larrow" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 80))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 80))
                    }
                    "kb_rarrow" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 79))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 79))
                    }
                    "kb_uarrow" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 82))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 82))
                    }
                    "kb_;" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 51))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 51))
                    }
                    "kb_'" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(
                                0, 52
                            ))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(
                                1, 52
                            ))
                    }
                    "kb_-" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 45))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 45))
                    }
                    "kb_=" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 46))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 46))
                    }
                    "kb_`" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 53))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 53))
                    }
                    "kb_," -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 54))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 54))
                    }
                    "kb_." -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 55))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 55))
                    }
                    "kb_/" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 56))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 56))
                    }
                    "kb_\\" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 49))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 49))
                    }
                    "kb_]" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 48))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 48))
                    }
                    "kb_[" -> {
                        if (isDown || isClick)
                            dispatcher.dispatchInput(ButtonInput(0, 47))
                        if (isUp || isClick)
                            dispatcher.dispatchInput(ButtonInput(1, 47))
                    }
                }
            }
        }
    }

    /**
     * Created during construction, so it posts to the looper of the thread that built the view;
     * holdRunnable therefore runs there, not on a script thread.
     */
    private val handler = Handler()
    /**
     * Milliseconds a press must last before it latches; -1 means off, and the editor also stores
     * it for an unchecked box or unparsable text. Only values above 0 take effect in
     * dispatchTouchEvent.
     */
    var holdTriggerDuration = -1L

    /**
     * Runs only if the press is still held, since UP and CANCEL remove it first otherwise; it sets
     * the latch, and a second pressFeedback marks the moment it took effect.
     */
    private val holdRunnable = Runnable {
        holdTriggered = true
        pressFeedback()
    }

    /**
     * Appends rather than replaces, so each call adds one more entry to each list.
     */
    private fun bindInputs(downInput: DeviceAxis, upInput: DeviceAxis) {
        downInputs.add(downInput)
        upInputs.add(upInput)
    }

    /**
     * Editor fragment for one MButton; every widget writes straight to the button as it changes,
     * so edits apply immediately rather than when the dialog closes.
     */
    class ButtonEditorDialog : MControl.ControlEditorDialog() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View? {
            val dialogView =
                inflater.inflate(LayoutIds.buttonEditorDialog, container, false)

            // Size and move sliders are wired while the view is created; their values are synced
            // with the control at the end of onViewCreated.
            bindSizeSliders(dialogView)
            bindMoveSliders(dialogView)

            return dialogView
        }

        override fun onViewCreated(dialogView: View, bundle: Bundle?) {
            super.onViewCreated(dialogView, bundle)

            // Only MButton controls get the button-specific widgets bound; for any other control
            // they stay inert.
            val button = control as? MButton ?: return

            val textEdit = dialogView.findViewById<EditText>(ViewIds.buttonNameInput)
            textEdit.setText(button.text)
            // Each keystroke assigns button.text, which rewraps and redraws the label at once.
            textEdit.addTextChangedListener(ButtonTextWatcher(button))

            val imageView = dialogView.findViewById<ImageView>(ViewIds.iconImage)
            imageView.setOnClickListener {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT

                // Request code 2 is the one onActivityResult checks before loading the picked
                // image.
                startActivityForResult(intent, 2)
            }

            // Shows the current icon as the preview; without one the layout's own image stays.
            button.icon?.let {
                imageView.setImageBitmap(it)
            }

            // Tells the owning MRatioLayout the control changed, then calls f2; if the button is
            // not inside an MRatioLayout, only f2 runs.
            dialogView.findViewById<View>(ViewIds.updateButton)?.setOnClickListener {
                val ratioLayout = button.parent as? MRatioLayout
                ratioLayout?.onControlChanged(button)
                f2()
            }

            bindEditor(dialogView, button)

            val checkBox = dialogView.findViewById<CheckBox>(ViewIds.needConfirmCheck)
            checkBox.isChecked = button.needConfirm
            // Reads the box after the click, so the flag mirrors the checkbox state.
            checkBox.setOnClickListener {
                button.needConfirm = checkBox.isChecked
            }

            val durationInput = dialogView.findViewById<EditText>(ViewIds.holdDurationInput)
            // A negative duration means hold is off, so the field is left empty instead of showing
            // -1.
            if (button.holdTriggerDuration >= 0L) {
                durationInput.setText(button.holdTriggerDuration.toString())
            }
            // The listener is attached after the prefill, so setting the saved value does not
            // write it back through the watcher.
            durationInput.addTextChangedListener(HoldDurationWatcher(button))

            val holdCheck = dialogView.findViewById<CheckBox>(ViewIds.holdTriggerCheck)
            // Checked for any duration of 0 or more, which includes 0 even though
            // dispatchTouchEvent treats 0 as off.
            holdCheck.isChecked = button.holdTriggerDuration >= 0L
            // Checking enables the field and its label and takes the duration from the field,
            // defaulting to 1000 ms when it is empty or not a number; unchecking stores -1.
            holdCheck.setOnClickListener {
                val holdLabel = dialogView.findViewById<TextView>(ViewIds.holdDurationLabel)
                durationInput.isEnabled = holdCheck.isChecked
                holdLabel.isEnabled = holdCheck.isChecked
                button.holdTriggerDuration = if (holdCheck.isChecked) {
                    if (durationInput.text.isNullOrEmpty()) {
                        // setText fires HoldDurationWatcher, which already stores 1000; the
                        // assignment then stores the same parsed value.
                        durationInput.setText("1000")
                    }
                    durationInput.text.toString().toLongOrNull() ?: 1000L
                } else {
                    -1L
                }
            }

            // Sync runs last, after all listeners exist, so the sliders show the control's current
            // size and position.
            syncSizeSliders(dialogView)
            syncPositionSliders(dialogView)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Only a successful result for request code 2 is handled; a null context, meaning the
            // fragment is no longer attached, or a result without a URI ends silently.
            if (resultCode != Activity.RESULT_OK || requestCode != 2) {
                return
            }
            val activity = context ?: return
            val uri = data?.data ?: return
            // The callback may arrive after the dialog's view is gone, so the view lookup is
            // null-safe; the button still receives the icon either way.
            ImageLoader.loadBitmap(activity, uri, object : ImageLoader.BitmapCallback {
                override fun onBitmapLoaded(bitmap: Bitmap) {
                    val dialogView = view
                    val imageView = dialogView?.findViewById<ImageView>(ViewIds.iconImage)
                    imageView?.setImageBitmap(bitmap)

                    val button = control as? MButton
                    // setIcon recomputes the icon rectangles and redraws, so the new icon replaces
                    // the label immediately.
                    button?.setIcon(bitmap)
                }
            })
        }

        companion object {
            /**
             * The arguments Bundle is empty; the control is handed over through setControl on the
             * instance rather than through the arguments.
             */
            fun create(mControl: MControl): ButtonEditorDialog {
                val args = Bundle()
                val fragment = ButtonEditorDialog()
                fragment.arguments = args
                fragment.setStyle(STYLE_NORMAL, StyleIds.dialogTheme)
                fragment.setControl(mControl)
                return fragment
            }
        }

        private class ButtonTextWatcher(
            private val button: MButton,
        ) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            /**
             * Runs for every change, including setText calls, and copies the whole field into
             * button.text.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                button.text = s.toString()
            }

            override fun afterTextChanged(s: Editable) = Unit
        }

        private class HoldDurationWatcher(
            private val button: MButton,
        ) : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            /**
             * Any change stores the parsed value; empty or non-numeric text stores -1, the same
             * value an unchecked hold box gives.
             */
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                button.holdTriggerDuration = p0.toString().toLongOrNull() ?: -1L
            }

            override fun afterTextChanged(p0: Editable?) = Unit
        }
    }

    override fun showEditor(fragmentManager: FragmentManager) {
        // The base class's handling runs first, then the button editor is shown under the tag
        // btn_editor_dlg.
        super.showEditor(fragmentManager)
        ButtonEditorDialog.create(this).show(fragmentManager, "btn_editor_dlg")
    }
}
