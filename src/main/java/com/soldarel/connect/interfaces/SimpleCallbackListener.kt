package com.soldarel.connect.interfaces

/**
 * Hands a value back to whoever registered for it.
 */
interface SimpleCallbackListener<T> {
    fun setData(data: T)
}
