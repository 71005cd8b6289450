/*
 * Checks how GDPRHelper decides, reports and stores consent. helper() sets the default locale's
 * country and the limit_ad_tracking secure setting, and builds an Amazon helper with a recording
 * listener and resolved callback. It then idles the main looper so events land in seen. A country
 * in scope with tracking allowed asks for consent. Granting or revoking is reported and kept, so a
 * later helper starts from it. Another country, or limited tracking, gives NotApplicable.
 */
package com.eldatec.libs.gdpr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.eldatec.libs.gdpr.GDPRHelper.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GDPRHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every listener and callback event, in arrival order, as "status …", "ask …" or "resolved …".
     */
    private final List<String> seen = new ArrayList<>();

    private final OnShouldAskForConsentListener listener = new OnShouldAskForConsentListener() {
        @Override
        public void gdprConsentStatusUpdated(ConsentStatus status) {
            seen.add("status " + status);
        }

        @Override
        public void shouldAskForConsentUpdated(boolean shouldAsk) {
            seen.add("ask " + shouldAsk);
        }
    };

    /** A helper on Amazon (which reads the ad tracking setting) in the given country, settled. */
    private GDPRHelper helper(String country, int limitAdTracking) throws InterruptedException {
        // Both settings are in place before build, so the helper sees them from the start.
        Locale.setDefault(new Locale("en", country));
        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", limitAdTracking);
        GDPRHelper.Builder builder = new GDPRHelper.Builder(context);
        builder.withAmazon();
        builder.addListener(listener);
        builder.addOnConsentResolvedCallback(status -> seen.add("resolved " + status));
        GDPRHelper helper = builder.build();
        // Twenty-five rounds of 20 ms sleep and main looper idling, about half a second, let the
        // helper settle.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return helper;
    }

    @Test
    public void consentIsAskedGrantedRevokedAndPersisted() throws InterruptedException {
        GDPRHelper helper = helper("DE", 0);
        // build makes the new helper the one getInstance returns.
        assertSame(helper, GDPRHelper.getInstance());
        assertTrue(helper.shouldAskForConsent());
        // An undecided user gets Unknown and a request to ask, with no resolved event yet.
        assertEquals(List.of("status Unknown", "ask true"), seen);

        seen.clear();
        helper.grantConsent();
        // The resolved callback fires before the listener's status and ask updates.
        assertEquals(List.of("resolved Granted", "status Granted", "ask false"), seen);
        // A new helper under the same settings reads Granted back, showing the grant was stored.
        assertEquals(ConsentStatus.Granted, helper("DE", 0).getCurrentConsent());

        seen.clear();
        GDPRHelper.getInstance().revokeConsent();
        // Revoking reports only the new status, with no resolved or ask event.
        assertEquals(List.of("status NotGranted"), seen);
        assertEquals(ConsentStatus.NotGranted, helper("DE", 0).getCurrentConsent());
        // getInstance now returns the latest helper, which does not ask again after a revoke.
        assertFalse(GDPRHelper.getInstance().shouldAskForConsent());
    }

    @Test
    public void consentIsNotApplicableOutsideGdprCountriesOrWithLimitedAdTracking() throws InterruptedException {
        // US with tracking allowed, and FR with limited tracking.
        for (String[] setting : new String[][]{{"US", "0"}, {"FR", "1"}}) {
            GDPRHelper helper = helper(setting[0], Integer.parseInt(setting[1]));
            assertFalse(helper.shouldAskForConsent());
            assertEquals(ConsentStatus.NotApplicable, helper.getCurrentConsent());
        }
        // seen is not cleared between rounds; each helper resolves NotApplicable, callback before
        // listener, and sends no ask event.
        assertEquals(List.of("resolved NotApplicable", "status NotApplicable",
                "resolved NotApplicable", "status NotApplicable"), seen);
    }
}
