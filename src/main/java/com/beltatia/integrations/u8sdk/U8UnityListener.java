/*
 * Callbacks the Unity side implements to receive the SDK results that U8UnityWrapper has
 * translated, from init, account, payment, product-query and real-name events.
 */
package com.beltatia.integrations.u8sdk;

import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.verify.URealNameInfo;

import java.util.List;

public interface U8UnityListener {
    void onAccountOperation(U8UnityAccountOperationResult result);
    void onDestroy();
    void onInitResult(int code, String message);
    void onLogout();
    void onPayResult(U8UnityPayResult result);
    void onProductQueryResult(List<ProductQueryResult> list);
    void onRealnameResult(URealNameInfo realNameInfo);
    void onResult(int code, String message);
    /**
     * loginProgress is the ordinal of U8UnityPlatform's login progress, sent once on the first
     * resume after a login has started.
     */
    void onResume(int loginProgress);
    void onSinglePayResult(int code, U8Order order);
}
