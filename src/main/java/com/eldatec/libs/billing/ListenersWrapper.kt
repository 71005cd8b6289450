/*
 * Null listeners are skipped, and the copy-on-write list lets listeners be added or removed while
 * an iteration is delivering an event.
 */
package com.eldatec.libs.billing

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The billing listeners a [com.eldatec.libs.billing.utils.BroadcastBillingListener] reports to.
 */
class ListenersWrapper : Iterable<BillingListener> {
    private val listeners = CopyOnWriteArrayList<BillingListener>()

    fun add(listener: BillingListener?) {
        if (listener != null) listeners.add(listener)
    }

    fun remove(listener: BillingListener?) = listeners.remove(listener)

    override fun iterator() = listeners.iterator()
}
