/*
 * BillingManagerFactory switches on this value; NONE yields no billing manager.
 */
package com.eldatec.libs.billing

enum class BillingManagerType {
    NONE, GOOGLE, AMAZON
}
