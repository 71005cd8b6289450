/*
 * Extends the Unity player activity to forward deep-link URIs to DeepLinkSender, both from the
 * launching intent and from intents that arrive later. It also logs every activity result. When a
 * result arrives before BillingWrapper has built its manager and the request code is 5621, it
 * records a capped analytics event.
 */
package com.eldatec.libs.billing.unity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity {

    /**
     * The counter lives in private shared preferences, so the cap survives restarts. Events are
     * sent while the counter is at most 50, so counters 0 through 50 give at most 51 sends. The
     * counter keeps rising after that. If analytics is not initialized, nothing happens, and any
     * exception is only logged.
     */
    private void trackNullCheckHit(int resultCode) {
        if (AnalyticsWrapper.instance == null) {
            return;
        }

        try {
            SharedPreferences prefs = getSharedPreferences("_tmp_counter", MODE_PRIVATE);
            int counter = prefs.getInt("nullCheckCounter", 0);
            if (counter <= 50) {
                Map<String, String> data = new HashMap<>();
                data.put("resultCode", String.valueOf(resultCode));

                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", data);
            }
            prefs.edit().putInt("nullCheckCounter", counter + 1).apply();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't track null check hit");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first passes the result on to the base Unity activity before the billing
        // check.
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);

        if (BillingWrapper.instance == null) {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");

            if (requestCode == 5621) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        if (uri != null)
            DeepLinkSender.NotifyReceivedDeepLink(uri);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reads the new intent's data directly, because getIntent() still returns the launching
        // intent unless setIntent is called.
        super.onNewIntent(intent);

        Uri uri = intent.getData();

        if (uri != null)
            DeepLinkSender.NotifyReceivedDeepLink(uri);
    }
}
