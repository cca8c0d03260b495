/*
 * One shared instance answers whether the feature is enabled; the flag starts true and nothing in
 * this class changes it.
 */
package com.dralatec.traceback.reflect;

public final class Settings {

    private static final Settings INSTANCE = new Settings();

    private boolean enabled = true;

    public static Settings getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
