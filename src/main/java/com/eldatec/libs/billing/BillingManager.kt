package com.eldatec.libs.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger

/**
 * A class that handles all your billing related needs in a modular way. It wraps the
 * [billing implementation classes][IBilling] that are responsible for modifying the skeletal
 * methods of BillingManager.
 *
 * You should start your purchases in this class directly, but not respond to callbacks nor
 * implement the different methods on the platform specific classes. Start calling the implemented
 * methods on BillingManager, and add an [BillingListener] to be notified when some
 * of those method calls finish.
 *
 * Supports:
 *
 *  * Getters for obtained related data to the store in the form of `ProductInfo` and
 * `PurchaseInfo` objects.
 *
 * To start using this class you must:
 *
 *  1. Build it with a [BillingManagerBuilder]
 *  1. Make sure you provide a valid market-specific billing provider.
 *  1. Start making purchases, queries and product updates, and wait for callbacks from
 * `BillingListener`
 *
 * Recommendations:
 *
 *  * Use [BillingManager.getInstance], a static method on this class, to get the manager from
 * your Activities and Fragments.
 */
class BillingManager(context: Context, billing: IBilling, payingUser: Boolean?, listenersWrapper: ListenersWrapper) {

    /**
     * Placeholder value only; init always overwrites it, from the argument or from preferences.
     */
    private var payingUser: Boolean = false
    private val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy, so FreeTrialHandler is created only on the first isOnFreeTrial call. It shares the
     * "bm" preferences file with the paying-user flag.
     */
    private val freeTrialHandler by lazy { FreeTrialHandler(sharedPrefs) }
    private val billing: IBilling
    private val listenersWrapper: ListenersWrapper

    /**
     * Start listening to billing updates. This will be automatically called from
     * [BillingManagerBuilder.build], so you are not recommended to
     * start listening unless you have previously removed your `BillingListener`,
     * for example, if you started your listeners in `onCreate()`
     * and removed them on `onDestroy()`.
     *
     * @param listener your callbacks listener
     * @see .removeListener
     */
    fun addListener(listener: BillingListener?) {
        listenersWrapper.add(listener)
    }

    /**
     * See [IBilling.checkIfBillingIsAvailable]
     */
    fun checkIfBillingIsAvailable() = billing.checkIfBillingIsAvailable()

    /**
     * <p>Use this method to consume a purchased item using the consumables APIs.</p>
     * Never consume subscriptions, or non-consumables, or normal app upgrades, as it might throw
     * an error: Never consume something that is not consumable!
     * <p>
     * You are notified of the result of this consume operation when
     * `BillingListener.onConsumeFinished(ConsumeInfo, boolean)` is called, so you must implement
     * this method to continue your flow after the end of the consume operation.
     *
     * @param productId the id of the product to consume
     */
    fun consumeProduct(productId: String) {
        //Create the operation that will then be passed to the IBilling object for actual execution
        val consumeOperation = ConsumeOperation(productId)
        // The outcome is not returned here; it arrives through BillingListener.onConsumeFinished.
        billing.consumeProduct(consumeOperation)
    }

    /**
     * Get a known product info object from a given product id
     *
     * @param productId the product id you are interested about
     * @return the object if found, null otherwise
     */
    fun getProduct(productId: String): ProductInfo? {
        return billing.getProduct(productId)
    }

    /**
     * Get a list of products discovered so far. This could be an empty list if you haven't called
     * [.updateProductsList] yet, unless you have persisted data from some other calls.
     *
     * @return the list of known products
     */
    fun getProductsList(): List<ProductInfo> {
        return billing.getProductsList()
    }

    /**
     * Get a known purchase info object from a given product id
     *
     * @param productId the product id you are interested about
     * @return the object if found, null otherwise
     */
    fun getPurchase(productId: String): PurchaseInfo? {
        return billing.getPurchase(productId)
    }

    /**
     * Get the recent list of known purchases. This could be an empty list if you haven't called
     * [.updatePurchasesList] yet, unless you have persisted data from some other calls.
     *
     * @return the list of known purchases
     */
    fun getPurchases(): List<PurchaseInfo> {
        return billing.getPurchases()
    }

    /**
     * Currently on free trial
     */
    fun isOnFreeTrial() = freeTrialHandler.isOnFreeTrial()

    /**
     * Whether this user has paid at some point
     */
    fun isPayingUser() = payingUser

    /**
     * Releases `BillingManager` resources.
     */
    fun onDestroy() {
        // Any exception from the billing teardown is logged and swallowed, so onDestroy itself
        // never throws.
        try {
            billing.onDestroy()
        } catch (gse: Exception) {
            Logger.log(this, gse.message, gse)
        }

    }


    /**
     * Stop listening to billing updates.
     *
     * @param listener
     * @return true if was successfully removed
     * @see .addListener
     */
    fun removeListener(listener: BillingListener?) = listenersWrapper.remove(listener)

    /**
     * Initiates the buying flow for a single product.
     *
     * @param productId the id of the product to purchase
     * @param activity an Android activity to start purchase from
     */
    fun requestPurchase(productId: String, activity: Activity) {
        billing.requestPurchase(productId, activity)
    }

    /**
     * Initiates the buying flow for a single product.
     *
     * @param productId the id of the product to purchase
     * @param activity an Android activity to start purchase from
     * @param gameLocation a String representation of where purchase request originated
     * @param customTrackingParams extra parameters for tracking the purchase
     */
    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        billing.requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    /**
     * Request a subscription purchase. This method will fail if not on a device that supports
     * subscription purchases.
     *
     * @param productId the id of the product to subscribe to
     * @param activity an Android activity to start purchase from
     */
    fun requestSubscription(productId: String, activity: Activity) {
        billing.requestSubscription(productId, activity)
    }

    /**
     * Request a subscription purchase. This method will fail if not on a device that supports
     * subscription purchases.
     *
     * @param productId the id of the product to subscribe to
     * @param activity an Android activity to start purchase from
     * @param gameLocation a String representation of where purchase request originated
     * @param customTrackingParams extra parameters for tracking the purchase
     * @param idsToReplace ids of the subscriptions to replace, if any
     */
    @JvmOverloads
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>? = null) {
        billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, idsToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    /**
     * Sets the DeviceIdProvider to use when creating the developer payload for transactions validated by the TFG server.
     * This will only work when using [GoogleBilling].
     */
    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        // The smart cast works because billing is a val. Other billing types fail loudly instead
        // of ignoring the provider.
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }

    fun setPayingUser(payingUser: Boolean) {
        this.payingUser = payingUser
        // The field is updated before the asynchronous apply, so isPayingUser reflects the new
        // value immediately, even before the write reaches disk.
        sharedPrefs.edit()
            .putBoolean(PREF_PAYING_USER, payingUser)
            .apply()
    }

    /**
     * Sets the [PayloadBuilder] on the [GoogleBilling] implementation.
     * @param builder
     */
    fun setPayloadBuilder(builder: PayloadBuilder?) {
        // Throws for any billing type other than GoogleBilling; the builder only calls this for
        // GOOGLE.
        if (billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun updateProductsList() {
        billing.updateProductsList()
    }

    /**
     * Expirations are reset before the purchases query is issued, so any expirations present
     * afterwards come from the new query.
     */
    fun updatePurchasesList() {
        //Reset sub expiry date
        resetSubscriptionExpirations()
        //Actually do update
        billing.updatePurchasesList()
    }

    /**
     * Create a new billing manager adapted to the target platform.
     *
     * @param context application context
     * @param billing a IBilling implementation instance
     */
    init {
        // This relies on sharedPrefs being declared above, so it is already initialised here. A
        // null argument restores the stored flag, which defaults to false. A non-null argument
        // goes through setPayingUser, so it is also persisted.
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false)
        } else {
            setPayingUser(payingUser)
        }
        this.billing = billing
        this.listenersWrapper = listenersWrapper
        // Each construction replaces the global instance, so getInstance returns the most recently
        // built manager.
        instance = this
    }

    companion object {
        /**
         * These names are persisted on the device. Renaming either one loses the stored
         * paying-user flag.
         */
        const val PREFS_NAME = "bm"
        const val PREF_PAYING_USER = "pu"

        /**
         * Null until the first BillingManager is constructed.
         */
        private var instance: BillingManager? = null

        /**
         * A global instance to your `BillingManager`. Use this method to get a reference
         * to your billing manager throughout your app.
         *
         * @return your `BillingManager` instance
         */
        @JvmStatic
        fun getInstance(): BillingManager {
            // Throws IllegalStateException if no manager has been constructed yet.
            return checkNotNull(instance) {
                "You must init the support manager module before calling this method. Start by calling BillingManager.init(context)."
            }
        }
    }

}
