/*
 * Wraps one news id, which Gson reads from the JSON key news_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class NewsIdModel(@SerializedName("news_id") val newsId: Int)
