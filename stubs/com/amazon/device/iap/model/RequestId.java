// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.RequestId (not served here).
// Each request gets its own instance, which its answer carries back.
package com.amazon.device.iap.model;

public final class RequestId {
}
