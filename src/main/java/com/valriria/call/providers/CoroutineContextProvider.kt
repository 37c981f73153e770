package com.valriria.call.providers

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * The context every Call's scope runs on. It holds no Job, so each scope cancels only its own
 * coroutines. One thread at a time, so a call's state changes never interleave.
 */
object CoroutineContextProvider {
    var default: CoroutineContext = Dispatchers.Default.limitedParallelism(1)
}
