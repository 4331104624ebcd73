/*
 * Checks that each theme choice reaches the drawn colours. It reads the colour in which the
 * settings button's text is laid out, and compares it with the preset schemes or with the
 * platform's dynamic colours. A reflection test calls ColorSchemes.dark directly to show that a
 * mask bit keeps a colour's default instead of the value passed in.
 */
package com.soldeto.composeStopwatch

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ColorSchemes
import unnamed.PresetSchemes
import unnamed.ThemeColors

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /** The colour the settings button's text is drawn in: the theme's primary colour. */
    private fun Host.buttonColor(): Color {
        // Takes the first unmerged node with a word ending in "ettings", which matches both the
        // capitalised and the lower-case form.
        val node = nodes(merged = false).first { with(this) { it.words() }.any { word -> word.endsWith("ettings") } }
        val results = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the layout of the node's text, and
        // that layout's style carries the colour.
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.single().layoutInput.style.color
    }

    private fun system(id: Int) = Color(RuntimeEnvironment.getApplication().getColor(id))

    @Test
    fun eachThemeColoursTheScreen() {
        val host = Host()
        host.tap("Settings")
        // Each tap switches the theme and the colour is read straight after, so the four results
        // follow the order of the taps.
        val chosen = listOf("Light", "Dark", "Amber", "System").map {
            host.tap(it)
            host.buttonColor()
        }
        val expected = listOf(PresetSchemes.light, PresetSchemes.dark, PresetSchemes.alternate).map { it.scheme.primary } +
            system(android.R.color.system_primary_light)
        assertEquals(expected, chosen)
    }

    @Test
    fun systemThemeFollowsNightModeWithDynamicColours() {
        val host = Host()
        // In night mode, System takes the dark dynamic primary instead.
        host.night()
        assertEquals(system(android.R.color.system_primary_dark), host.buttonColor())
    }

    @Test
    fun aMaskedColourKeepsItsDefault() {
        val dark = ColorSchemes::class.java.methods.first { it.name == "dark" }
        // Finds dark by name and invokes it statically with 44 colour values, all red, followed by
        // the mask and a final 0.
        val scheme = { mask: Int -> (dark.invoke(null, *Array<Any>(44) { Color.Red.value.toLong() }, mask, 0) as ThemeColors).scheme }
        assertEquals(Color.Red, scheme(0).scrim)
        // Setting mask bit 28 leaves scrim at its default Black while primary still takes red, so
        // the mask acts on one colour at a time.
        assertEquals(Color.Black, scheme(1 shl 28).scrim)
        assertEquals(Color.Red, scheme(1 shl 28).primary)
    }
}
