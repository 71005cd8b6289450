// Stand-in for the U8 SDK's com.u8.sdk.verify.URealNameInfo (the U8 SDK is not served here):
// whether the user is verified by real name, and the user's age.
package com.u8.sdk.verify;

public class URealNameInfo {
    private final boolean realname;
    private final int age;

    public URealNameInfo(boolean realname, int age) {
        this.realname = realname;
        this.age = age;
    }

    public boolean isRealname() {
        return realname;
    }

    public int getAge() {
        return age;
    }
}
