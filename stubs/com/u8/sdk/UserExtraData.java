// Stand-in for the U8 SDK's com.u8.sdk.UserExtraData (the U8 SDK is not served here):
// the project only passes it along, so it holds nothing.
package com.u8.sdk;

public class UserExtraData {
}
