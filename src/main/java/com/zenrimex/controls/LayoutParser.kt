/*
 * Saves and loads controller layouts, each packed as a zip of a layout.xml plus a res/drawable
 * folder of images. serialize writes the XML into a temp folder with an Android XmlSerializer and
 * zips it into the app's external layouts folder under an mlo or mwl suffix. Loading runs the
 * other way. getLayoutInfo hashes an archive, unpacks it into a folder named by that hash when
 * needed, and parse reads its header. getMCPageList walks the same XML with one XmlPullParser,
 * which parseComponents and parseInput share, to rebuild pages, controls and inputs. While
 * parsing, it records in the given DeviceManagement the devices those inputs name.
 */
package com.zenrimex.controls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Xml
import com.zenrimex.core.ui.components.MCBackgroundTouchPad
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCDSUSensor
import com.zenrimex.core.ui.components.MCJoyStick
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCSensor
import com.zenrimex.core.ui.components.MCSlider
import com.zenrimex.core.ui.components.MCSound
import com.zenrimex.core.ui.components.MCTouchPad
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.main.MCRatioLayoutPage
import com.zenrimex.devices.CameraInput
import com.zenrimex.devices.ConsumerDeviceInput
import com.zenrimex.devices.DSUControllerInput
import com.zenrimex.devices.DelayInput
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.GamePadInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.Input
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.devices.TrackPadInput
import com.zenrimex.devices.X360ControllerInput
import com.zenrimex.utilities.MBitmapUtils
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.MZip
import com.zenrimex.utilities.MZipApache
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no state of its own; every path is worked out from the Context on each call. getMCPageList
 * and getIcon expect a folder that already holds unpacked files, such as the hash-named folder
 * getLayoutInfo creates, so a layout must be unpacked before its pages or icon are read.
 */
object LayoutParser {
    /**
     * Returns the layouts folder under the app's external files dir, with a trailing slash, and
     * creates it first if missing. Callers append a file name or hash straight onto the result,
     * e.g. the returned path plus a sha1 gives that layout's unpacked folder.
     */
    fun getLayoutFolderPath(context: Context): String {
        val layouts = context.getExternalFilesDir(null).toString() + "/layouts/"
        MFile.ensureDir(layouts)
        return layouts
    }

    /**
     * Same folder as getLayoutFolderPath, returned as a File. Both build the subpath the same way;
     * if one changed alone, saving and listing would look in different places.
     */
    fun getLayoutFolderFile(context: Context): File {
        val profiles = context.getExternalFilesDir(null).toString() + "/layouts/"
        MFile.ensureDir(profiles)
        return File(profiles)
    }

    /**
     * Suffix of saved full layouts, written without a dot. It is passed that way to
     * generateUniqueFileName and compared with MFile.getFileSuffix when getAllLayouts,
     * getAllLayoutSha1s and getLayoutFiles pick files.
     */
    const val LAYOUT_FILE_SUFFIX = "mlo"
    /**
     * Suffix of saved widget layouts. Every lister here keeps widgets and full layouts apart by
     * this suffix alone.
     */
    const val WIDGET_LAYOUT_FILE_SUFFIX = "mwl"

    /**
     * Writes bmp as a PNG into <path>/res/drawable/ and returns only the chosen file name, not the
     * full path. That bare name is what gets stored in the XML, and getBitmapFromName later
     * resolves it against the same res/drawable folder of the unpacked layout. The name comes from
     * MFile.generateUniqueFileName, given that folder, the base name and the png suffix.
     */
    fun trySaveDrawable(path: File, nameWithoutSuffix: String, bmp: Bitmap): String {
        val layoutResPath = path.absolutePath + "/res/drawable/"
        MFile.ensureDir(layoutResPath)
        val imageName = MFile.generateUniqueFileName(layoutResPath , nameWithoutSuffix, "png")
        // layoutResPath already ends in a slash, so plain concatenation gives the full file path.
        val f = File(layoutResPath + imageName)

        MBitmapUtils.saveBitmap(bmp, f)
        return imageName
    }

    /**
     * Builds a layout archive and returns it as a File. It creates a temp folder, saves the
     * optional icon into its res/drawable, writes layout.xml, closes the writer and zips the
     * folder into the layouts folder. width and height are written through string templates, so
     * 1080f becomes "1080.0", which parse reads back with toFloatOrNull. isFullScreen is written
     * exactly as given; parse reads it with toBoolean, so only "true" (in any letter case) comes
     * back as true.
     */
    fun serialize(
        context: Context,
        isWidget: Boolean,
        pageList: List<MCRatioLayoutPage>,
        orientation: String,
        name: String,
        icon: Bitmap?,
        author: String,
        description: String,
        email: String,
        width: Float,
        height: Float,
        isFullScreen: String
    ) : File {
        // A null temp folder becomes a bare IOException, so callers get the same exception type as
        // for a failed write.
        val dir = MFile.generateRandomTempFolder(context) ?: throw IOException()
        // The icon goes through trySaveDrawable with the base name icon. getIcon later looks for
        // res/drawable/icon.png in the unpacked folder, and nothing is saved when icon is null.
        icon?.let {
            trySaveDrawable(dir, "icon", it)
        }

        // The writer is opened before the try, so the finally only ever closes a writer that
        // exists. Closing it before zipping below flushes the whole XML to disk, so the archive
        // never holds a cut-off layout.xml.
        val fw = FileWriter(dir.absolutePath + "/layout.xml")
        try {
        val xmlSerializer = Xml.newSerializer()
        xmlSerializer.setOutput(fw)

        // Declares UTF-8 and standalone; getMCPageList and parse both open the file with UTF-8, so
        // the encodings agree.
        xmlSerializer.startDocument("UTF-8", true)

        xmlSerializer.startTag("", "layout")
        // Always writes version 1.3. On reading, getMCPageList treats any version above 1.1 as
        // paged, and the slider branch treats any version above 1.2 as storing a raw reset
        // position, so files saved here take both newer paths.
        xmlSerializer.attribute("", "version", "1.3")
        xmlSerializer.attribute("", "name", name)
        xmlSerializer.attribute("", "orientation", orientation)
        xmlSerializer.attribute("", "isFullScreen", isFullScreen)
        xmlSerializer.attribute("", "width", "$width")
        xmlSerializer.attribute("", "height", "$height")

        // description, author and email are child elements holding only text. parse reads each one
        // with a single next() onto the text event, so extra markup inside them would not be read
        // back.
        xmlSerializer.startTag("", "description")
        xmlSerializer.text(description)
        xmlSerializer.endTag("", "description")

        xmlSerializer.startTag("", "author")
        xmlSerializer.text(author)
        xmlSerializer.endTag("", "author")

        xmlSerializer.startTag("", "email")
        xmlSerializer.text(email)
        xmlSerializer.endTag("", "email")

        // Each page becomes a page element whose controls child holds one element per component.
        // getMCPageList needs this nesting, because it builds a page only after seeing a controls
        // start tag inside it. A page with no components still writes an empty controls element,
        // which reads back as a page with an empty list rather than no page.
        for (page in pageList) {
            xmlSerializer.startTag("", "page")
            xmlSerializer.attribute("", "name", page.name)
            xmlSerializer.attribute("", "icon", "")
            // pageType is written as its string form and read back with toIntOrNull, falling back
            // to 0.
            xmlSerializer.attribute("", "type", "${page.pageType}")

            xmlSerializer.startTag("", "controls")
            for (component in page.controlList) {
                // Each component writes its own element and gets the temp folder along with the
                // serializer. The element names must match the branches in parseComponents, such
                // as button, slider or sensor; any other name is passed over on load, and the
                // control is lost.
                component.serialize(dir, xmlSerializer)
            }
            xmlSerializer.endTag("", "controls")

            xmlSerializer.endTag("", "page")
        }
        xmlSerializer.endTag("", "layout")

        xmlSerializer.endDocument()
        } finally {
            fw.close()
        }

        // The archive name is built from the layout name and the suffix chosen by isWidget.
        // generateUniqueFileName is given the layouts folder itself, so the name is picked against
        // the archives already stored there.
        val layoutPath = getLayoutFolderPath(context)
        var layoutFilePath = layoutPath
        if (isWidget)
            layoutFilePath += MFile.generateUniqueFileName(layoutPath, name, WIDGET_LAYOUT_FILE_SUFFIX)
        else
            layoutFilePath += MFile.generateUniqueFileName(layoutPath, name, LAYOUT_FILE_SUFFIX)

        // Zips the files of the temp folder, res/drawable included, into layoutFilePath.
        // getLayoutInfo later unpacks such an archive into a folder named by its hash.
        MZip.zipFolderFiles(dir.absolutePath, layoutFilePath)
        Log.e("ds", "save layout zipFolderFiles $layoutFilePath")
        return File(layoutFilePath)
    }


    /**
     * Reads the controls of one controls element and returns them in document order, except
     * background touchpads, which go to index 0. The caller passes the parser on the controls
     * start tag (or just after the root in the flat format). The loop calls next() itself, so
     * eventType only sets the starting state. Each recognised element has an inner loop that
     * consumes events up to that element's own end tag, so child tags such as shape or name are
     * never read as controls. Reading stops at the controls end tag or at the end of the document.
     */
    private fun parseComponents(
        context: Context,
        version: String,
        layoutPath: String,
        eventType: Int,
        pullParser: XmlPullParser,
        deviceManagement: DeviceManagement
    ): ArrayList<MComponent> {
        // eventType1 is the single cursor that every nested loop advances and tests for
        // END_DOCUMENT, so a truncated file ends all loops rather than letting one call next()
        // past the end.
        var eventType1 = eventType
        val mcControls = ArrayList<MComponent>()

        var component: MComponent?

        while (eventType1 != XmlPullParser.END_DOCUMENT) {
            eventType1 = pullParser.next()
            if (eventType1 == XmlPullParser.START_TAG) {
                when (pullParser.name) {
                    "bgtouchpad" -> {
                        // A background touchpad is inserted at index 0, so it comes before every
                        // control already parsed for this page. With two of them on one page, the
                        // later one ends up first.
                        component = MCBackgroundTouchPad(context)
                        mcControls.add(0, component)
                        // A missing or non-numeric sensitivity gives 1.3; for example
                        // sensitivity="abc" gives 1.3 and sensitivity="2" gives 2.0.
                        component.mTouchPadGestureDetector.sensitivity =
                            pullParser.getAttributeValue(
                                "",
                                "sensitivity"
                            )?.toFloatOrNull() ?: 1.3f

                        // setupGestures is called only when gestures parses as an Int; otherwise
                        // it is not called at all.
                        pullParser.getAttributeValue("", "gestures")
                            ?.toIntOrNull()?.let {
                                component.setupGestures(it)
                            }

                        // None of its children are read. This loop only skips ahead to the closing
                        // bgtouchpad tag, so those children are not taken for controls by the
                        // outer loop.
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "bgtouchpad"
                            ) {
                                break
                            }
                        }
                    }

                    "touchpad" -> {
                        // An ordinary touchpad is appended in document order and, unlike the
                        // background one, reads its text, shape and icon children in the loop
                        // below.
                        component = MCTouchPad(context)
                        mcControls.add(component)
                        component.mTouchPadGestureDetector.sensitivity =
                            pullParser.getAttributeValue(
                                "",
                                "sensitivity"
                            )
                                ?.toFloatOrNull() ?: 1.3f

                        pullParser.getAttributeValue(
                            "",
                            "gestures"
                        )?.toIntOrNull()?.let {
                            component.setupGestures(it)
                        }
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "text" -> {
                                        // One next() steps onto the text event. If the element is
                                        // empty, that step lands on its end tag instead, text is
                                        // null, and the current text is kept.
                                        eventType1 = pullParser.next()
                                        pullParser.text?.let {
                                            component.text = it
                                        }
                                    }

                                    "shape" -> {
                                        // Each missing or non-numeric shape attribute gives 0.1
                                        // for touchpads. If the shape element is missing
                                        // altogether, none of these four fields is set here.
                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f
                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f
                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f
                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f
                                    }
                                    "downIcon" -> {
                                        // The touchpad icon is looked up by the exact text. Unlike
                                        // the button branch, no .png is added, so the stored name
                                        // must carry its extension.
                                        eventType1 = pullParser.next()
                                        pullParser.text?.let {
                                            getBitmapFromName(
                                                layoutPath,
                                                it
                                            )?.let { it1 -> component.iconBitmap = it1 }
                                        }
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "touchpad"
                            ) {
                                break
                            }
                        }
                    }

                    "joystick" -> {

                        // Joysticks keep their axis and type settings on the element and their key
                        // inputs in nested upInputs and downInputs lists.
                        component = MCJoyStick()
                        mcControls.add(component)

                        // inputType falls back to the string axis when the type attribute is
                        // missing; any other text is stored as given, without checking.
                        component.inputType.value = pullParser.getAttributeValue(
                            "",
                            "type"
                        ) ?: "axis"

                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {

                                    "shape" -> {
                                        // For joysticks each missing shape attribute gives 0, not
                                        // the 0.1 used for touchpads and sliders.
                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0.0f
                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0.0f
                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0.0f
                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0.0f
                                    }

                                    "xAxis" -> {
                                        // Device and type of each axis are stored as Ints, falling
                                        // back to 2 and 0. This branch makes no addAppliedDevice
                                        // call of its own, unlike the slider and sensor axes; only
                                        // the nested input lists reach deviceManagement.
                                        component.xAxisDevice.value =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        component.xAxisType.value =
                                            pullParser.getAttributeValue(
                                                "",
                                                "type"
                                            )
                                                ?.toIntOrNull() ?: 0
                                    }
                                    "yAxis" -> {
                                        component.yAxisDevice.value =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        component.yAxisType.value =
                                            pullParser.getAttributeValue(
                                                "",
                                                "type"
                                            )
                                                ?.toIntOrNull() ?: 0
                                    }
                                    "upInputs" -> {
                                        // parseInput consumes events up to the matching upInputs
                                        // end tag, so this loop carries on after it. The new
                                        // inputs are appended to whatever the joystick already
                                        // holds, whereas the button and physical button branches
                                        // clear first.
                                        component.upInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "upInputs",
                                                deviceManagement
                                            )
                                        )
                                    }
                                    "downInputs" -> {
                                        component.downInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "downInputs",
                                                deviceManagement
                                            )
                                        )
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "joystick"
                            ) {
                                break
                            }
                        }
                    }

                    "button" -> {

                        // Buttons carry a label, an icon, timing and repeat settings, an optional
                        // script and two input lists, each read from its own child element.
                        component = MCButton()
                        mcControls.add(component)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "shape" -> {
                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        Log.e(
                                            "ds",
                                            "button shape ${component.mx}, ${component.my}, ${component.mWidth}, ${component.mHeight}"
                                        )
                                    }
                                    "name" -> {
                                        // The name text becomes the button label; an empty element
                                        // gives an empty string, not null.
                                        eventType1 = pullParser.next()
                                        component.text = pullParser.text ?: ""
                                    }

                                    "downIcon" -> {
                                        // A name without a dot gets .png added, so arrow loads
                                        // res/drawable/arrow.png while arrow.jpg is used as it
                                        // stands.
                                        eventType1 = pullParser.next()
                                        pullParser.text?.let {
                                            var newIconName = it
                                            if (!it.contains("."))
                                                newIconName += ".png"
                                            getBitmapFromName(
                                                layoutPath,
                                                newIconName
                                            )?.let { it1 -> component.iconBitmap = it1 }
                                        }
                                    }

                                    "holdTriggerDuration" -> {
                                        eventType1 = pullParser.next()
                                        // Falls back to -1 here but to 0 in the sensor branch. A
                                        // value such as 1.5 fails toLongOrNull and also gives -1.
                                        component.holdTriggerDuration = pullParser.text?.toLongOrNull() ?: -1
                                    }

                                    "script" -> {
                                        eventType1 = pullParser.next()
                                        // The script text is stored whole; an empty element gives
                                        // an empty string.
                                        component.script.value = pullParser.text ?: ""
                                        Log.e("ds", "button script " + component.script.value)
                                    }

                                    "repeatTimes" -> {
                                        eventType1 = pullParser.next()
                                        // repeatTimes falls back to 0 when missing or not an Int.
                                        component.repeatTimes = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                    "repeatTimeInterval" -> {
                                        eventType1 = pullParser.next()
                                        // The interval falls back to 1000 when missing or not a
                                        // Long, for example when written as 2.5.
                                        component.repeatTimeInterval =
                                            pullParser.text?.toLongOrNull() ?: 1000L
                                    }
                                    "needConfirm" -> {
                                        eventType1 = pullParser.next()
                                        // Only the exact text true sets isNeedConfirm. Anything
                                        // else, including True or an empty element, leaves the
                                        // field as the constructor set it, so this can never turn
                                        // confirmation off.
                                        if (pullParser.text == "true") {
                                            component.isNeedConfirm = true
                                        }
                                    }
                                    "upInputs" -> {
                                        // Clearing first means a second upInputs element replaces
                                        // the first instead of adding to it.
                                        component.upInputs.clear()
                                        component.upInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "upInputs",
                                                deviceManagement
                                            )
                                        )
                                    }
                                    "downInputs" -> {
                                        component.downInputs.clear()
                                        component.downInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "downInputs",
                                                deviceManagement
                                            )
                                        )
                                    }
                                }

                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "button"
                            ) {
                                break
                            }
                        }
                    }

                    "slider" -> {

                        // Sliders have two groups of geometry (bar centre and size, plus the usual
                        // box and rotation), one axis binding and an auto-reset setting.
                        component = MCSlider()
                        mcControls.add(component)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "shape" -> {
                                        // centerX, centerY, barWidth and barHeight fall back to -1
                                        // when missing, while left, top, width and height fall
                                        // back to 0.1 and sliderRotation to 0.
                                        component.centerX =
                                            pullParser.getAttributeValue(
                                                "",
                                                "centerX"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f

                                        component.centerY =
                                            pullParser.getAttributeValue(
                                                "",
                                                "centerY"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f

                                        component.barWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "barWidth"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f

                                        component.barHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "barHeight"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f

                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f

                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f

                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f

                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0.1f

                                        component.sliderRotation =
                                            pullParser.getAttributeValue(
                                                "",
                                                "sliderRotation"
                                            )
                                                ?.toFloatOrNull() ?: 0.0f

                                        Log.e("ds", "sliderRotation " + component.sliderRotation)
                                    }
                                    "axis" -> {
                                        component.axisDevice.intValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        // When DeviceManagement.getDTFromInputDevice maps the
                                        // stored device number to a device type, that type is
                                        // registered with id 0. If it returns null, nothing is
                                        // registered, but the number itself is still kept on the
                                        // slider.
                                        DeviceManagement.getDTFromInputDevice(component.axisDevice.intValue)
                                            ?.let { deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(it, 0)) }

                                        // axisType falls back to 4 when missing or not an Int.
                                        component.axisType.intValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "type"
                                            )
                                                ?.toIntOrNull() ?: 4
                                    }
                                    "isAutoReset" -> {
                                        // Layouts up to version 1.2 store the reset position as a percentage
                                        if (version > "1.2") {
                                            component.setInitPos(
                                                pullParser.getAttributeValue(
                                                    "",
                                                    "autoRestPos"
                                                )
                                                    ?.toFloatOrNull() ?: 0.0f)
                                        } else {
                                            // For example autoRestPos="50" in a 1.2 file becomes
                                            // 0.5, the same as autoRestPos="0.5" in a 1.3 file.
                                            // Versions are compared as strings, so 1.2 itself
                                            // takes this branch and 1.3 does not.
                                            component.setInitPos(
                                                (pullParser.getAttributeValue(
                                                    "",
                                                    "autoRestPos"
                                                )
                                                    ?.toFloatOrNull() ?: 0.0f) / 100.0f)
                                        }
                                        // The attribute must be read before this next(), because
                                        // once the parser moves onto the text event, the
                                        // attributes of isAutoReset can no longer be read.
                                        eventType1 = pullParser.next()

                                        // Any text other than 0 turns auto reset on, so 1, true
                                        // and an empty element (null text) all give true.
                                        component.isAutoReset = pullParser.text != "0"
                                    }
                                }
                            }
                            else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "slider")
                                break
                        }
                    }

                    "physicalButton" -> {

                        // Physical buttons hold a key code, a motion axis with its trigger value,
                        // and two input lists; they have no shape here.
                        component = MCPhysicalButton()
                        mcControls.add(component)

                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "keyCode" -> {
                                        eventType1 = pullParser.next()
                                        // keyCode falls back to 0 when missing or not an Int;
                                        // motionAxis below does the same.
                                        component.keyCode = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "motionAxis" -> {
                                        eventType1 = pullParser.next()
                                        component.motionAxis = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                    "upInputs" -> {
                                        // As with the on-screen button, a repeated upInputs or
                                        // downInputs element replaces the earlier list.
                                        component.upInputs.clear()
                                        component.upInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "upInputs",
                                                deviceManagement
                                            )
                                        )
                                    }
                                    "downInputs" -> {
                                        component.downInputs.clear()
                                        component.downInputs.addAll(
                                            parseInput(
                                                eventType1,
                                                pullParser,
                                                "downInputs",
                                                deviceManagement
                                            )
                                        )
                                    }

                                    "motionAxisTriggerValue" -> {
                                        eventType1 = pullParser.next()
                                        // The trigger value falls back to 0 when missing or not a
                                        // Float.
                                        component.motionAxisTriggerValue = pullParser.text?.toFloatOrNull() ?: 0f
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "physicalButton")
                                break
                        }
                    }

                    "sensor" -> {

                        // Sensors read the same set of attributes for each of up to three axes,
                        // followed by text children for scripts, timing, type, icon, mode and
                        // name.
                        component = MCSensor()
                        mcControls.add(component)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "shape" -> {
                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                    }
                                    "xAxis" -> {
                                        // The x axis device falls back to 2. It is registered
                                        // below in the same way as the slider axis: only when
                                        // getDTFromInputDevice maps it, and always with id 0.
                                        component.xAxisDevice.intValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        DeviceManagement.getDTFromInputDevice(component.xAxisDevice.intValue)
                                            ?.let { deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(it, 0)) }

                                        // The key type comes from keyType, or from type when
                                        // keyType is missing. keyType="3" wins over type="5", and
                                        // when neither is present the field gets 0.
                                        val keyType =
                                            pullParser.getAttributeValue("", "keyType")
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "type"
                                                )
                                        val attributeCount = pullParser.attributeCount
                                        Log.e(
                                            "ds",
                                            "layout parse attributeCount $attributeCount" +
                                                    ", xAxisDevice " + pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )?.toIntOrNull().toString() +
                                                    ", keyType $keyType"
                                        )
                                        component.xAxisKeyType.intValue =
                                            keyType?.toIntOrNull() ?: 0

                                        // minRatioSensor falls back to the shorter attribute
                                        // minRatio, and if both are missing the field gets -1. The
                                        // max pair works the same way with 1 as the default.
                                        // minRatioAxis and maxRatioAxis have no alternative name
                                        // and default to -1 and 1.
                                        val minRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "minRatio"
                                                )
                                        component.xMinRatioSensor.floatValue =
                                            minRatioSensor?.toFloatOrNull() ?: -1f
                                        val maxRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "maxRatio"
                                                )
                                        component.xMaxRatioSensor.floatValue =
                                            maxRatioSensor?.toFloatOrNull() ?: 1f
                                        component.xMinRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f
                                        component.xMaxRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: 1.0f
                                        // keyValue falls back to 1.
                                        component.xAxisKeyValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "keyValue"
                                            )
                                                ?.toFloatOrNull() ?: 1f
                                    }

                                    "yAxis" -> {

                                        // The y axis follows exactly the same rules as the x axis:
                                        // attribute fallbacks, defaults and device registration,
                                        // applied to the y fields.
                                        component.yAxisDevice.intValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        DeviceManagement.getDTFromInputDevice(component.yAxisDevice.intValue)
                                            ?.let { deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(it, 0)) }

                                        val keyType =
                                            pullParser.getAttributeValue("", "keyType")
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "type"
                                                )
                                        component.yAxisKeyType.intValue =
                                            keyType?.toIntOrNull() ?: 0

                                        val minRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "minRatio"
                                                )
                                        component.yMinRatioSensor.floatValue =
                                            minRatioSensor?.toFloatOrNull() ?: -1f
                                        val maxRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "maxRatio"
                                                )
                                        component.yMaxRatioSensor.floatValue =
                                            maxRatioSensor?.toFloatOrNull() ?: 1f
                                        component.yMinRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f
                                        component.yMaxRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: 1.0f
                                        component.yAxisKeyValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "keyValue"
                                            )
                                                ?.toFloatOrNull() ?: 1f
                                    }

                                    "zAxis" -> {
                                        // The z axis repeats the same rules once more for the z
                                        // fields, so a change to the attribute names must be made
                                        // in all three axis branches.
                                        component.zAxisDevice.intValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "device"
                                            )
                                                ?.toIntOrNull()
                                                ?: 2

                                        DeviceManagement.getDTFromInputDevice(component.zAxisDevice.intValue)
                                            ?.let { deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(it, 0)) }

                                        val keyType =
                                            pullParser.getAttributeValue("", "keyType")
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "type"
                                                )
                                        component.zAxisKeyType.intValue =
                                            keyType?.toIntOrNull() ?: 0

                                        val minRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "minRatio"
                                                )
                                        component.zMinRatioSensor.floatValue =
                                            minRatioSensor?.toFloatOrNull() ?: -1f
                                        val maxRatioSensor =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioSensor"
                                            )
                                                ?: pullParser.getAttributeValue(
                                                    "",
                                                    "maxRatio"
                                                )
                                        component.zMaxRatioSensor.floatValue =
                                            maxRatioSensor?.toFloatOrNull() ?: 1f
                                        component.zMinRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "minRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: -1.0f
                                        component.zMaxRatioAxis =
                                            pullParser.getAttributeValue(
                                                "",
                                                "maxRatioAxis"
                                            )
                                                ?.toFloatOrNull() ?: 1.0f
                                        component.zAxisKeyValue =
                                            pullParser.getAttributeValue(
                                                "",
                                                "keyValue"
                                            )
                                                ?.toFloatOrNull() ?: 1f
                                    }

                                    "triggerScript" -> {
                                        eventType1 = pullParser.next()
                                        // triggerScript text is stored whole; an empty element
                                        // gives an empty string.
                                        component.triggerScript = pullParser.text ?: ""
                                    }

                                    "holdTriggerDuration" -> {
                                        eventType1 = pullParser.next()
                                        // Unlike the button branch, a missing or non-Long
                                        // holdTriggerDuration gives 0 here.
                                        component.holdTriggerDuration = pullParser.text?.toLongOrNull() ?: 0
                                    }

                                    "isInitialEnable" -> {
                                        eventType1 = pullParser.next()
                                        // Any text other than 0, including an empty element,
                                        // leaves the sensor initially enabled.
                                        component.isInitialEnable = pullParser.text != "0"
                                    }

                                    "sensorType" -> {
                                        eventType1 = pullParser.next()
                                        // sensorType falls back to 0 when missing or not an Int.
                                        component.sensorType.intValue = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "visualIcon" -> {
                                        eventType1 = pullParser.next()
                                        // The icon name is used as given, with no .png added; a
                                        // missing file leaves visualIcon unchanged.
                                        pullParser.text?.let {
                                            Log.e("ds", "visualIcon, $it")
                                            getBitmapFromName(
                                                layoutPath,
                                                it
                                            )?.let { it1 -> component.visualIcon = it1 }
                                        }
                                    }

                                    "mode" -> {
                                        eventType1 = pullParser.next()
                                        // mode falls back to 0.
                                        component.mode = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "name" -> {
                                        eventType1 = pullParser.next()
                                        // An empty name element gives an empty string.
                                        component.name = pullParser.text?: ""
                                    }
                                }

                            }
                            else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "sensor")
                                break
                        }
                    }

                    "dsuSensor" -> {
                        // Registers device type 4 with id 0 as soon as the element starts, before
                        // any child is read, so the registration happens even for an empty
                        // dsuSensor element.
                        deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(4, 0))
                        component = MCDSUSensor()
                        mcControls.add(component)

                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                Log.e("ds", pullParser.name)
                                when (pullParser.name) {
                                    "isInitialEnable" -> {
                                        eventType1 = pullParser.next()
                                        component.isInitialEnable = pullParser.text != "0"
                                    }
                                    "shape" -> {
                                        component.mx =
                                            pullParser.getAttributeValue(
                                                "",
                                                "left"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.my =
                                            pullParser.getAttributeValue(
                                                "",
                                                "top"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mWidth =
                                            pullParser.getAttributeValue(
                                                "",
                                                "width"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                        component.mHeight =
                                            pullParser.getAttributeValue(
                                                "",
                                                "height"
                                            )
                                                ?.toFloatOrNull() ?: 0f
                                    }
                                }

                            }
                            else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "dsuSensor")
                                break
                        }
                    }

                    "volumeController" -> {

                        // Only shape is read for this control; every other child is skipped until
                        // the closing volumeController tag.
                        component = MCSound()
                        mcControls.add(component)

                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                if (pullParser.name == "shape") {
                                    component.mx =
                                        pullParser.getAttributeValue(
                                            "",
                                            "left"
                                        )
                                            ?.toFloatOrNull() ?: 0f
                                    component.my =
                                        pullParser.getAttributeValue(
                                            "",
                                            "top"
                                        )
                                            ?.toFloatOrNull() ?: 0f
                                    component.mWidth =
                                        pullParser.getAttributeValue(
                                            "",
                                            "width"
                                        )
                                            ?.toFloatOrNull() ?: 0f
                                    component.mHeight =
                                        pullParser.getAttributeValue(
                                            "",
                                            "height"
                                        )
                                            ?.toFloatOrNull() ?: 0f
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "volumeController")
                                break
                        }
                    }

                }
            } else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "controls")
                // The controls end tag ends this page's list. In the paged format, the caller then
                // reads on to the page end tag.
                break
        }
        return mcControls
    }

    /**
     * Collects the inputs inside one upInputs or downInputs element (tagName) and returns them in
     * document order. Like parseComponents, it starts from the caller's event, calls next()
     * itself, and returns with the parser on the closing tagName tag. Each input type has an inner
     * loop that stops at that input's own end tag. Keyboard, trackpad and controller inputs
     * register devices with deviceManagement on the way; other inputs do not, and unknown input
     * tags are passed over.
     */
    private fun parseInput(
        eventType: Int,
        pullParser: XmlPullParser,
        tagName: String,
        deviceManagement: DeviceManagement
    ): List<Input> {
        var eventType1 = eventType
        val retInput = mutableListOf<Input>()
        var input: Input?

        while (eventType1 != XmlPullParser.END_DOCUMENT) {
            eventType1 = pullParser.next()
            if (eventType1 == XmlPullParser.START_TAG) {
                when (pullParser.name) {
                    "keyboardInput" -> {
                        // Registers device type 1 with id 0 once per keyboardInput element, before
                        // its children are read.
                        deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(1, 0))
                        input = KeyboardInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        // Every input type that reads action falls back to 1.
                                        // keyType and value fall back to 0, except that the
                                        // gamepad keyType falls back to 1.
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "keyboardInput"
                            ) {
                                break
                            }

                        }
                    }
                    "cameraInput" -> {
                        // Camera inputs store action, keyType and value and register no device.
                        input = CameraInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "keyType" -> {
                                        eventType1 = pullParser.next()
                                        input.keyType = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "cameraInput"
                            ) {
                                break
                            }

                        }
                    }
                    "x360ControllerInput" -> {
                        input = X360ControllerInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "keyType" -> {
                                        eventType1 = pullParser.next()
                                        input.keyType = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "playerID" -> {
                                        eventType1 = pullParser.next()
                                        // playerID is stored, then only its low byte is registered
                                        // with device type 3: toByte keeps 8 bits, so playerID 257
                                        // registers as 1 and 200 as -56. A missing playerID tag
                                        // registers nothing for this input.
                                        input.playerID = pullParser.text?.toIntOrNull() ?: 0
                                        deviceManagement.addAppliedDevice(
                                            DeviceManagement.DeviceMeta(
                                                3,
                                                input.playerID.toByte()
                                            )
                                        )
                                    }

                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "x360ControllerInput"
                            ) {
                                break
                            }

                        }
                    }
                    "DSUControllerInput" -> {
                        // Written by DSUControllerInput.serialize; like x360, only a playerID tag
                        // registers a device.
                        input = DSUControllerInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "keyType" -> {
                                        eventType1 = pullParser.next()
                                        input.keyType = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "playerID" -> {
                                        eventType1 = pullParser.next()
                                        input.playerID = pullParser.text?.toIntOrNull() ?: 0
                                        // The type is the named constant
                                        // DeviceManagement.DT_DSU_CONTROLLER, with the same
                                        // low-byte conversion of playerID as in the x360 branch.
                                        deviceManagement.addAppliedDevice(
                                            DeviceManagement.DeviceMeta(
                                                DeviceManagement.DT_DSU_CONTROLLER,
                                                input.playerID.toByte()
                                            )
                                        )
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "DSUControllerInput"
                            ) {
                                break
                            }
                        }
                    }
                    "gamePadInput" -> {
                        input = GamePadInput()
                        retInput.add(input)
                        // needAddGamepad starts true and is cleared once a playerID tag has
                        // registered its own id, so the block after the loop adds the default
                        // registration only when no playerID was found.
                        var needAddGamepad = true
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "keyType" -> {
                                        eventType1 = pullParser.next()
                                        // Only gamepad inputs fall back to keyType 1 instead of 0.
                                        input.keyType = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "playerID" -> {
                                        eventType1 = pullParser.next()
                                        input.playerID = pullParser.text?.toIntOrNull() ?: 0
                                        deviceManagement.addAppliedDevice(
                                            DeviceManagement.DeviceMeta(
                                                2,
                                                input.playerID.toByte()
                                            )
                                        )
                                        // With two playerID tags in one element, both ids are
                                        // registered and the later one stays on the input.
                                        needAddGamepad = false
                                    }

                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "gamePadInput"
                            ) {
                                break
                            }

                        }
                        // Without a playerID the gamepad with id 0 is used
                        if (needAddGamepad) {
                            deviceManagement.addAppliedDevice(
                                DeviceManagement.DeviceMeta(2, 0)
                            )
                        }
                    }
                    "helperDeviceInput" -> {
                        // Helper device inputs read only value and register no device.
                        input = HelperDeviceInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "helperDeviceInput"
                            ) {
                                break
                            }

                        }
                    }
                    "consumerDeviceInput" -> {
                        // Consumer device inputs use value0 and value1 instead of action and
                        // value, each falling back to 0.
                        input = ConsumerDeviceInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "value0" -> {
                                        eventType1 = pullParser.next()
                                        input.value0 = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                    "value1" -> {
                                        eventType1 = pullParser.next()
                                        input.value1 = pullParser.text?.toIntOrNull() ?: 0
                                    }
                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "consumerDeviceInput"
                            ) {
                                break
                            }

                        }
                    }
                    "trackPadInput" -> {
                        input = TrackPadInput()
                        retInput.add(input)
                        // Trackpad inputs register device type 0 with id 0 as soon as the element
                        // starts, whatever their children say.
                        deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(0, 0))
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.START_TAG) {
                                when (pullParser.name) {
                                    "action" -> {
                                        eventType1 = pullParser.next()
                                        input.action = pullParser.text?.toIntOrNull() ?: 1
                                    }

                                    "keyType" -> {
                                        eventType1 = pullParser.next()
                                        input.keyType = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                    "value" -> {
                                        eventType1 = pullParser.next()
                                        input.value = pullParser.text?.toIntOrNull() ?: 0
                                    }

                                }
                            } else if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "trackPadInput"
                            ) {
                                break
                            }

                        }
                    }
                    "emptyInput" -> {
                        // Has no fields; the loop only skips to its end tag, so anything nested
                        // inside is ignored.
                        input = EmptyInput()
                        retInput.add(input)
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "emptyInput"
                            ) {
                                break
                            }
                        }
                    }
                    "delayInput" -> {
                        // No input is created up front; each text event inside the element adds a
                        // DelayInput. So <delayInput>250</delayInput> adds one delay of 250, an
                        // empty element adds none, and text that is not a Long gives 0.
                        while (eventType1 != XmlPullParser.END_DOCUMENT) {
                            eventType1 = pullParser.next()
                            // Only the text event carries the time; the closing tag adds nothing.
                            if (eventType1 == XmlPullParser.TEXT) {
                                input = DelayInput(pullParser.text?.toLongOrNull() ?: 0)
                                retInput.add(input)
                            }

                            if (eventType1 == XmlPullParser.END_TAG
                                && pullParser.name == "delayInput"
                            ) {
                                break
                            }
                        }
                    }
                }
            }
            else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == tagName)
                // The closing upInputs or downInputs tag hands control back to the component loop,
                // which goes on with the next sibling.
                break
        }
        return retInput
    }

    /**
     * Rebuilds the pages of an unpacked layout folder from its layout.xml. The first next() from
     * the start of the document returns the root start tag, whose version selects the format. In
     * the paged format each page element holds a controls element; in the older flat format all
     * controls go on one unnamed page. Controls come from parseComponents, and deviceManagement
     * collects the devices their inputs use. The stream is closed in finally even when parsing
     * throws.
     */
    internal fun getMCPageList(
        context: Context,
        layoutCachePath: String,
        deviceManagement: DeviceManagement
    ): ArrayList<MCRatioLayoutPage> {
        val pageList = arrayListOf<MCRatioLayoutPage>()
        val path = File(layoutCachePath + "/layout.xml")
        val fis = FileInputStream(path)
        try {
        val pullParser: XmlPullParser = Xml.newPullParser()
        pullParser.setInput(fis, "UTF-8")
        val eventType = pullParser.next()
        // version stays 1.0 and usePage stays false when the first element is not layout, so such
        // a file is read in the flat format.
        var version = "1.0"
        var usePage = false
        // Layouts newer than 1.1 group their controls into pages
        if (eventType == XmlPullParser.START_TAG && pullParser.name == "layout") {
            version = pullParser.getAttributeValue("", "version")
            // Compared as strings: "1.3" > "1.1" is true, while "1.1" > "1.1" and "1.0" > "1.1"
            // are false.
            usePage = version > "1.1"
        }
        Log.e("ds", "parse layout version $version")

        var eventType1 = eventType
        while (eventType1 != XmlPullParser.END_DOCUMENT) {
            eventType1 = pullParser.next()

            if (usePage) {
                if (eventType1 == XmlPullParser.START_TAG && pullParser.name == "page") {
                    // Page name and type are read on the page start tag, before the inner loop
                    // moves the parser off its attributes; type falls back to 0 when it is not a
                    // number.
                    val pageName = pullParser.getAttributeValue("", "name")
                    val pageType =
                        pullParser.getAttributeValue("", "type").toIntOrNull() ?: 0
                    // Stays null until a controls element is seen, so a page without one is not
                    // added. A second controls element in the same page replaces the first list.
                    var controlComponents: ArrayList<MComponent>? = null
                    while (eventType1 != XmlPullParser.END_DOCUMENT) {
                        eventType1 = pullParser.next()
                        if (eventType1 == XmlPullParser.START_TAG && pullParser.name == "controls") {
                            controlComponents = parseComponents(
                                context,
                                version,
                                layoutCachePath,
                                eventType1,
                                pullParser,
                                deviceManagement
                            )
                        } else if (eventType1 == XmlPullParser.END_TAG && pullParser.name == "page") {
                            break
                        }
                    }
                    // A page left unclosed at the end of the document is dropped
                    if (eventType1 == XmlPullParser.END_DOCUMENT) {
                        continue
                    }
                    controlComponents?.let { components ->
                        val mcPage = MCRatioLayoutPage().apply {
                            name = pageName
                            // The list is cleared before filling, so the page holds exactly the
                            // parsed controls, in parse order.
                            controlList.clear()
                            controlList.addAll(components)
                            this.pageType = pageType
                        }
                        pageList.add(mcPage)
                    }
                }
            } else {
                // Flat format: the event after the root goes to parseComponents, which reads on
                // until a controls end tag or the end of the document. The result becomes a single
                // page with default name and type.
                val controlComponents = parseComponents(
                    context,
                    version,
                    layoutCachePath,
                    eventType1,
                    pullParser,
                    deviceManagement
                )
                val mcPage = MCRatioLayoutPage().apply {
                    controlList.clear()
                    controlList.addAll(controlComponents)
                }
                // The break ends parsing after that one page, so the flat format never yields more
                // than one page.
                pageList.add(mcPage)
                break
            }
        }
        } finally {
            fis.close()
        }

        return pageList
    }

    private fun getBitmapFromName(
        layoutPath: String,
        filePath: String
    ): Bitmap? {
        // Both paths are made canonical, resolving .. and symbolic links, before the containment
        // check below.
        val drawableDir = File("$layoutPath/res/drawable").canonicalFile
        val f = File("$layoutPath/res/drawable/$filePath").canonicalFile
        // The file must lie inside res/drawable. A name such as ../layout.xml resolves outside it
        // and yields null, and the separator appended to the folder path keeps a sibling folder
        // such as drawable2 from passing the prefix test.
        if (!f.path.startsWith(drawableDir.path + File.separator)) {
            return null
        }
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    /**
     * Looks for res/drawable/icon.png in the folder named by sha1 under the layouts folder. It
     * returns null when that file is absent, for example when serialize was given a null icon;
     * BitmapFactory.decodeFile also returns null for a file it cannot decode.
     */
    fun getIcon(context: Context, sha1: String) : Bitmap? {
        val layoutPath = "${getLayoutFolderPath(context)}$sha1"
        val f = File("$layoutPath/res/drawable/icon.png")
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    /**
     * Reads only the header of an unpacked layout folder: the root attributes plus description,
     * author and email. The last path segment becomes the LayoutInfo key. A missing layout.xml
     * surfaces as the FileNotFoundException from FileInputStream, which getLayoutInfo catches in
     * order to unpack the archive first. If no layout root element is found, an IOException is
     * thrown.
     */
    fun parse(folderPath: String): LayoutInfo {
        var path = folderPath
        if (path.endsWith("/")) {
            path = path.dropLast(1)
        }
        // A trailing slash has already been dropped, so /data/layouts/abc123/ and
        // /data/layouts/abc123 both give abc123. A path with no slash at all throws IOException
        // before any file is opened.
        val lastPos = path.lastIndexOf("/")
        if (lastPos == -1)
            throw IOException("parse layout failed")
        val folderName = path.substring(lastPos + 1)
        var layoutInfo: LayoutInfo? = null
        val layoutFile = File("$folderPath/layout.xml")
        val fis = FileInputStream(layoutFile)
        try {
        val pullParser: XmlPullParser = Xml.newPullParser()
        pullParser.setInput(fis, "UTF-8")

        // The loop starts from the parser's current state, the start of the document, and stops
        // right after the layout element, so the pages are never walked.
        var eventType = pullParser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = pullParser.next()
            when (eventType) {
                XmlPullParser.START_TAG -> when (pullParser.name) {
                    "layout" -> {
                        LayoutInfo(folderName, pullParser.getAttributeValue("", "version")).let {
                            layoutInfo = it
                            it.name = pullParser.getAttributeValue("", "name")
                            it.orientation = pullParser.getAttributeValue("", "orientation")
                            // width and height fall back to 0 when missing or not numbers.
                            it.width = pullParser.getAttributeValue("", "width")?.toFloatOrNull() ?: 0f
                            it.height = pullParser.getAttributeValue("", "height")?.toFloatOrNull() ?: 0f
                            // A missing isFullScreen gives true; when it is present, only "true"
                            // in any letter case gives true, so "false" and "yes" both give false.
                            it.isFullScreen = pullParser.getAttributeValue("", "isFullScreen")?.toBoolean() ?: true
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next()
                                if (eventType == XmlPullParser.START_TAG) {
                                    when (pullParser.name) {
                                        "description" -> {
                                            // Each of these steps once onto the text; an empty
                                            // element lands on its end tag, text is null, and the
                                            // field becomes an empty string.
                                            eventType = pullParser.next()
                                            it.description = pullParser.text ?: ""
                                        }
                                        "author" -> {
                                            eventType = pullParser.next()
                                            it.author = pullParser.text ?: ""
                                        }
                                        "email" -> {
                                            eventType = pullParser.next()
                                            it.email = pullParser.text ?: ""
                                        }
                                    }

                                } else if (eventType == XmlPullParser.END_TAG
                                    && pullParser.name == "layout"
                                ) {
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // layoutInfo is set as soon as the layout element opens, so the outer loop ends after
            // its first pass through that element.
            if (layoutInfo != null) {
                break
            }
        }
        } finally {
            fis.close()
        }
        // Returns the header, or throws IOException when the layout root was never found.
        layoutInfo?.let {
            return it
        } ?: throw IOException("parse layout failed")

    }

    /**
     * Returns the header of a layout archive, unpacking it on first use. The archive can come from
     * a file, an asset or a content Uri. When more than one is given, the later assignment
     * replaces the earlier, so uri wins over assetName, which wins over layoutFile. The archive
     * bytes are hashed by MFile.createLayoutSha1, and the hash names the cache folder under the
     * layouts folder; if parse finds that folder, no unzip happens. Returns null when no source is
     * given or openInputStream returns null.
     */
    fun getLayoutInfo(context: Context, layoutFile: File?, assetName: String?, uri: Uri?, isWidget: Boolean): LayoutInfo? {
        var fis: InputStream? = null

        if (layoutFile != null) {
            // Opening a layoutFile that does not exist throws FileNotFoundException here, before
            // the fallback below and outside its catch.
            fis = FileInputStream(layoutFile)
        }
        if (!assetName.isNullOrEmpty()) {
            fis = context.assets.open(assetName)
        }
        if (uri != null) {
            fis = context.contentResolver.openInputStream(uri)
        }
        return fis?.let {
            // isWidget goes into the hash call too; getLayoutFiles later decides widget or not by
            // whether a hash ends in w.
            val sha1 =  MFile.createLayoutSha1(it, isWidget)

            val layoutPath = getLayoutFolderPath(context)
            val newFolderPath = layoutPath + sha1
            // Fast path: the folder is already unpacked. Only FileNotFoundException is caught, so
            // a folder whose layout.xml exists but has no layout root still throws IOException to
            // the caller.
            try {
                return parse(newFolderPath)
            }
            catch (e: FileNotFoundException) {
                e.printStackTrace()

                // The first stream went to the hash, so the chosen source is opened again with the
                // same priority as above; uri is applied last and so wins.
                fis = if (layoutFile != null) {
                    FileInputStream(layoutFile)
                } else {
                    fis
                }

                fis = if (!assetName.isNullOrEmpty()) {
                    context.assets.open(assetName)
                } else {
                    fis
                }

                fis = if (uri != null) {
                    context.contentResolver.openInputStream(uri)
                } else {
                    fis
                }

                return fis?.let {
                    // Below Android 8.0 (API 26) MZip unpacks the archive, and from 8.0 on
                    // MZipApache does. Both write into the hash-named folder that parse then
                    // reads.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        MZip.unZipFolder(it, newFolderPath)
                    }
                    else {
                        MZipApache.unZipFolder(it, newFolderPath)
                    }
                    Log.e("ds", "unZipFolder = $newFolderPath")

                    return parse(newFolderPath)
                }
            }
        }
        return null
    }

    /**
     * Hashes each bundled widget under assets/widgets/en with isWidget true. A single try wraps
     * the whole loop, so an exception on one asset stops the rest, and the hashes gathered so far
     * are returned.
     */
    fun getAllPresetWidgetSha1(context: Context) : List<String> {
        val sha1List = mutableListOf<String>()
        val assetManager = context.assets
        try {
            assetManager.list("widgets/en")?.let {
                for (item in it) {
                    val key = "widgets/en/$item"
                    sha1List.add(MFile.createLayoutSha1(assetManager.open(key), true))
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return sha1List
    }

    /**
     * Loads headers for bundled widgets, unpacking each into the layouts folder on first use, and
     * marks them BuildIn. As in getAllPresetWidgetSha1, one failing asset ends the loop with the
     * entries gathered up to that point.
     */
    fun getAllPresetWidgets(context: Context): List<LayoutInfo> {
        val widgetInfos = mutableListOf<LayoutInfo>()
        val assetManager = context.assets
        try {
            assetManager.list("widgets/en")?.let {
                for (item in it) {
                    val key = "widgets/en/$item"

                    getLayoutInfo(
                        context = context,
                        layoutFile = null,
                        assetName = key,
                        uri = null,
                        isWidget = true
                    )?.let {
                        it.state =
                            LayoutInfo.LayoutState.BuildIn
                        widgetInfos.add(it)
                    }

                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return widgetInfos
    }

    /**
     * The try sits inside the loop here, so a bad asset under assets/layouts is logged and skipped
     * while the others are still hashed.
     */
    fun getAllPresetLayoutSha1s(context: Context): List<String> {
        val sha1List = mutableListOf<String>()
        val assetManager = context.assets
        assetManager.list("layouts")?.let {
            for (item in it) {
                try {
                    val key = "layouts/$item"
                    sha1List.add(MFile.createLayoutSha1(assetManager.open(key), false))
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return sha1List
    }

    /**
     * Loads headers for bundled full layouts, marking each BuildIn. A failing asset is logged and
     * left out, and the loop goes on with the next one.
     */
    fun getAllPresetLayouts(context: Context): ArrayList<LayoutInfo> {
        val layouts = arrayListOf<LayoutInfo>()
        context.assets.list("layouts")?.let {
            for (item in it) {
                Log.e("ds", "getAllPresetLayouts $item")
                try {
                    val key = "layouts/$item"
                    getLayoutInfo(
                        context = context,
                        layoutFile = null,
                        assetName = key,
                        uri = null,
                        isWidget = false
                    )?.let {
                        it.state =
                            LayoutInfo.LayoutState.BuildIn
                        layouts.add(it)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return layouts
    }

    /**
     * Hashes each file in the layouts folder whose suffix matches isWidget. Subfolders, such as
     * the hash-named folders that getLayoutInfo unpacks into, are skipped by the isFile check.
     * There is no try here, so a read failure reaches the caller.
     */
    fun getAllLayoutSha1s(context: Context, isWidget: Boolean): List<String> {
        val sha1List = mutableListOf<String>()
        val layoutPath = getLayoutFolderPath(context)

        val layoutFiles = File(layoutPath).listFiles()
        // listFiles returns null when the folder cannot be listed; null and an empty folder both
        // give the empty list.
        if (layoutFiles == null || layoutFiles.isEmpty()) return sha1List
        for (layoutFile in layoutFiles) {
            if (!layoutFile.isFile) continue
            val fileSuffix = MFile.getFileSuffix(layoutFile)

            if (isWidget) {
                if (fileSuffix == WIDGET_LAYOUT_FILE_SUFFIX) {
                    sha1List.add(MFile.createLayoutSha1(FileInputStream(layoutFile), true))
                }
            } else {
                if (fileSuffix == LAYOUT_FILE_SUFFIX) {
                    sha1List.add(MFile.createLayoutSha1(FileInputStream(layoutFile), false))
                }
            }
        }

        return sha1List
    }

    /**
     * Selects archives the same way as getAllLayoutSha1s, sorts them by last-modified time, then
     * reads each with getLayoutInfo, unpacking on first use. A file that fails is logged and left
     * out, so the result can be shorter than the file count.
     */
    fun getAllLayouts(context: Context, isWidget: Boolean): ArrayList<LayoutInfo> {
        val layouts = arrayListOf<LayoutInfo>()
        val layoutPath = getLayoutFolderPath(context)
        val layoutFiles = File(layoutPath).listFiles()

        val layoutFileList = arrayListOf<File>()

        if (layoutFiles == null || layoutFiles.isEmpty()) return layouts
        for (layoutFile in layoutFiles) {
            if (!layoutFile.isFile) continue
            val fileSuffix = MFile.getFileSuffix(layoutFile)
            if (isWidget) {
                if (fileSuffix == WIDGET_LAYOUT_FILE_SUFFIX) {
                    layoutFileList.add(layoutFile)
                }
            } else {
                if (fileSuffix == LAYOUT_FILE_SUFFIX) {
                    layoutFileList.add(layoutFile)
                }
            }
        }
        // Sorts oldest first. sortBy is stable, so files with equal times keep the order listFiles
        // gave.
        layoutFileList.sortBy { it.lastModified() }

        for (file in layoutFileList) {
            try {
                getLayoutInfo(
                    context = context,
                    layoutFile = file,
                    assetName = null,
                    uri = null,
                    isWidget = isWidget
                )?.let {
                    layouts.add(it)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return layouts
    }

    /**
     * Finds every saved archive whose hash equals sha1 by hashing each candidate file, so the cost
     * grows with the number of saved layouts. Several files with the same content all match and
     * are all returned.
     */
    fun getLayoutFiles(context: Context, sha1: String): List<File> {
        val layoutPath = getLayoutFolderPath(context)
        val layoutFiles = File(layoutPath).listFiles()
        // sha1 must not be empty, since last() throws NoSuchElementException on an empty string. A
        // hash ending in w is looked up among widget files; any other is looked up among full
        // layouts.
        val isWidget = sha1.last() == 'w'
        val targetFiles = mutableListOf<File>()

        if (layoutFiles == null || layoutFiles.isEmpty()) return targetFiles
        for (layoutFile in layoutFiles) {
            if (!layoutFile.isFile) continue
            val fileSuffix = MFile.getFileSuffix(layoutFile)
            if (isWidget) {
                if (fileSuffix == WIDGET_LAYOUT_FILE_SUFFIX && MFile.createLayoutSha1(FileInputStream(layoutFile), true) == sha1) {
                    targetFiles.add(layoutFile)
                }
            } else {
                if (fileSuffix == LAYOUT_FILE_SUFFIX && MFile.createLayoutSha1(FileInputStream(layoutFile), false) == sha1) {
                    targetFiles.add(layoutFile)
                }
            }
        }

        return targetFiles

    }
}
