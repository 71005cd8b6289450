// Stand-in for the U8 channel SDK's com.u8.sdk.U8SDK (the U8 SDK is not served here):
// it logs each lifecycle call the activity forwards; the stand-in channel has no number and no splash.
package com.u8.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.u8.sdk.log.Log;

public class U8SDK {
    private static final String TAG = "U8SDK";
    private static U8SDK instance;

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    /**
     * Always 0 in this stub, whatever channel the app is built for; the real SDK reports the id of
     * the configured channel.
     */
    public int getCurrChannel() {
        return 0;
    }

    public boolean isSDKShowSplash() {
        return false;
    }

    public void attachBaseContext(Activity activity, Context context) {
        Log.d(TAG, "attachBaseContext");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult " + requestCode);
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }
}
