/*
 * A listener with two argument-free callbacks, one for each stage of a page load.
 */
package com.u8.sdk.base.web;

/**
 * Told when a page starts and finishes loading.
 */
public interface IWebPageListener {
    void onPageStarted();
    void onPageFinished();
}
