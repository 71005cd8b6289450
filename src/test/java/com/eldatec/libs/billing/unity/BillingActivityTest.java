/*
 * Starts BillingActivity with a VIEW deep link and checks that both that link and a later one sent
 * through onNewIntent reach Unity as onDeepLinkReceived. It then feeds two activity results while
 * BillingWrapper.instance is null. Only request code 5621 must be counted in shared preferences
 * and logged as an analytics event.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void deepLinksReachUnityAndEarlyResultsAreCounted() throws Exception {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://launch"))).setup();
        // BillingWrapperTest.await polls the "Unity" log until the message appears, failing after
        // about 5 s.
        BillingWrapperTest.await("UnitySendMessage(TFGBillingManagerBinding, onDeepLinkReceived, game://launch)");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://again")));
        // Sent to the already running activity, so intents after launch must reach Unity too.
        BillingWrapperTest.await("onDeepLinkReceived, game://again)");

        BillingActivity activity = controller.get();
        AnalyticsWrapper.Init(activity, false, "key");
        // A null wrapper is the case the counter records.
        BillingWrapper.instance = null;
        activity.onActivityResult(5621, 7, null);
        activity.onActivityResult(1, 7, null);
        // Only the 5621 result is counted; request code 1 leaves the counter at one.
        assertEquals(1, activity.getSharedPreferences("_tmp_counter", 0).getInt("nullCheckCounter", 0));
        // The analytics event logged under the "Topaz" tag must appear exactly once and carry the
        // result code 7.
        assertEquals(1, ShadowLog.getLogsForTag("Topaz").stream()
                .filter(l -> l.msg.contains("event_name=IAP_00_TMP_NullCheckHit") && l.msg.contains("resultCode=7")).count());
    }
}
