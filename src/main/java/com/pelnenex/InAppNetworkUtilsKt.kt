/*
 * Timeouts in seconds, shared by the HTTP client's connect and read limits.
 */
@file:JvmName("InAppNetworkUtilsKt")

package com.pelnenex

const val CONN_TIMEOUT: Long = 60
const val READ_TIMEOUT: Long = 60
