/*
 * Pairs a name with an integer code, handed out by a factory that returns null whenever Settings
 * reports it is disabled, so callers must check for null. The text form joins the name and the
 * code around a separator that is decoded from packed ints on each call.
 */
package com.dralatec.traceback.reflect;

public final class TaggedId {

    private String  name;
    private int code;


    public static TaggedId create(final String name, final int code) {
        return !Settings.getInstance().isEnabled() ? null : new TaggedId(name, code);
    }

    private TaggedId(String name, int code) {
        this.name = name;
        this.code = code;
    }


    public final int getCode() {
        return code;
    }


    @Override
    public final String toString() {
        // Only the first decoded char is kept (trim 1), and interning means repeated calls share
        // one pooled instance.
        return name + decryptString(new int[]{-1239968026, 1733496516}, 1).intern() + code;
    }


    private static int[] table = new int[]{-1120190780, 218767883, -1264100768, 166830477, 1695540357, 654260905, -2116118001, 104171210, 1516805620, -1944241096, -1804223134, -1382543168, 1482145302, -2081066508, -359279580, 1403126699, 1355020211, 2079014817};


    // Decodes an obfuscated string: each pair of ints yields four chars, which are unscrambled with a copy of the table.
    private static String decryptString(final int[] input, final int trim) {
        final char[] block = new char[4];
        final char[] trans = new char[input.length << 1];
        // Works on a clone so each decode hands the call below its own copy rather than the shared
        // static array.
        final int[] swap = table.clone();
        for (int i = 0; i < input.length; i += 2) {
            // Each int splits into two chars, high 16 bits then low 16 bits, so two ints fill one
            // four-char block; trans is twice input.length, e.g. 2 ints give 4 chars.
            block[0] = (char) (input[i] >> 16);
            block[1] = (char) (input[i]);
            block[2] = (char) (input[i + 1] >> 16);
            block[3] = (char) (input[i + 1]);
            Scrambler.trustThisMethod(block, swap, false);
            final int trns = i << 1;
            trans[trns] = block[0];
            trans[trns + 1] = block[1];
            trans[trns + 2] = block[2];
            trans[trns + 0x3] = block[3];
        }
        return new String(trans, 0, trim);
    }
}
