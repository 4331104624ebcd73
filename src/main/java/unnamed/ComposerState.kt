package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.ui.platform.LocalConfiguration

/**
 * The Compose runtime's Composer under the names AppActivity's compiled-form render methods call. [call] is
 * the bridge into the composables written in Kotlin: the caller's composer runs them in place.
 */
@OptIn(InternalComposeApi::class)
class ComposerState(@JvmField val composer: Composer) {

    fun changedInstance(value: Any?): Boolean = composer.changedInstance(value)

    fun changedValue(value: Any?): Boolean = composer.changed(value)

    fun changedBoolean(value: Boolean): Boolean = composer.changed(value)

    fun changedLong(value: Long): Boolean = composer.changed(value)

    fun changedInt(value: Int): Boolean = composer.changed(value)

    /** The remembered slot, with Composer.Empty given as [ComposerConstants.empty], the sentinel AppActivity tests for. */
    fun rememberedValue(): Any? = composer.rememberedValue().let { if (it === Composer.Empty) ComposerConstants.empty else it }

    fun updateRememberedValue(value: Any?) = composer.updateRememberedValue(value)

    fun startRestartGroup(key: Int): Composer = composer.startRestartGroup(key)

    fun endRestartGroup(): RestartScope? = composer.endRestartGroup()?.let(::RestartScope)

    fun startReplaceGroup(key: Int) = composer.startReplaceGroup(key)

    fun endGroup(isNode: Boolean) = composer.endReplaceGroup()

    fun shouldExecute(flags: Int, parametersChanged: Boolean): Boolean = composer.shouldExecute(parametersChanged, flags)

    fun skipToGroupEnd() = composer.skipToGroupEnd()

    fun consume(key: LocalKey): Any? = composer.consume(key.local)

    /** Runs [content] with this composer, as the compiled call of a composable does. */
    @Suppress("UNCHECKED_CAST")
    fun <T> call(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(composer, 0)
}

class EmptyValue

object ComposerConstants {
    @JvmField
    val empty = EmptyValue()
}

/** The scope endRestartGroup gives: the runtime calls [updateScope], set afterwards, when the group recomposes. */
class RestartScope(scope: ScopeUpdateScope) {
    @JvmField
    var updateScope: ((Composer, Int) -> Unit)? = null

    init {
        scope.updateScope { composer, changed -> updateScope?.invoke(composer, changed) }
    }
}

class LocalKey(@JvmField val local: CompositionLocal<*>)

object AndroidLocals {
    @JvmField
    val localConfiguration = LocalKey(LocalConfiguration)
}
