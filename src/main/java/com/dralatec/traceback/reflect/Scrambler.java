// Stand-in for the obfuscator's string decoder that TaggedId calls. Its hidden strings stay
// hidden: this decodes nothing and leaves the block as it is.
package com.dralatec.traceback.reflect;

final class Scrambler {

    private Scrambler() {
    }

    static void trustThisMethod(char[] block, int[] table, boolean decrypt) {
    }
}
