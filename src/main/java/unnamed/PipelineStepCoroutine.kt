package unnamed

/**
 * Three-argument coroutine body: runs [delegate] on [value] and passes the result on to the
 * collector given to [c].
 *
 * [state]: 0 = start, 1 = waiting for [delegate], 2 = waiting for the collector.
 */
class PipelineStepCoroutine(
    @JvmField val delegate: f30,
    completion: pm?
) : cc1(3, completion), g30 {

    @JvmField
    var state: Int = 0

    @JvmField
    var upstream: h00? = null

    @JvmField
    var value: Any? = null

    override fun c(downstream: Any?, value: Any?, completion: Any?): Any? {
        val collector = downstream as h00?
        val continuation = completion as pm?
        val inst = PipelineStepCoroutine(delegate, continuation)
        // Each call runs on a new instance, so state starts at 0.
        inst.upstream = collector
        inst.value = value
        return inst.p(ki1.a)
    }

    override fun p(result: Any?): Any? {
        val suspension = gn.COROUTINE_SUSPENDED
        val downstream: h00?
        var input: Any? = result

        when (state) {
            0 -> {
                lw.W(result)
                downstream = upstream
                val pending = value
                // Kept in the field so branch 1 can reach the collector after the delegate
                // resumes.
                upstream = downstream
                state = 1

                input = delegate.d(pending, this)
                if (input === suspension) return suspension
            }
            1 -> {
                downstream = upstream
                lw.W(result)
            }
            // The collector already has the value; nothing is left to do.
            2 -> {
                lw.W(result)
                return ki1.a
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }

        // The collector is dropped before handing on; it must not be null, as the next step
        // asserts.
        upstream = null
        state = 2

        if (downstream!!.j(input, this) === suspension) return suspension
        return ki1.a
    }
}
