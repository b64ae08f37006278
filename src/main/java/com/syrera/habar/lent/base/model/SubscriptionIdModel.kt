/*
 * Wraps one subscription id, which Gson reads from the JSON key subscription_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class SubscriptionIdModel(@SerializedName("subscription_id") val subscriptionId: Int)
