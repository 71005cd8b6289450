/*
 * Tests AnalyticsWrapper under Robolectric, counting an event as delivered when it is logged under
 * the Topaz tag. Install facts are read back through the wrapper's static getters. start() sets
 * the package version code and runs Init again, so calling it twice in one test acts as a second
 * launch of the same install. The tests cover send-once events, merged extra data and headers,
 * session counts and reinstall detection.
 */
package com.eldatec.libs.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static List<String> delivered() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Topaz")) out.add(item.msg);
        return out;
    }

    /**
     * Extra data and headers are cleared before Init so a launch never keeps earlier values. The
     * version code set first is the one Init records.
     */
    private void start(int versionCode) {
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionCode = versionCode;
        AnalyticsWrapper.SetExtraData(null);
        AnalyticsWrapper.SetHeader(null);
        AnalyticsWrapper.Init(activity, true, "key-1");
    }

    @Test
    public void unityLogsEventsWithExtraDataAndHeadersAndReadsInstallFacts() {
        start(42);
        AnalyticsWrapper.SetExtraData(Map.of("level", "3"));
        AnalyticsWrapper.SetHeader(Map.of("h1", "v1"));
        AnalyticsWrapper.AddHeaderModifier("h2", "v2");
        // Send-once events go out a single time and repeatable ones every time, so the four lines
        // are Once, Many, Many and the screen.
        AnalyticsWrapper.LogEvent("Once", Map.of("a", "1"), true);
        AnalyticsWrapper.LogEvent("Once", Map.of("a", "1"), true);
        AnalyticsWrapper.LogEvent("Many", Map.of("b", "2"), false);
        AnalyticsWrapper.LogEvent("Many", Map.of("b", "2"), false);
        AnalyticsWrapper.TrackScreen("Shop");

        List<String> events = delivered();
        assertEquals(4, events.size());
        String id = AnalyticsWrapper.GetFirstInstallId();
        String first = events.get(0);
        for (String part : new String[]{"apiKey=key-1", "event_name=Once", "first_install_id=" + id,
                "session_count=1", "a=1", "level=3", "h1=v1", "h2=v2"}) {
            assertTrue(first + " lacks " + part, first.contains(part));
        }
        assertTrue(events.get(1).contains("event_name=Many"));
        assertTrue(events.get(3).contains("Shop"));

        // On a fresh install this is the first run, with one session, today's date as yyyy-MM-dd
        // and 42 as the first version.
        assertFalse(AnalyticsWrapper.IsReinstall());
        assertTrue(AnalyticsWrapper.IsFirstRun());
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                AnalyticsWrapper.GetActivationDate());
        assertEquals(42, AnalyticsWrapper.GetFirstInstallAppVersion());
    }

    @Test
    public void restartKeepsSendOnceInstallIdAndFirstVersionAndCountsSessions() {
        start(7);
        AnalyticsWrapper.LogEvent("Once", null, true);
        String id = AnalyticsWrapper.GetFirstInstallId();
        // On the second launch with version 8, the earlier send-once event stays sent and the
        // session count becomes 2. The install id and first version stay from launch one.
        start(8);
        AnalyticsWrapper.LogEvent("Once", null, true);
        AnalyticsWrapper.LogEvent("Other", null, true);

        List<String> events = delivered();
        assertEquals(2, events.size());
        assertTrue(events.get(1).contains("event_name=Other"));
        assertTrue(events.get(1).contains("session_count=2"));
        assertEquals(2, AnalyticsWrapper.GetSessionCount());
        assertFalse(AnalyticsWrapper.IsFirstRun());
        assertEquals(id, AnalyticsWrapper.GetFirstInstallId());
        assertEquals(7, AnalyticsWrapper.GetFirstInstallAppVersion());
    }

    @Test
    public void restoredInstallFactsOfAnEarlierInstallMeanReinstall() {
        start(1);
        // Moving the package's first install time 1000 ms later than the stored facts makes those
        // facts belong to an earlier install.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime += 1000;
        assertTrue(AnalyticsWrapper.IsReinstall());
    }
}
