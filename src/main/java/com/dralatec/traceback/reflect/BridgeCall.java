package com.dralatec.traceback.reflect;

/**
 * The call that the bridge's caller hands to {@link JsBridgeHandler#callMethod}.
 */
public interface BridgeCall {
}
