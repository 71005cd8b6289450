// Stand-in for the Localytics SDK's Constants (the Localytics library is not served here):
// only the assignable IS_LOGGABLE flag that AnalyticsWrapper sets.
package com.localytics.android;

public class Constants {

    public static boolean IS_LOGGABLE = false;
}
