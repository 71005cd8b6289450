// Stand-in for the U8 SDK's com.u8.sdk.plugin.U8Action (the U8 SDK is not served here):
// the user-acquisition events; each one is logged with its params.
package com.u8.sdk.plugin;

import com.u8.sdk.SDKParams;
import com.u8.sdk.log.Log;

public class U8Action {
    private static final String TAG = "U8Action";
    private static U8Action instance;

    public static U8Action getInstance() {
        if (instance == null) {
            instance = new U8Action();
        }
        return instance;
    }

    /**
     * Only logs here, and so does each event method below; the real plugin hands these events on
     * to the channel's user-acquisition plugin.
     */
    public void init() {
        Log.d(TAG, "init");
    }

    public void register(SDKParams params) {
        Log.d(TAG, "register " + params);
    }

    public void login(SDKParams params) {
        Log.d(TAG, "login " + params);
    }

    public void createRole(SDKParams params) {
        Log.d(TAG, "createRole " + params);
    }

    public void enterGame(SDKParams params) {
        Log.d(TAG, "enterGame " + params);
    }

    public void levelUp(SDKParams params) {
        Log.d(TAG, "levelUp " + params);
    }

    public void purchase(SDKParams params) {
        Log.d(TAG, "purchase " + params);
    }

    public void task(SDKParams params) {
        Log.d(TAG, "task " + params);
    }

    public void customEvent(String name, SDKParams params) {
        Log.d(TAG, "customEvent " + name + " " + params);
    }
}
