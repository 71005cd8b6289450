// Stand-in for the U8 SDK's com.u8.sdk.platform.U8InitListener (the U8 SDK is not served here):
// the callbacks through which the channel answers.
package com.u8.sdk.platform;

import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

public interface U8InitListener {
    void onDestroy();
    void onInitResult(int code, String message);
    void onLoginResult(int code, UToken uToken);
    void onLogout();
    void onPayResult(int code, String message);
    void onProductQueryResult(List<ProductQueryResult> list);
    void onRealnameResult(URealNameInfo realNameInfo);
    void onResult(int code, String message);
    void onSinglePayResult(int code, U8Order order);
    void onSwitchAccount(UToken uToken);
}
