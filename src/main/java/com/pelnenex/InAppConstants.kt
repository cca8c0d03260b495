/*
 * Defines shared integer result codes, with zero for success and a distinct negative value for
 * each other case, plus string constants and two helpers that build dot-prefixed suffixes from
 * reversed list entries.
 */
package com.pelnenex

const val STATUS_OK = 0
const val NO_INTERNET = -1
const val INAPP_XML_ERROR = -4
const val INAPP_XML_DP_ERROR = -5
const val FAILED = -20
const val SIGNATURE_FAILED = -21
const val PENDING = -12
const val BILLING_CLIENT_ERROR = -6
const val SERVER_VAL_ERROR = -8

const val ht = "http://"
const val INP = "in"
const val INS = "of"

// Returns "." followed by the reversed entry at the given position
fun dotCreate(pos: Int): String {
    val dot = listOf("com", "nosj", "info", "ofni")
    return "." + StringBuilder(dot[pos]).reverse().toString()
}

val DOM: List<String> = listOf("alpha", "bravo", "charlie")

const val HAPP_ERROR = -7

const val DOM_POM = 1

// Returns "." followed by the reversed entry at the given position
fun phCreate(pos: Int): String {
    val hp = listOf("thp", "mhm", "php", "tht")
    return "." + StringBuilder(hp[pos]).reverse().toString()
}

const val FILE_NAME = "hackApps.json"

/**
 * Declared var, so any code can reassign this top-level value at run time.
 */
var valid = "validate"

const val ina = "repleHppAnI"

const val BILLING_RESULT_ERROR = -37
const val GRACE_PERIOD = -30
const val ACCOUNT_HOLD = -31
const val CANCELLED_BY_USER = -32
const val CANCELLED_BY_OTHER = -33
const val PENDING_PAUSED = -34
const val CURRENTLY_PAUSED = -35
const val PRICE_CHANGED = -36
