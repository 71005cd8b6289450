/*
 * Bridges the Unity side to the U8 SDK. Activity lifecycle calls land here and pass on to U8SDK,
 * while init, login, pay, exit and the other game-facing calls go to U8UnityPlatform. init
 * registers one U8InitListener whose callbacks turn raw SDK codes into result objects and forward
 * them to the U8UnityListener given to setup, so setup must run before init. Apart from the
 * listener, the only mutable state is initializerStatus, which tracks init progress, and
 * isLogging, which marks a login awaiting its resume report.
 */
package com.beltatia.integrations.u8sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.u8.sdk.PayParams;
import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.platform.U8ExitListener;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

public class U8UnityWrapper {
    /**
     * getInitializerStatus exposes the ordinal, so callers see None=0, InProgress=1 and Done=2.
     * Reordering the constants changes those numbers.
     */
    enum InitializerStatus {
        None,
        InProgress,
        Done
    }

    private InitializerStatus initializerStatus = InitializerStatus.None;
    /**
     * Set when login starts without an exception. onResume reads it and clears it, so the progress
     * is reported only once per login.
     */
    private boolean isLogging;
    private final Activity unityActivity;
    private U8UnityListener unityListener;
    private final U8UATracker uaTracker;

    public U8UnityWrapper(Activity activity) {
        this.unityActivity = activity;
        this.uaTracker = new U8UATracker();
    }

    public boolean exit() {
        if (!isSupportExit()) {
            return false;
        }
        // Passes an empty exit listener, so once the SDK finishes its exit flow nothing further
        // happens here. If the channel lacks "exit", the SDK is not called and the method returns
        // false.
        U8UnityPlatform.getInstance().exitSDK(() -> {
        });
        return true;
    }

    public boolean exitWithDialog() {
        if (!isSupportExit()) {
            return false;
        }
        U8UnityPlatform.getInstance().exitSDK(new U8ExitListener() {
            public void onGameExit() {
                // Runs when the SDK hands the exit decision back to the game. The positive button
                // only closes the dialog. The neutral button finishes the activity and then calls
                // System.exit(0), so the process ends as well.
                AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
                builder.setTitle("退出确认");
                builder.setMessage("现在还早，要不要再玩一会？");
                builder.setCancelable(true);
                builder.setPositiveButton("好吧", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNeutralButton("一会再玩", new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        unityActivity.finish();
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });
        return true;
    }

    public int getCurrChannel() {
        return U8SDK.getInstance().getCurrChannel();
    }

    public int getInitializerStatus() {
        return this.initializerStatus.ordinal();
    }

    public U8UATracker getUaTracker() {
        return this.uaTracker;
    }

    /**
     * Throws if setup has not supplied a listener. If init is already in progress or done, a
     * repeat call only logs and returns.
     */
    public void init() throws Exception {
        Log.d("U8SDK", "init");
        if (this.unityListener == null)
            throw new Exception("U8SDKException: unityListener is null");
        if (this.initializerStatus != InitializerStatus.None) {
            Log.d("U8SDK", "U8SDK initializer status: " + this.initializerStatus.toString());
            return;
        }
        this.initializerStatus = InitializerStatus.InProgress;
        U8UnityPlatform.getInstance().init(unityActivity, new U8InitListener() {
            public void onDestroy() {
                Log.d("U8SDK", "game exit callback called.");
                unityListener.onDestroy();
            }

            public void onInitResult(int code, String message) {
                Log.d("U8SDK", "on init result: " + code);
                // Only code 1 counts as success. For example, code 1 sets Done and
                // getInitializerStatus then returns 2. Any other code resets the status to None,
                // so a later init call can try again.
                if (code == 1)
                    initializerStatus = U8UnityWrapper.InitializerStatus.Done;
                else
                    initializerStatus = U8UnityWrapper.InitializerStatus.None;
                unityListener.onInitResult(code, message);
            }

            public void onLoginResult(int code, UToken uToken) {
                U8UnityAccountOperationResult result = new U8UnityAccountOperationResult();
                result.code = code;
                // A login counts as successful only when the code is 4. switchAccount stays false,
                // which sets this result apart from onSwitchAccount's.
                result.success = code == 4;
                result.switchAccount = false;
                result.tip = !result.success ? "登录失败" : "";
                result.data = uToken;
                unityListener.onAccountOperation(result);
            }

            public void onLogout() {
                unityListener.onLogout();
            }

            public void onPayResult(int code, String message) {
                Log.d("U8SDK", "pay result. code:" + code + ";msg:" + message);
                // The pay parameters are read when the callback arrives, so the result carries
                // whatever U8Pay holds as the current payment at that moment.
                PayParams payParams = U8Pay.getInstance().getCurrPayParams();
                U8UnityPayResult result = new U8UnityPayResult();
                // Codes other than 10, 33, 34 and 11 leave tip null. Only code 10 sets success.
                switch (code) {
                    case 10:
                        result.tip = "支付成功";
                        break;
                    case 33:
                        result.tip = "支付取消";
                        break;
                    case 34:
                        result.tip = "支付失败,未知错误";
                        break;
                    case 11:
                        result.tip = "支付失败";
                        break;
                }
                result.success = code == 10;
                result.code = code;
                result.message = message;
                result.data = payParams;
                unityListener.onPayResult(result);
            }

            public void onProductQueryResult(List<ProductQueryResult> list) {
                unityListener.onProductQueryResult(list);
            }

            public void onRealnameResult(URealNameInfo urealNameInfo) {
                Log.d("U8SDK", "real-name result. isRealName:" + urealNameInfo.isRealname() + ";age:" + urealNameInfo.getAge());
                unityListener.onRealnameResult(urealNameInfo);
            }

            public void onResult(int code, String message) {
                unityListener.onResult(code, message);
            }

            public void onSinglePayResult(int code, U8Order order) {
                Log.d("U8SDK", "single pay callback. code:" + code);
                unityListener.onSinglePayResult(code, order);
            }

            public void onSwitchAccount(UToken uToken) {
                U8UnityAccountOperationResult result = new U8UnityAccountOperationResult();
                // No token is recorded as code 5 and any token as code 4. This matches login's
                // success code, so the listener can treat both results the same way.
                if (uToken == null) {
                    result.code = 5;
                } else {
                    result.code = 4;
                }
                result.success = result.code == 4;
                result.switchAccount = true;
                result.tip = !result.success ? "切换帐号失败，请重试" : "";
                result.data = uToken;
                unityListener.onAccountOperation(result);
            }
        });
    }

    public void setup(U8UnityListener listener) {
        this.unityListener = listener;
    }

    public boolean isSupportAccountCenter() {
        return U8User.getInstance().isSupport("showAccountCenter");
    }

    public boolean isSupportExit() {
        return U8User.getInstance().isSupport("exit");
    }

    public boolean isSupportLogout() {
        return U8User.getInstance().isSupport("logout");
    }

    public boolean isSDKShowSplash() {
        return U8SDK.getInstance().isSDKShowSplash();
    }

    public boolean login() {
        try {
            U8UnityPlatform.getInstance().login(unityActivity);
            // Not reached if the platform login throws. In that case the flag is cleared and the
            // method returns false.
            isLogging = true;
        } catch (Exception e) {
            e.printStackTrace();
            isLogging = false;
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the channel does not support logout. An exception from the platform
     * is printed, and the method still returns true.
     */
    public boolean logout() {
        if (!isSupportLogout()) {
            return false;
        }
        try {
            U8UnityPlatform.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        U8SDK.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
        U8SDK.getInstance().onNewIntent(intent);
    }

    public void onPause() {
        U8SDK.getInstance().onPause();
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        U8SDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    public void onRestart() {
        U8SDK.getInstance().onRestart();
    }

    public void onResume() {
        U8SDK.getInstance().onResume();
        // The check runs after U8SDK.onResume. On the resume after a login has started, for
        // example when returning from a login screen, the listener gets the current login progress
        // once.
        if (this.isLogging) {
            this.unityListener.onResume(U8UnityPlatform.getInstance().getLoginProgress().ordinal());
            this.isLogging = false;
        }
    }

    public void onStart() {
        U8SDK.getInstance().onStart();
    }

    public void onStop() {
        U8SDK.getInstance().onStop();
    }

    public void pay(PayParams payParams) {
        U8UnityPlatform.getInstance().pay(unityActivity, payParams);
    }

    public boolean showAccountCenter() {
        if (!isSupportAccountCenter()) {
            return false;
        }
        U8UnityPlatform.getInstance().showAccountCenter();
        return true;
    }

    public void showProtocol() {
        // Posts to the UI thread, so the protocol screen can be requested from whatever thread the
        // Unity side calls on.
        this.unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                U8Platform.getInstance().showProtocol(unityActivity);
            }
        });
    }

    public void submitExtraData(UserExtraData userExtraData) {
        U8UnityPlatform.getInstance().submitExtraData(userExtraData);
    }
}
