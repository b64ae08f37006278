/*
 * Declares one read of all juz view models, wrapped in an rx Single.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.koran.mvp.model.JuzViewModel
import rx.Single

interface IJuzRepository {
    fun getJuzes(): Single<List<JuzViewModel>>
}
