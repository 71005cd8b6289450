// Stand-in for the U8 SDK's com.u8.sdk.platform.U8ExitListener (the U8 SDK is not served here).
package com.u8.sdk.platform;

public interface U8ExitListener {
    void onGameExit();
}
