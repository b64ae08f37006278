/*
 * Extends the list interactor with a one-shot query for Arabic Koran variants.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.rest.models.KoranVariant

import rx.Single

interface ISettingsKoranArabicInteractor : ISettingsKoranListInteractor {
    fun getArabicVariants(): Single<List<KoranVariant>>
}
