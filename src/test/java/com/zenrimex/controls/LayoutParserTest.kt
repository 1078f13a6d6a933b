package com.zenrimex.controls

import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCDSUSensor
import com.zenrimex.core.ui.components.MCJoyStick
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCSensor
import com.zenrimex.core.ui.components.MCSlider
import com.zenrimex.core.ui.main.MCRatioLayoutPage
import com.zenrimex.devices.DSUControllerInput
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.devices.X360ControllerInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The layout file format (.mlo: a zip of layout.xml and res/drawable) as LayoutParser writes and reads it. */
@RunWith(RobolectricTestRunner::class)
class LayoutParserTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun aSerializedLayoutReadsBackWithTheSameControls() {
        val page = MCRatioLayoutPage().apply {
            name = "main"
            controlList.add(MCButton().apply {
                mx = 0.1f; my = 0.2f; mWidth = 0.15f; mHeight = 0.25f; text = "A"
                downInputs.addAll(listOf(X360ControllerInput(0, 0, 12).apply { playerID = 1 }, KeyboardInput(0, 4)))
                upInputs.addAll(listOf(X360ControllerInput(0, 1, 12).apply { playerID = 1 }, KeyboardInput(1, 4)))
                script.value = "click(kb_a);"
            })
            controlList.add(MCJoyStick().apply { mx = 0.5f; my = 0.5f; mWidth = 0.3f; mHeight = 0.4f; yAxisType.value = 10 })
            controlList.add(MCSlider().apply {
                mx = 0.7f; my = 0.1f; mWidth = 0.2f; mHeight = 0.1f; axisType.intValue = 1; isAutoReset = false; setInitPos(-0.5f)
            })
            controlList.add(MCSensor().apply { mx = 0.3f; my = 0.6f; mWidth = 0.1f; mHeight = 0.1f; xAxisDevice.intValue = 2 })
            controlList.add(MCDSUSensor().apply { mx = 0.8f; my = 0.8f; mWidth = 0.1f; mHeight = 0.1f; isInitialEnable = true })
            controlList.add(MCPhysicalButton().apply {
                keyCode = 96
                downInputs.add(DSUControllerInput(DSUControllerInput.KEY_TYPE_BUTTON, 0, 13))
                upInputs.add(DSUControllerInput(DSUControllerInput.KEY_TYPE_BUTTON, 1, 13))
            })
        }
        val second = MCRatioLayoutPage().apply { name = "second"; pageType = 1 }
        val file = LayoutParser.serialize(context, false, listOf(page, second), "landscape", "Pad", null,
            "me", "two pages", "me@example.org", 1080f, 720f, "true")
        assertTrue(file.name, file.name.endsWith(".mlo"))

        val info = LayoutParser.getLayoutInfo(context, file, null, null, false)!!
        assertEquals(listOf("Pad", "landscape", "me", "two pages"), listOf(info.name, info.orientation, info.author, info.description))
        val pages = LayoutParser.getMCPageList(context, LayoutParser.getLayoutFolderPath(context) + info.sha1, DeviceManagement())
        // the second page has no controls element content but still stands as a page
        assertEquals(listOf(page, second), pages)
        assertEquals(listOf(page.controlList.map { it::class }, emptyList()), pages.map { p -> p.controlList.map { it::class } })
    }

    @Test
    fun olderFormatsReadAsOnePageAndPercentResetPositions() {
        val slider = """<slider><shape left="0.1" top="0.1" width="0.2" height="0.1"/><axis device="9" type="1"/>""" +
            """<isAutoReset autoRestPos="50">1</isAutoReset></slider>"""
        // 1.1: controls straight under <layout>, no pages
        val flat = pages("1.1", "<controls>$slider<button><shape left=\"0.5\" top=\"0.5\" width=\"0.1\" height=\"0.1\"/></button></controls>")
        assertEquals(1, flat.size)
        assertEquals(listOf(MCSlider::class, MCButton::class), flat[0].controlList.map { it::class })
        // up to 1.2 the reset position is a percentage, from 1.3 on a fraction
        assertEquals(0.5f, (pages("1.2", "<page name=\"p\" type=\"0\"><controls>$slider</controls></page>")[0].controlList[0] as MCSlider).autoResetPos)
        val fraction = pages("1.3", "<page name=\"p\" type=\"0\"><controls>${slider.replace("\"50\"", "\"0.25\"")}</controls></page>")
        assertEquals(0.25f, (fraction[0].controlList[0] as MCSlider).curProgress)
        assertEquals("p", fraction[0].name)
    }

    private fun pages(version: String, body: String): List<MCRatioLayoutPage> {
        val folder = File(context.cacheDir, "layout$version").apply { mkdirs() }
        File(folder, "layout.xml").writeText("<layout version=\"$version\" name=\"old\" orientation=\"portrait\">$body</layout>")
        return LayoutParser.getMCPageList(context, folder.path, DeviceManagement())
    }
}
