/*
 * A callback interface with one method and no arguments, used when the protocols are agreed.
 */
package com.u8.sdk.permission;

/**
 * Called when the user agrees to the protocols.
 */
public interface IProtocolListener {
    void onAgreed();
}
