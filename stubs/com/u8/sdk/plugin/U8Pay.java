// Stand-in for the U8 SDK's com.u8.sdk.plugin.U8Pay (the U8 SDK is not served here):
// keeps the params of the latest pay request as the current ones.
package com.u8.sdk.plugin;

import com.u8.sdk.PayParams;

public class U8Pay {
    private static U8Pay instance;
    private PayParams currPayParams;

    public static U8Pay getInstance() {
        if (instance == null) {
            instance = new U8Pay();
        }
        return instance;
    }

    public void pay(PayParams params) {
        currPayParams = params;
    }

    public PayParams getCurrPayParams() {
        return currPayParams;
    }
}
