/*
 * Enumerates the product kinds an in-app item can be classified as.
 */
package com.pelnenex

enum class TYPE {
    CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION;
}
