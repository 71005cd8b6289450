/*
 * Schedules retries on the given executor with a delay that doubles on each run.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RetryHandler(private val scheduledExecutor: ScheduledExecutorService) {
    private companion object {
        const val MAX_WAIT_TIME_IN_SECONDS: Long = 32

        const val DEFAULT_WAIT_TIME_IN_SECONDS: Long = 1
    }

    internal var currentWaitTime: Long = DEFAULT_WAIT_TIME_IN_SECONDS

    fun resetWaitTime() {
        currentWaitTime = DEFAULT_WAIT_TIME_IN_SECONDS
    }

    fun retry(onRetry: () -> Unit) {
        scheduledExecutor.schedule(object : Runnable {
            override fun run() {
                // The delay is read when retry is scheduled and doubled when the task runs.
                // Callbacks fire after 1, 2, 4, 8 and 16 seconds. A run scheduled at 32 does
                // nothing until resetWaitTime restores 1.
                if (currentWaitTime < MAX_WAIT_TIME_IN_SECONDS) {
                    currentWaitTime *= 2
                    onRetry.invoke()
                }
            }
        }, currentWaitTime, TimeUnit.SECONDS)
    }
}
