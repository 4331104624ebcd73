/*
 * Runs one call on owner under a Boolean flag and wraps what it gives with a code, which is
 * attempt unless a counter is read. invoke casts the flag, and createBody builds a fresh instance
 * of the same variant that stores it; the new instance's body does the work. The flag, and any
 * value waiting for the counter, are stored in fields before each suspending call, because the
 * body's locals do not survive a suspension.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Two-argument coroutine body taking a flag.
 *
 * Variant 0 pairs the outcome of [Wrapper.handle] with the flag; when that call throws, the
 * failure is wrapped instead, with a code taken from [Wrapper.counter] while the flag is set.
 * The other variant wraps the value of [Wrapper.load] with its hash and a code, again taken
 * from [Wrapper.counter] while the flag is set.
 *
 * [state]: 0 = start, 1 = waiting for the owner's call, 2 = waiting for the counter.
 */
class SuspendWrapperCoroutine(
    @JvmField val owner: Wrapper,
    @JvmField val attempt: Int,
    completion: Continuation<Any?>?,
    @JvmField val variant: Int
) : CoroutineBody(2, completion), (Any?, Any?) -> Any? {

    @JvmField
    var state: Int = 0

    @JvmField
    var flag: Boolean = false

    @JvmField
    var pending: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        // A null value fails this cast, so a flag must be given.
        val flagValue = value as Boolean
        val continuation = completion as Continuation<Any?>?
        return when (variant) {
            0 -> (createBody(continuation, flagValue) as SuspendWrapperCoroutine).invokeBody(Unit)
            else -> (createBody(continuation, flagValue) as SuspendWrapperCoroutine).invokeBody(Unit)
        }
    }

    override fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (variant) {
            0 -> {
                val inst = SuspendWrapperCoroutine(owner, attempt, completion, 0)
                inst.flag = value as Boolean
                inst
            }
            else -> {
                val inst = SuspendWrapperCoroutine(owner, attempt, completion, 1)
                inst.flag = value as Boolean
                inst
            }
        }
    }

    override fun invokeBody(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        var current = result
        when (variant) {
            0 -> {
                val flagValue: Boolean
                var outcome: Outcome? = null
                var failure: Throwable? = null
                when (state) {
                    0 -> {
                        throwOnFailure(current)
                        flagValue = flag
                        try {
                            // Writing the flag back before handle keeps it for the state 1 and 2
                            // branches, which read it from the field after a resume.
                            flag = flagValue
                            state = 1
                            // Any throw from handle is caught into failure instead of leaving the
                            // body.
                            current = Wrapper.handle(owner, flagValue, this)
                            if (current === suspended) {
                                return suspended
                            }
                            outcome = current as Outcome?
                        } catch (thrown: Throwable) {
                            failure = thrown
                        }
                    }
                    1 -> {
                        flagValue = flag
                        try {
                            // Checking the resumed result inside the try means anything it throws
                            // becomes a failed outcome too.
                            throwOnFailure(current)
                            outcome = current as Outcome?
                        } catch (thrown: Throwable) {
                            failure = thrown
                        }
                    }
                    2 -> {
                        flagValue = flag
                        // The caught throwable was parked in pending before the counter call.
                        val thrown = pending as Throwable
                        throwOnFailure(current)
                        val code = (current as Number).toInt()
                        return FlaggedOutcome(FailedOutcome(thrown, code), flagValue)
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }

                // A failed call becomes a failed outcome carrying a code.
                val caught = failure
                // Example: with attempt 3 and the flag clear, a thrown error becomes
                // FailedOutcome(error, 3). With the flag set, the code is the counter's next value
                // instead.
                if (caught != null) {
                    var code = attempt
                    if (flagValue) {
                        val counter = owner.counter()
                        pending = caught
                        flag = flagValue
                        state = 2
                        // Whatever counter.next returns is taken as a Number, and its Int value
                        // becomes the code.
                        val counted: Any? = counter.next()
                        if (counted === suspended) {
                            return suspended
                        }
                        code = (counted as Number).toInt()
                    }
                    outcome = FailedOutcome(caught, code)
                }
                // On success, outcome is the result of handle, which may be null, and the flag is
                // carried along with it.
                return FlaggedOutcome(outcome, flagValue)
            }
            else -> {
                // attempt is the code unless the counter is read.
                var code = attempt
                val value: Any?
                val flagValue: Boolean
                when (state) {
                    0 -> {
                        throwOnFailure(current)
                        flagValue = flag
                        flag = flagValue
                        state = 1
                        // Unlike variant 0, nothing here catches a throw from load, so it leaves
                        // the body.
                        current = owner.load(this)
                        if (current === suspended) {
                            return suspended
                        }
                        value = current
                    }
                    1 -> {
                        flagValue = flag
                        throwOnFailure(current)
                        value = current
                    }
                    2 -> {
                        value = pending
                        throwOnFailure(current)
                        code = (current as Number).toInt()
                        // The counter has already been read.
                        flagValue = false
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                if (flagValue) {
                    val counter = owner.counter()
                    // Parking the loaded value in pending lets state 2 rebuild the result after
                    // the counter resumes.
                    pending = value
                    state = 2
                    val counted: Any? = counter.next()
                    if (counted === suspended) {
                        return suspended
                    }
                    code = (counted as Number).toInt()
                }
                // A null value hashes to 0. For example, a String loaded with the flag clear and
                // attempt 2 gives its hashCode, code 2 and the string itself.
                return HashedResult(value?.hashCode() ?: 0, code, value)
            }
        }
    }
}
