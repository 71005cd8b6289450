// Stand-in for the U8 channel SDK's com.u8.sdk.platform.U8Platform (the U8 SDK is not served here):
// a guest-only channel that answers on the main thread. It never takes payment by itself: every
// order is answered unpaid (cancel code 33).
package com.u8.sdk.platform;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.u8.sdk.PayParams;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.log.Log;
import com.u8.sdk.permission2.U8Protocol2Dialog;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.verify.UToken;

import java.util.UUID;

public class U8Platform {
    private static final String TAG = "U8SDK";
    private static U8Platform instance;
    private U8InitListener listener;

    public static U8Platform getInstance() {
        if (instance == null) {
            instance = new U8Platform();
        }
        return instance;
    }

    /**
     * For tests: the listener given to init, so that a test may answer as a real channel would
     * (a paid order, a failed init, a switched account).
     */
    public U8InitListener getInitListener() {
        return listener;
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void init(Activity activity, U8InitListener listener) {
        Log.d(TAG, "init");
        this.listener = listener;
        post(() -> listener.onInitResult(1, "init success"));
    }

    public void login(Activity activity) {
        UToken token = new UToken("guest_" + UUID.randomUUID());
        Log.d(TAG, "login as " + token.getUserID());
        post(() -> listener.onLoginResult(4, token));
    }

    public void logout() {
        Log.d(TAG, "logout");
        post(() -> listener.onLogout());
    }

    public void pay(Activity activity, PayParams params) {
        Log.d(TAG, "pay");
        U8Pay.getInstance().pay(params);
        post(() -> listener.onPayResult(33, "not paid"));
    }

    public void exitSDK(U8ExitListener exitListener) {
        // the stand-in channel has no exit dialog of its own
        post(exitListener::onGameExit);
    }

    public void showAccountCenter() {
        Log.d(TAG, "showAccountCenter");
    }

    public void submitExtraData(UserExtraData data) {
        Log.d(TAG, "submitExtraData");
    }

    public void showProtocol(Activity activity) {
        String urls;
        try {
            urls = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("u8_protocol_urls");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        U8Protocol2Dialog.showDialog(activity, urls, landscape ? "landscape" : "portrait", null,
                () -> Log.d(TAG, "protocol agreed"));
    }
}
