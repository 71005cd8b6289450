package com.eldatec.libs.billing

import com.eldatec.libs.billing.google.verifier.TfgReceiptVerifierServer
import com.eldatec.libs.billing.utils.BroadcastBillingListener

@Suppress("unused")
class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    private var payingUser: Boolean? = null

    private var payloadBuilder: PayloadBuilder? = null

    /**
     * Throws unless the type is still NONE, so only one of withAmazon or withGoogle can be applied
     * to a settings object, and only once.
     */
    private fun checkManagerAlreadySelected() {
        if (billingManagerSettings.type != BillingManagerType.NONE) {
            throw IllegalStateException("Cannot use None billing provider")
        }
    }

    /**
     * Builds the manager, wrapping the configured listener on a broadcasting listener.
     *
     * @return the manager instance
     */
    fun build(): BillingManager {
        // Wrap metaListener on a BroadcastBillingListener, and add actual listener
        val listenersWrapper = ListenersWrapper().apply { add(billingManagerSettings.billingListener) }
        // The settings listener is replaced with the broadcaster before the factory runs, so the
        // billing implementation reports through it. The wrapper still holds the original
        // listener. Moving this after createBillingManager would bypass the broadcaster.
        val  metaListener = BroadcastBillingListener(billingManagerSettings.context, listenersWrapper)
        billingManagerSettings.billingListener = metaListener

        // A null result from the factory, for example with type NONE, fails the build.
        val billing = BillingManagerFactory.createBillingManager(billingManagerSettings)
            ?: throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")

        // Constructing the manager also makes it the global instance returned by getInstance.
        val manager = BillingManager(billingManagerSettings.context, billing, payingUser, listenersWrapper)
        //Set googlePlay specific PayloadBuilder if needed
        if (null != payloadBuilder && BillingManagerType.GOOGLE == billingManagerSettings.type) {
            manager.setPayloadBuilder(payloadBuilder)
        }
        //Set Billing header interceptor
        billingManagerSettings.analyticsManager.addHeaderModifier(BillingHeaderModifier(manager))

        //Set BillingManager to the BroadcastBillingListener
        metaListener.setBillingManager(manager)
        return manager
    }

    /**
     * Set the manager to work with the Amazon platform.
     */
    fun withAmazon(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.AMAZON
        return this
    }

    /**
     * Add a custom player id provider to your GoogleManager instance. This will produce the
     * necessary changes on the payload to send to the Tfg server for validation.
     * @param provider Your custom player id provider
     */
    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        // Stored only as a settings property under this key, for the billing implementation
        // created at build time to read.
        billingManagerSettings.putProperty("customPlayerIdProvider", provider)
        return this
    }

    /**
     * Enables or disables the debug mode of the billing manager.
     */
    fun withDebug(debug: Boolean): BillingManagerBuilder {
        billingManagerSettings.debug = debug
        return this
    }

    /**
     * Set the manager to work with Google Play. An RSA public key is needed for the
     * `PurchaseInfo` signature validation.
     *
     * @param publicKey The RSA public key of your app
     * @param validatorSkuWhiteList a list of product SKUs that should be only validated with the server side protocol.
     */
    fun withGoogle(publicKey: String, validatorSkuWhiteList: List<String>): BillingManagerBuilder {
        checkManagerAlreadySelected()

        billingManagerSettings.type = BillingManagerType.GOOGLE
        billingManagerSettings.putProperty("publicKey", publicKey)
        billingManagerSettings.putProperty("skuWhiteList", validatorSkuWhiteList)

        // Save the tfg receipt validator into the builder, if no other has been built yet.
        if (null == billingManagerSettings.getProperty("receiptVerifier")) {
            // The default verifier is added only when none has been registered, so a verifier put
            // into the settings earlier is kept.
            billingManagerSettings.putProperty("receiptVerifier", TfgReceiptVerifierServer())
        }
        return this
    }

    /**
     * Sets the [PayloadBuilder] to be used by the Google billing manager.
     * @param builder
     */
    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        payloadBuilder = builder
        return this
    }

    /**
     * Set the known products to be used as a starting point in the list of products available for
     * purchase. This list WILL NOT be updated unless you call
     * `BillingManager.updateProductsList()`.
     *
     * @param products the known product ids.
     */
    fun withProducts(products: List<String>): BillingManagerBuilder {
        // These ids are only a starting list; it changes only when updateProductsList is called.
        billingManagerSettings.putProperty("productsKey", products)
        return this
    }
}
