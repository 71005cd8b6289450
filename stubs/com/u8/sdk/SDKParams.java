// Stand-in for the U8 SDK's com.u8.sdk.SDKParams (the U8 SDK is not served here):
// a string-keyed parameter map; booleans are kept as "true"/"false".
package com.u8.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SDKParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public SDKParams() {
    }

    public SDKParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, boolean value) {
        params.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
