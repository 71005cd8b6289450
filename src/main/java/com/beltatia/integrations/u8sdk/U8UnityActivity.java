/*
 * Unity activity that creates the U8UnityWrapper and forwards every Android lifecycle, intent,
 * result and permission callback to the U8 SDK before running Unity's own handling. Most calls go
 * through the wrapper. Back-press, configuration changes and base-context attachment go straight
 * to the U8SDK singleton. getU8Wrapper is how the game side reaches the wrapper.
 */
package com.beltatia.integrations.u8sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.u8.sdk.U8SDK;
import com.unity3d.player.UnityPlayerActivity;

public class U8UnityActivity extends UnityPlayerActivity {
    private U8UnityWrapper u8Wrapper;

    public U8UnityWrapper getU8Wrapper() {
        return this.u8Wrapper;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.u8Wrapper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        U8SDK.getInstance().onBackPressed();
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The wrapper is created before super.onCreate, so it already exists when Unity starts up
        // and when the later lifecycle callbacks use it.
        this.u8Wrapper = new U8UnityWrapper(this);
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        this.u8Wrapper.onDestroy();
        super.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        this.u8Wrapper.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    public void onPause() {
        this.u8Wrapper.onPause();
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.u8Wrapper.onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        this.u8Wrapper.onResume();
        super.onResume();
    }

    public void onStart() {
        this.u8Wrapper.onStart();
        super.onStart();
    }

    public void onStop() {
        this.u8Wrapper.onStop();
        super.onStop();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        U8SDK.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    public void onRestart() {
        this.u8Wrapper.onRestart();
        super.onRestart();
    }

    public void attachBaseContext(Context newBase) {
        // Android calls attachBaseContext before onCreate, so u8Wrapper is still null at this
        // point. That is why this call goes to U8SDK directly.
        U8SDK.getInstance().attachBaseContext(this, newBase);
        super.attachBaseContext(newBase);
    }
}
