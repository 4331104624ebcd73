/*
 * Connects AppActivity's compiled-form code to Compose and to its view model. ComposeHostView
 * keeps a ComposableBlock in snapshot state and renders it. ContentLambda and
 * StopwatchRestartLambda re-enter AppActivity's render methods, wrapping each Composer in a
 * ComposerState. LazyViewModel passes the producer lambdas to ViewModelLazy and casts their
 * results to the types it needs. The small objects expose view-tree lookups, the dynamic Material
 * 3 color schemes and default layout parameters as static calls.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import com.soldeto.composeStopwatch.AppActivity
import kotlin.reflect.KClass

open class BaseActivity : ComponentActivity()

/** A composable lambda made from a compiled-form body, as the Compose compiler makes one. */
class ComposableBlock(key: Int, block: Any, tracked: Boolean) : (Composer, Int) -> Unit {
    /**
     * The key identifies the group the body runs in. With tracked true, the lambda records the
     * scopes that call it so they can be recomposed.
     */
    private val lambda = composableLambdaInstance(key, tracked, block)

    override fun invoke(composer: Composer, changed: Int) {
        lambda.invoke(composer, changed)
    }
}

/** The view that hosts the activity's composition; ComposeView itself is final. */
class ComposeHostView(context: Context) : AbstractComposeView(context) {
    /**
     * Snapshot state, so assigning a new block after the composition exists recomposes Content
     * with it. Null renders nothing.
     */
    private val content = mutableStateOf<ComposableBlock?>(null)

    @Composable
    override fun Content() {
        // A changed value of 0 tells the block nothing about its parameters, so it does not skip.
        content.value?.invoke(currentComposer, 0)
    }

    fun setContent(block: ComposableBlock) {
        content.value = block
        // createComposition needs an attached view. A detached view composes its content when it
        // is attached.
        if (isAttachedToWindow) createComposition()
    }
}

object ContentLayout {
    @JvmField
    val defaultParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

object LifecycleUtils {
    @JvmStatic
    fun findLifecycleOwner(view: View) = view.findViewTreeLifecycleOwner()
}

object AndroidUtils {
    @JvmStatic
    fun findSavedStateRegistryOwner(view: View) = view.findViewTreeSavedStateRegistryOwner()

    @JvmStatic
    fun dynamicPalette(context: Context) = DynamicPalette(dynamicLightColorScheme(context), dynamicDarkColorScheme(context))
}

/**
 * The activity's content. Built with the activity alone it is the setContent body; built with flags it is
 * the restart of renderContent, which runs again with those flags, forced.
 */
class ContentLambda private constructor(@JvmField val activity: AppActivity, @JvmField val changedFlags: Int, @JvmField val restart: Boolean) :
    (Composer, Int) -> Unit {

    constructor(activity: AppActivity) : this(activity, 0, false)

    constructor(activity: AppActivity, changedFlags: Int) : this(activity, changedFlags, true)

    override fun invoke(composer: Composer, changed: Int) {
        // The restart form ORs in bit 1, the force flag, so renderContent runs even when nothing
        // changed. Otherwise, changed bits 0-1 equal to 2 (parameters unchanged) while the
        // composer is skipping mean the content is skipped.
        when {
            restart -> activity.renderContent(changedFlags or 1, ComposerState(composer))
            (changed and 3) == 2 && composer.skipping -> composer.skipToGroupEnd()
            else -> activity.renderContent(0, ComposerState(composer))
        }
    }
}

/** The restart of renderStopwatch: the same arguments again, forced. */
class StopwatchRestartLambda(
    @JvmField val activity: AppActivity,
    @JvmField val serviceMode: Boolean,
    @JvmField val started: Boolean,
    @JvmField val running: Boolean,
    @JvmField val elapsedTime: Long,
    @JvmField val displayTime: Long,
    @JvmField val laps: List<*>,
    @JvmField val lapTime: Long,
    @JvmField val changedFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The arguments are those captured when the restart scope was set up. ORing in 1 forces
        // the call to run instead of skipping; for example, saved flags of 6 become 7.
        activity.renderStopwatch(serviceMode, started, running, elapsedTime, displayTime, laps, lapTime, ComposerState(composer),
            changedFlags or 1)
    }
}

/** The activity's view model, created on first use by ViewModelLazy from the producers AppActivity gives. */
@Suppress("UNCHECKED_CAST")
class LazyViewModel(viewModelClass: KClass<out ViewModel>, storeProducer: () -> Any, factoryProducer: () -> Any, extrasProducer: () -> Any) :
    Lazy<ViewModel> by ViewModelLazy(
        viewModelClass as KClass<ViewModel>,
        { storeProducer() as ViewModelStore },
        { factoryProducer() as ViewModelProvider.Factory },
        { extrasProducer() as CreationExtras }
    )

object ClassReferences {
    // Gives ViewModelLazy the KClass it expects for a Java class.
    @JvmStatic
    fun classOf(type: Class<out ViewModel>): KClass<out ViewModel> = type.kotlin
}

/** 0: the activity's ViewModelStore; 1: its default creation extras. */
class ViewModelOwnerLambda(@JvmField val variant: Int, @JvmField val activity: ComponentActivity) : () -> Any {
    /**
     * Variant 0 gives the store and any other value gives the default creation extras. Both are
     * read from the activity only when ViewModelLazy first resolves the view model.
     */
    override fun invoke(): Any = if (variant == 0) activity.viewModelStore else activity.defaultViewModelCreationExtras
}

class ViewModelFactoryLambda(@JvmField val activity: ComponentActivity, @JvmField val variant: Int) : () -> Any {
    /**
     * The factory that ViewModelLazy uses when the store holds no view model of this class yet.
     */
    override fun invoke(): Any = activity.defaultViewModelProviderFactory
}
