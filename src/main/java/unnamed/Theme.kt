/*
 * Turns the packed colour longs and default masks that AppActivity passes into Material3 colour
 * schemes. It also supplies the other pieces the theme needs: packed system and dynamic-palette
 * colours, three preset schemes, one shared typography and a MaterialTheme wrapper.
 * ColorSchemes.dark and light only gather their 44 arguments into an array. They hand it to build,
 * together with the masks and the library's default scheme, and build copies each role either from
 * the array or from that default. Colours travel as Long throughout; packed and the Color(ULong)
 * constructor convert both ways without losing bits.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.graphics.Color

/** Material3's ColorScheme, as AppActivity hands it to [ThemeWrapper]. */
class ThemeColors(@JvmField val scheme: ColorScheme)

/**
 * darkColorScheme and lightColorScheme in compiled form: 44 packed colours (all roles but the four error
 * ones, which keep their defaults), then the default masks. Bit i of [mask] (i - 32 of [mask2]) leaves
 * parameter i of the full 48-role list at its default, as darkColorScheme's own default handling does.
 */
object ColorSchemes {
    /**
     * The argument order must match the array order below and the indexes build passes to color.
     * Adding or moving a role means changing all three together.
     */
    @JvmStatic
    fun dark(
        primary: Long,
        onPrimary: Long,
        primaryContainer: Long,
        onPrimaryContainer: Long,
        inversePrimary: Long,
        secondary: Long,
        onSecondary: Long,
        secondaryContainer: Long,
        onSecondaryContainer: Long,
        tertiary: Long,
        onTertiary: Long,
        tertiaryContainer: Long,
        onTertiaryContainer: Long,
        background: Long,
        onBackground: Long,
        surface: Long,
        onSurface: Long,
        surfaceVariant: Long,
        onSurfaceVariant: Long,
        surfaceTint: Long,
        inverseSurface: Long,
        inverseOnSurface: Long,
        outline: Long,
        outlineVariant: Long,
        scrim: Long,
        surfaceBright: Long,
        surfaceContainer: Long,
        surfaceContainerHigh: Long,
        surfaceContainerHighest: Long,
        surfaceContainerLow: Long,
        surfaceContainerLowest: Long,
        surfaceDim: Long,
        primaryFixed: Long,
        primaryFixedDim: Long,
        onPrimaryFixed: Long,
        onPrimaryFixedVariant: Long,
        secondaryFixed: Long,
        secondaryFixedDim: Long,
        onSecondaryFixed: Long,
        onSecondaryFixedVariant: Long,
        tertiaryFixed: Long,
        tertiaryFixedDim: Long,
        onTertiaryFixed: Long,
        onTertiaryFixedVariant: Long,
        mask: Int,
        mask2: Int
    ) = build(darkColorScheme(), longArrayOf(primary, onPrimary, primaryContainer, onPrimaryContainer, inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, surfaceTint, inverseSurface, inverseOnSurface, outline, outlineVariant, scrim, surfaceBright, surfaceContainer, surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow, surfaceContainerLowest, surfaceDim, primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant), mask, mask2)

    /**
     * Same layout as dark; only the defaults differ, because they are taken from lightColorScheme.
     */
    @JvmStatic
    fun light(
        primary: Long,
        onPrimary: Long,
        primaryContainer: Long,
        onPrimaryContainer: Long,
        inversePrimary: Long,
        secondary: Long,
        onSecondary: Long,
        secondaryContainer: Long,
        onSecondaryContainer: Long,
        tertiary: Long,
        onTertiary: Long,
        tertiaryContainer: Long,
        onTertiaryContainer: Long,
        background: Long,
        onBackground: Long,
        surface: Long,
        onSurface: Long,
        surfaceVariant: Long,
        onSurfaceVariant: Long,
        surfaceTint: Long,
        inverseSurface: Long,
        inverseOnSurface: Long,
        outline: Long,
        outlineVariant: Long,
        scrim: Long,
        surfaceBright: Long,
        surfaceContainer: Long,
        surfaceContainerHigh: Long,
        surfaceContainerHighest: Long,
        surfaceContainerLow: Long,
        surfaceContainerLowest: Long,
        surfaceDim: Long,
        primaryFixed: Long,
        primaryFixedDim: Long,
        onPrimaryFixed: Long,
        onPrimaryFixedVariant: Long,
        secondaryFixed: Long,
        secondaryFixedDim: Long,
        onSecondaryFixed: Long,
        onSecondaryFixedVariant: Long,
        tertiaryFixed: Long,
        tertiaryFixedDim: Long,
        onTertiaryFixed: Long,
        onTertiaryFixedVariant: Long,
        mask: Int,
        mask2: Int
    ) = build(lightColorScheme(), longArrayOf(primary, onPrimary, primaryContainer, onPrimaryContainer, inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, surfaceTint, inverseSurface, inverseOnSurface, outline, outlineVariant, scrim, surfaceBright, surfaceContainer, surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow, surfaceContainerLowest, surfaceDim, primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant), mask, mask2)

    /**
     * Returns a copy of defaults in which each role whose mask bit is clear takes the array's
     * colour. The four error roles are never named in the copy, so they always keep the default
     * scheme's values.
     */
    private fun build(defaults: ColorScheme, colors: LongArray, mask: Int, mask2: Int): ThemeColors {
        // The index counts places in the 44-colour array, while the mask bits count places in the
        // 48-role list, so the index must be mapped before a bit is tested.
        fun color(index: Int, default: Color): Color {
            // The error roles sit at parameters 22 to 25 of the full list.
            val parameter = if (index < 22) index else index + 4
            // Bits 0 to 31 live in mask and bits 32 to 47 in mask2. For example, outline at index
            // 22 becomes parameter 26 and tests bit 26 of mask. surfaceContainerHighest at index
            // 28 becomes 32 and tests bit 0 of mask2, and the last role, index 43, tests bit 15.
            // shr and and are infix calls of equal rank, so the shift runs first.
            val defaulted = if (parameter < 32) mask shr parameter and 1 else mask2 shr (parameter - 32) and 1
            // A set bit wins even when the array holds a colour at that place; with both masks 0,
            // every role comes from the array. The Long goes back through toULong, so the bits
            // that packed() produced are read unchanged.
            return if (defaulted != 0) default else Color(colors[index].toULong())
        }
        // Each number below must stay in the array order of dark and light. A swapped index would
        // give one role another role's colour without raising any error.
        return ThemeColors(
            defaults.copy(
            primary = color(0, defaults.primary),
            onPrimary = color(1, defaults.onPrimary),
            primaryContainer = color(2, defaults.primaryContainer),
            onPrimaryContainer = color(3, defaults.onPrimaryContainer),
            inversePrimary = color(4, defaults.inversePrimary),
            secondary = color(5, defaults.secondary),
            onSecondary = color(6, defaults.onSecondary),
            secondaryContainer = color(7, defaults.secondaryContainer),
            onSecondaryContainer = color(8, defaults.onSecondaryContainer),
            tertiary = color(9, defaults.tertiary),
            onTertiary = color(10, defaults.onTertiary),
            tertiaryContainer = color(11, defaults.tertiaryContainer),
            onTertiaryContainer = color(12, defaults.onTertiaryContainer),
            background = color(13, defaults.background),
            onBackground = color(14, defaults.onBackground),
            surface = color(15, defaults.surface),
            onSurface = color(16, defaults.onSurface),
            surfaceVariant = color(17, defaults.surfaceVariant),
            onSurfaceVariant = color(18, defaults.onSurfaceVariant),
            surfaceTint = color(19, defaults.surfaceTint),
            inverseSurface = color(20, defaults.inverseSurface),
            inverseOnSurface = color(21, defaults.inverseOnSurface),
            outline = color(22, defaults.outline),
            outlineVariant = color(23, defaults.outlineVariant),
            scrim = color(24, defaults.scrim),
            surfaceBright = color(25, defaults.surfaceBright),
            surfaceContainer = color(26, defaults.surfaceContainer),
            surfaceContainerHigh = color(27, defaults.surfaceContainerHigh),
            surfaceContainerHighest = color(28, defaults.surfaceContainerHighest),
            surfaceContainerLow = color(29, defaults.surfaceContainerLow),
            surfaceContainerLowest = color(30, defaults.surfaceContainerLowest),
            surfaceDim = color(31, defaults.surfaceDim),
            primaryFixed = color(32, defaults.primaryFixed),
            primaryFixedDim = color(33, defaults.primaryFixedDim),
            onPrimaryFixed = color(34, defaults.onPrimaryFixed),
            onPrimaryFixedVariant = color(35, defaults.onPrimaryFixedVariant),
            secondaryFixed = color(36, defaults.secondaryFixed),
            secondaryFixedDim = color(37, defaults.secondaryFixedDim),
            onSecondaryFixed = color(38, defaults.onSecondaryFixed),
            onSecondaryFixedVariant = color(39, defaults.onSecondaryFixedVariant),
            tertiaryFixed = color(40, defaults.tertiaryFixed),
            tertiaryFixedDim = color(41, defaults.tertiaryFixedDim),
            onTertiaryFixed = color(42, defaults.onTertiaryFixed),
            onTertiaryFixedVariant = color(43, defaults.onTertiaryFixedVariant)
            )
        )
    }
}

/**
 * Colours are resolved through Context.getColor, so they follow that context's current resources
 * and theme. An unknown id throws Resources.NotFoundException.
 */
object SystemColors {
    /** A colour resource as a packed Compose colour. */
    @JvmStatic
    fun color(context: Context, id: Int): Long = Color(context.getColor(id)).packed()
}

/**
 * Keeps Color's 64-bit packed form as a signed Long, which may be negative when the high bits are
 * set. Color(value.toULong()) gives back the same colour.
 */
internal fun Color.packed(): Long = value.toLong()

/** The dynamic tonal palette's colours by the roles AppActivity builds its API 31-33 schemes from. */
class DynamicPalette(light: ColorScheme, dark: ColorScheme) {
    // Every field is read once, when the palette is constructed, so a later change to either
    // scheme does not reach it.
    @JvmField val darkInverseOnSurface = dark.inverseOnSurface.packed()
    @JvmField val darkOnPrimary = dark.onPrimary.packed()
    @JvmField val darkOnSecondary = dark.onSecondary.packed()
    @JvmField val darkOnSurface = dark.onSurface.packed()
    @JvmField val darkOnSurfaceVariant = dark.onSurfaceVariant.packed()
    @JvmField val darkOnTertiary = dark.onTertiary.packed()
    @JvmField val darkOutline = dark.outline.packed()
    @JvmField val darkSurface = dark.surface.packed()
    @JvmField val darkSurfaceBright = dark.surfaceBright.packed()
    @JvmField val darkSurfaceContainer = dark.surfaceContainer.packed()
    @JvmField val darkSurfaceContainerHigh = dark.surfaceContainerHigh.packed()
    @JvmField val darkSurfaceContainerHighest = dark.surfaceContainerHighest.packed()
    @JvmField val darkSurfaceContainerLowest = dark.surfaceContainerLowest.packed()
    @JvmField val darkSurfaceVariant = dark.surfaceVariant.packed()
    @JvmField val lightInverseOnSurface = light.inverseOnSurface.packed()
    @JvmField val lightOnPrimary = light.onPrimary.packed()
    @JvmField val lightOnSecondary = light.onSecondary.packed()
    @JvmField val lightOnSurface = light.onSurface.packed()
    @JvmField val lightOnTertiary = light.onTertiary.packed()
    @JvmField val lightOutline = light.outline.packed()
    @JvmField val lightPrimary = light.primary.packed()
    @JvmField val lightSecondary = light.secondary.packed()
    @JvmField val lightSurface = light.surface.packed()
    @JvmField val lightSurfaceContainer = light.surfaceContainer.packed()
    @JvmField val lightSurfaceContainerHigh = light.surfaceContainerHigh.packed()
    @JvmField val lightSurfaceContainerLow = light.surfaceContainerLow.packed()
    @JvmField val lightSurfaceContainerLowest = light.surfaceContainerLowest.packed()
    @JvmField val lightSurfaceDim = light.surfaceDim.packed()
    @JvmField val lightTertiary = light.tertiary.packed()
    // From here on the fields have no light or dark prefix, and all of them come from the light
    // scheme.
    @JvmField val onPrimaryFixed = light.onPrimaryFixed.packed()
    @JvmField val onPrimaryFixedVariant = light.onPrimaryFixedVariant.packed()
    @JvmField val onSecondaryFixed = light.onSecondaryFixed.packed()
    @JvmField val onSecondaryFixedVariant = light.onSecondaryFixedVariant.packed()
    @JvmField val onTertiaryFixed = light.onTertiaryFixed.packed()
    @JvmField val onTertiaryFixedVariant = light.onTertiaryFixedVariant.packed()
    @JvmField val primaryFixed = light.primaryFixed.packed()
    @JvmField val primaryFixedDim = light.primaryFixedDim.packed()
    @JvmField val scrim = light.scrim.packed()
    @JvmField val secondaryFixed = light.secondaryFixed.packed()
    @JvmField val secondaryFixedDim = light.secondaryFixedDim.packed()
    @JvmField val tertiaryFixed = light.tertiaryFixed.packed()
    @JvmField val tertiaryFixedDim = light.tertiaryFixedDim.packed()
}

/** The app's fixed schemes: themeMode 1 light, 2 dark, 3 alternate (amber on black). */
object PresetSchemes {
    /**
     * Roles not named here keep lightColorScheme's defaults.
     */
    @JvmField
    val light = ThemeColors(
        lightColorScheme(
            primary = Color(0xFF00695C),
            primaryContainer = Color(0xFFA7F3E6),
            onPrimaryContainer = Color(0xFF00201B),
            secondary = Color(0xFF4A635E),
            tertiary = Color(0xFF45617A)
        )
    )

    /**
     * Roles not named here keep darkColorScheme's defaults.
     */
    @JvmField
    val dark = ThemeColors(
        darkColorScheme(
            primary = Color(0xFF8BD6C9),
            onPrimary = Color(0xFF003731),
            primaryContainer = Color(0xFF005048),
            onPrimaryContainer = Color(0xFFA7F3E6),
            secondary = Color(0xFFB1CCC6),
            tertiary = Color(0xFFADCAE6)
        )
    )

    /**
     * This is also a dark scheme, so every role not named here, the error roles among them,
     * follows darkColorScheme. Background and surface are both Color.Black.
     */
    @JvmField
    val alternate = ThemeColors(
        darkColorScheme(
            primary = Color(0xFFFFB300),
            onPrimary = Color(0xFF281900),
            primaryContainer = Color(0xFF5C4100),
            onPrimaryContainer = Color(0xFFFFDEA6),
            secondary = Color(0xFFFFCC80),
            background = Color.Black,
            onBackground = Color(0xFFFFE0B2),
            surface = Color.Black,
            onSurface = Color(0xFFFFE0B2),
            surfaceVariant = Color(0xFF3A3020),
            onSurfaceVariant = Color(0xFFE0C9A6),
            surfaceContainerHighest = Color(0xFF2E2618)
        )
    )
}

/**
 * One Typography with Material3's default styles, created once and shared by every caller.
 */
object AppTypography {
    @JvmField
    val typography = Typography()
}

/**
 * Builds the theme inside the block handed to composer.call.
 */
object ThemeWrapper {
    /** MaterialTheme around [content]; null [shapes] keeps the theme's default shapes. */
    @JvmStatic
    fun apply(colors: ThemeColors, shapes: Shapes?, typography: Typography, content: ComposableLambda, composer: ComposerState, changed: Int) =
        composer.call {
            // MaterialTheme.shapes is read inside the composition, so it gives the shapes of any
            // enclosing MaterialTheme, or Material3's defaults when there is none. The content
            // lambda is invoked with the current composer and 0 as its changed flags.
            MaterialTheme(colors.scheme, shapes ?: MaterialTheme.shapes, typography) { content.invoke(currentComposer, 0) }
        }
}
