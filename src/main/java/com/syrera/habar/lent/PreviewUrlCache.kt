/*
 * Lazily creates a single map from string key to URL preview model on the first getInstance call
 * and returns that same map on every later call.
 */
package com.syrera.habar.lent

import com.syrera.habar.lent.base.model.UrlPreviewModel

object PreviewUrlCache {
    @JvmField
    var instance: HashMap<String, UrlPreviewModel>? = null

    fun getInstance(): HashMap<String, UrlPreviewModel> {
        return if (instance != null) {
            instance!!
        } else {
            instance = HashMap()
            PreviewUrlCache.instance!!
        }
    }
}
