package com.valriria.call

/**
 * How a pending event is sent once the session exists: Suspend finishes before the next event,
 * Async runs on its own.
 */
enum class ProcessingStrategy { Suspend, Async }
