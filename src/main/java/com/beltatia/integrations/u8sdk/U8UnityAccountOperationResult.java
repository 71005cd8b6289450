/*
 * Holds the outcome of a login or account switch for the Unity listener.
 */
package com.beltatia.integrations.u8sdk;

import com.u8.sdk.verify.UToken;

public class U8UnityAccountOperationResult {
    public int code;
    public boolean success;
    public boolean switchAccount;
    public String tip;
    public UToken data;
}
