/*
 * Holds mutable counters that each RetryInfo carries, so the retries of one attempt share them.
 */
package com.eldatec.libs.billing.google.verifier

/**
 * Shared by the tasks of one verification attempt, one per server.
 */
class SyncData {
    var failCount = 0
    var secondsToRetry = 0
}
