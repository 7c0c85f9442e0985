package com.lanrato.riversdk.core.callback;

import java.util.Map;

/**
 * Purchase failures carry their reason under "msg" in the map.
 */
public interface SDKCallback {

    /**
     * code: 1 for success; map: the call's values.
     */
    void onResult(int code, Map<String, String> map);
}
