/*
 * Wraps one like id, which Gson reads from the JSON key like_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LikeIdModel(@SerializedName("like_id") val likeId: Int)
