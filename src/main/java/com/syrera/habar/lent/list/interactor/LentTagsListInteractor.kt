/*
 * Loads the posts matching one tag through the inherited api and passes each post model through
 * composeWithLocalLikesCount before returning them as a Single.
 */
package com.syrera.habar.lent.list.interactor

import com.syrera.habar.lent.base.interactor.LentBaseInteractor
import com.syrera.habar.lent.base.model.LentPostModel

import rx.Single

class LentTagsListInteractor
    : LentBaseInteractor() {

    companion object {
        val TAG = "#HABAR " + LentTagsListInteractor::class.java.simpleName
    }

    public fun loadPostsByTag(tag: String): Single<List<LentPostModel>> {
        return api
                .searchByTags(listOf(tag))
                .map { models ->
                    models.map {
                        // Each model is replaced by the base class's result for it, so order and
                        // count stay the same.
                        composeWithLocalLikesCount(it)
                    }
                }
                .toSingle()
    }

}
