/*
 * Writes debug logs under one fixed tag, building each message from the lambda and adding a
 * leading newline.
 */
package com.pelnenex

import android.util.Log

inline fun logD(messageLambda: () -> String) {
    Log.d("InAppLog", "\n${messageLambda.invoke()}")
}
