/*
 * Pairs a subscriber id with a publisher id, each read from its snake_case JSON key.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LentSubscriptionModel(
        @SerializedName("subscriber_id") val subscriberId: Int,
        @SerializedName("publisher_id") val publisherId: Int
)
