package com.dralatec.traceback.reflect;

/**
 * The callback that the bridge's caller hands to {@link JsBridgeHandler#callMethod}.
 */
public interface BridgeCallback {
}
