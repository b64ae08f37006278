/*
 * Gson maps publisher_id and last_news_time here, and the time string may be null.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class PublisherModel(@SerializedName("publisher_id") val publisherId: Int, @SerializedName("last_news_time") val lastUpdate: String?)
