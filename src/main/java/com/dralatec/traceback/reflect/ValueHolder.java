/*
 * Wraps one arbitrary value with loose truthiness and numeric views, plus three flags whose
 * setters return the same instance for chaining. Pending and locked can only be switched on, while
 * visibility can be set either way. String values print with a decoded delimiter on each side.
 */
package com.dralatec.traceback.reflect;

import android.text.TextUtils;

/**
 * The Value Holder object wraps a single value
 */
public final class ValueHolder {

    /**
     * Only the low 16 bits matter, since the compound XOR into a char narrows the result.
     */
    private static long key = -3756278210971438598L;

    public ValueHolder(final Object value) {
        this.value = value;
    }


    private Object value;
    private boolean visible;
    private boolean pending;
    private boolean locked;

    public final Object getValue() {
        return value;
    }

    public final boolean asBoolean() {
        // Zero numbers and null or empty strings count as false; e.g. Integer 0 gives false,
        // Double NaN gives true, and any unlisted type gives true.
        if (value == null) return false;

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        if (value instanceof Integer)
            return ((Integer) value).intValue() != 0;
        if (value instanceof Long)
            return ((Long) value).longValue() != 0L;
        if (value instanceof Double)
            return ((Double) value).doubleValue() != 0.0;
        if (value instanceof String)
            return !TextUtils.isEmpty((String) value);

        return true;
    }

    public final Number asNumber() {
        // Float, Short and other Number types fall through to null.
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Long)    return (Long) value;
        if (value instanceof Double)  return (Double) value;
        return null;
    }


    public final boolean isVisible() {
        return visible;
    }

    public final ValueHolder setVisible(boolean value) {
        this.visible = value;
        return this;
    }


    public final boolean isPending() {
        return pending;
    }

    public final ValueHolder markPending() {
        this.pending = true;
        return this;
    }


    public final boolean isLocked() {
        return locked;
    }

    public final ValueHolder lock() {
        this.locked = true;
        return this;
    }


    @Override
    public final String toString() {
        if (value instanceof String) {
            return decryptString("\ue6bd\u1765").intern() + value + decryptString("\ue6bd\u1765").intern() ;
        } else {
            // String.valueOf turns a null value into the text null.
            return String.valueOf(value);
        }
    }


    // Decodes an obfuscated string; the first char is the per-string seed.
    private static String decryptString(String input) {
        // The seed char is not copied out, so the result is one char shorter than the input; each
        // later char is XORed with key and with i times the seed, both narrowed to 16 bits.
        char hod = input.charAt(0);
        int w = input.length() - 1;
        char[] d = new char[w];
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            c ^= key;
            c ^= i * hod;
            d[i - 1] = c;
        }

        return new String(d);
    }

}
