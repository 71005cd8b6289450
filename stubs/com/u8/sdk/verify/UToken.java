// Stand-in for the U8 SDK's com.u8.sdk.verify.UToken (the U8 SDK is not served here):
// the token of a signed-in user.
package com.u8.sdk.verify;

public class UToken {
    private final String userID;

    public UToken(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }
}
