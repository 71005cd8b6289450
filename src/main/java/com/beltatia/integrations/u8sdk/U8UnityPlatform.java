/*
 * Wraps the U8Platform singleton for the Unity side: most calls pass straight through, and init
 * installs a listener that forwards every platform callback unchanged to the caller's listener.
 * The only state added is the progress of the latest login. login and the forwarding listener
 * share it: login sets it to InProgress and the login callback settles it. init must run before
 * login so that the result can reach loginProgress. Until a login result arrives, getLoginProgress
 * keeps reporting InProgress.
 */
package com.beltatia.integrations.u8sdk;

import android.app.Activity;

import com.u8.sdk.PayParams;
import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.platform.U8ExitListener;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

/**
 * The U8Platform calls U8UnityWrapper makes, plus the progress of the latest login.
 */
public class U8UnityPlatform {
    /**
     * Reported to Unity as ordinals (None 0, InProgress 1, Success 2, Failed 3).
     */
    public enum LoginProgress {
        None,
        InProgress,
        Success,
        Failed
    }

    /**
     * Created on the first getInstance call and kept for the process, so every caller shares one
     * loginProgress.
     */
    private static U8UnityPlatform instance;
    /**
     * None until the first login, and logout never resets it.
     */
    private LoginProgress loginProgress = LoginProgress.None;

    public static U8UnityPlatform getInstance() {
        if (instance == null) {
            instance = new U8UnityPlatform();
        }
        return instance;
    }

    public LoginProgress getLoginProgress() {
        return loginProgress;
    }

    /**
     * Records the login outcome and forwards every callback to listener.
     */
    public void init(Activity activity, final U8InitListener listener) {
        U8Platform.getInstance().init(activity, new U8InitListener() {
            public void onDestroy() {
                listener.onDestroy();
            }

            public void onInitResult(int code, String message) {
                listener.onInitResult(code, message);
            }

            public void onLoginResult(int code, UToken uToken) {
                // Only code 4 counts as a success; any other code, e.g. 3, sets Failed (ordinal
                // 3). The state is updated before the listener runs, so the listener already reads
                // the outcome.
                loginProgress = code == 4 ? LoginProgress.Success : LoginProgress.Failed;
                listener.onLoginResult(code, uToken);
            }

            public void onLogout() {
                listener.onLogout();
            }

            public void onPayResult(int code, String message) {
                listener.onPayResult(code, message);
            }

            public void onProductQueryResult(List<ProductQueryResult> list) {
                listener.onProductQueryResult(list);
            }

            public void onRealnameResult(URealNameInfo realNameInfo) {
                listener.onRealnameResult(realNameInfo);
            }

            public void onResult(int code, String message) {
                listener.onResult(code, message);
            }

            public void onSinglePayResult(int code, U8Order order) {
                listener.onSinglePayResult(code, order);
            }

            public void onSwitchAccount(UToken uToken) {
                listener.onSwitchAccount(uToken);
            }
        });
    }

    public void login(Activity activity) {
        // Set before the platform call, so a login result delivered during that call is not
        // overwritten with InProgress afterwards.
        loginProgress = LoginProgress.InProgress;
        U8Platform.getInstance().login(activity);
    }

    public void logout() {
        U8Platform.getInstance().logout();
    }

    public void pay(Activity activity, PayParams payParams) {
        U8Platform.getInstance().pay(activity, payParams);
    }

    public void exitSDK(U8ExitListener listener) {
        U8Platform.getInstance().exitSDK(listener);
    }

    public void showAccountCenter() {
        U8Platform.getInstance().showAccountCenter();
    }

    public void submitExtraData(UserExtraData data) {
        U8Platform.getInstance().submitExtraData(data);
    }
}
