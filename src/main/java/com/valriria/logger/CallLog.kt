/*
 * Forwards debug, warning and error messages to Android's Log under the given tag.
 */
package com.valriria.logger

import android.util.Log

object CallLog {
    fun d(tag: String, message: String) = Log.d(tag, message)
    fun w(tag: String, message: String) = Log.w(tag, message)
    fun e(tag: String, message: String) = Log.e(tag, message)
}
