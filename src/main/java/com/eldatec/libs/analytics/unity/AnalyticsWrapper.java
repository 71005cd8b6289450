/*
 * Exposes a static facade over one AnalyticsManager that Init builds and the other methods then
 * use. Init has to run first: it stores the application context used by the install and first-run
 * queries, and the manager used by the tracking, session-count and header calls. Until then both
 * fields are null. The two modifiers registered in Init read the static extraData and header
 * fields each time they are invoked, so SetExtraData and SetHeader take effect without
 * reinitializing.
 */
package com.eldatec.libs.analytics.unity;

import android.app.Activity;
import android.content.Context;

import com.localytics.android.Constants;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;

import java.util.Map;

public class AnalyticsWrapper {

    /**
     * Public so the billing classes can read it. It stays null until Init assigns it.
     */
    public static AnalyticsManager instance;

    private static Context context;

    /**
     * Copied into event data by the first modifier registered in Init. When it is null, nothing is
     * added.
     */
    private static Map<String, String> extraData;

    private static Map<String, String> header;

    @Deprecated
    public static void Init(Activity activity, String appKey, boolean enableDebug, String amazonApiKey) {
        Init(activity, enableDebug, amazonApiKey);
    }

    public static void Init(Activity activity, boolean enableDebug, String amazonApiKey) {

        // Keeping the application context rather than the activity stops this static field from
        // holding on to the activity.
        context = activity.getApplicationContext();

        instance = AnalyticsManager.init(context, GDPRHelper.getInstance())
                .withTopaz(true, amazonApiKey)
                .withDebug(enableDebug)
                .withModifier((topazData, eventData) -> {
                    // The field is read when the lambda runs, not when Init runs. putAll lets
                    // these entries overwrite event keys with the same name.
                    if (extraData != null) {
                        eventData.putAll(extraData);
                    }
                })
                .withModifier(headerData -> {
                    if (AnalyticsWrapper.header != null) {
                        headerData.putAll(AnalyticsWrapper.header);
                    }
                })
                .finishInit();

        if (enableDebug) {
            Logger.setEnabled(true);
            // Turns on the Localytics logging flag alongside Logger. Nothing here turns either
            // back off.
            Constants.IS_LOGGABLE = true;
        }
    }

    /**
     * Always reports false without checking anything.
     */
    public static boolean IsRooted() {
        return false;
    }

    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    public static void LogEvent(String eventName, Map<String, String> extraData, boolean sendOnce) {
        if (sendOnce) {
            instance.sendEventOnce(eventName, extraData);
        } else {
            instance.sendEvent(eventName, extraData);
        }
    }

    public static boolean IsReinstall() {
        // True when the retriever says this is not the first install.
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    public static String GetFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    public static int GetSessionCount() {
        // Falls back to "0" when the value is missing. Integer.valueOf throws
        // NumberFormatException if the stored text is not an integer.
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.SESSION_COUNT, "0"));
    }

    public static int GetFirstInstallAppVersion() {
        return Integer.valueOf(instance.getInfo(AnalyticsInfo.FIRST_INSTALL_APP_VERSION, "0"));
    }

    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    public static void SetExtraData(Map<String, String> extraData) {
        // Stores a reference to the caller's map, so later changes to that map appear in events.
        AnalyticsWrapper.extraData = extraData;
    }

    public static void SetHeader(Map<String, String> header) {
        AnalyticsWrapper.header = header;
    }

    /**
     * Delegates to the manager, whereas SetHeader replaces the whole map that the Init modifier
     * merges.
     */
    public static void AddHeaderModifier(String key, String value) {
        instance.addHeaderModifier(key, value);
    }
}
