// Stand-in for the U8 SDK's com.u8.sdk.plugin.U8User (the U8 SDK is not served here):
// tells which user functions the stand-in channel provides.
package com.u8.sdk.plugin;

import java.util.Arrays;
import java.util.List;

public class U8User {
    private static final List<String> SUPPORTED = Arrays.asList("login", "logout", "exit", "showAccountCenter");
    private static U8User instance;

    public static U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    public boolean isSupport(String method) {
        return SUPPORTED.contains(method);
    }
}
