package com.eldatec.libs.billing.internal

/**
 * Carries the id of the product that one consume operation is about.
 */
class ConsumeOperation(val productId: String)
