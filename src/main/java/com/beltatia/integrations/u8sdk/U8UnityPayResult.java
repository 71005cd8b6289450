/*
 * Holds the outcome of a payment, passed to the Unity listener.
 */
package com.beltatia.integrations.u8sdk;

import com.u8.sdk.PayParams;

public class U8UnityPayResult {
    public int code;
    public boolean success;
    public String tip;
    public String message;
    public PayParams data;
}
