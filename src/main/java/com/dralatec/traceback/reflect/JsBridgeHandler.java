package com.dralatec.traceback.reflect;

import java.util.List;

/**
 * Answers a named call coming over the bridge.
 */
public interface JsBridgeHandler {
    Object callMethod(String methodName, List<Object> params, BridgeCall call, BridgeCallback callback);
}
