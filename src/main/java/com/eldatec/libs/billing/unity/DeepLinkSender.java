/*
 * Sends a received deep link, as a URI string, to the Unity object named by TARGET_CLASS through
 * its onDeepLinkReceived method.
 */
package com.eldatec.libs.billing.unity;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Hands deep links that reach the app to the game.
 */
public class DeepLinkSender {

    public static void NotifyReceivedDeepLink(Uri uri) {
        UnityPlayer.UnitySendMessage(BillingWrapper.UnityBillingListener.TARGET_CLASS, "onDeepLinkReceived", uri.toString());
    }
}
