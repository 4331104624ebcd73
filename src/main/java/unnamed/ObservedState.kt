package unnamed

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import kotlinx.coroutines.flow.Flow

/**
 * A Compose State as AppActivity reads it. Two of them are equal when they hold the same state, so the
 * callbacks AppActivity keys on them are kept across recompositions.
 */
open class ObservedState(@JvmField val state: State<*>) {
    open val value: Any? get() = state.value

    override fun equals(other: Any?) = other is ObservedState && other.state === state

    override fun hashCode() = state.hashCode()
}

class MutableObservedState(state: State<*>) : ObservedState(state) {
    @Suppress("UNCHECKED_CAST")
    override var value: Any?
        get() = state.value
        set(value) {
            (state as MutableState<Any?>).value = value
        }
}

/** A stopwatch stream: LiveData, whose value is null before the first is set. */
class StateStream<T> : MutableLiveData<T>()

/** A setting read from the preferences DataStore. */
class SettingStream(flow: Flow<Any?>) : Flow<Any?> by flow

object StateUtils {
    /** Subscribes the composition to a stopwatch stream or a setting; [initial] stands until the first value. */
    @JvmStatic
    fun collectAsState(source: Any, initial: Any?, composer: ComposerState, changed: Int): MutableObservedState =
        MutableObservedState(composer.call { collect(source, initial) })

    @Composable
    @Suppress("UNCHECKED_CAST")
    private fun collect(source: Any, initial: Any?): State<*> =
        if (source is LiveData<*>) (source as LiveData<Any?>).observeAsState(initial) else (source as Flow<Any?>).collectAsState(initial)

    @JvmStatic
    fun mutableStateOf(value: Any?) = MutableObservedState(androidx.compose.runtime.mutableStateOf(value))

    @JvmStatic
    fun findViewModelStoreOwner(view: View) = view.findViewTreeViewModelStoreOwner()
}
