/*
 * Lists sound-type variants from the repository as view models and stores the chosen variant's id
 * in preferences under KEY_CHECKED_SOUND_VARIANT. loadAndCheckKoranVariant first marks the variant
 * loaded in the repository, while checkKoranVariant only stores the id.
 */
package com.syrera.habar.settings.koran.interactor

import android.util.Log

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.pixplicity.easyprefs.library.Prefs

import rx.Single

class SettingsKoranAudioInteractor : BaseSettingsKoranInteractor(), ISettingsKoranAudioInteractor {

    companion object {
        val TAG = "#HABAR " + SettingsKoranAudioInteractor::class.java.simpleName
    }

    override fun getAudioVariants(): Single<List<KoranVariantViewModel>> {
        Log.d(TAG, "getting audio variants")

        return koranVariantRepository
                .getByType(KoranVariantRepository.Companion.Types.SOUND.type)
                .map { it.map { KoranVariantRepository.toViewModelForm(it) } }
    }

    override fun loadAndCheckKoranVariant(koranVariant: KoranVariant): Single<Boolean> {
        return koranVariantRepository
                .setIsLoaded(koranVariant.id, true)
                .flatMap {
                    // This write runs only after setIsLoaded succeeds, because an error skips
                    // flatMap and reaches the subscriber instead.
                    Prefs.putInt("KEY_CHECKED_SOUND_VARIANT", koranVariant.id)

                    Single.just(true) }
    }

    override fun isLoadedKoranVariant(idKoranVariant: Int): Single<Boolean> {
        return koranVariantRepository.isLoaded(idKoranVariant)
    }

    override fun checkKoranVariant(koranVariant: KoranVariant): Single<Boolean> {

        // The write happens as soon as the method is called, before anyone subscribes to the
        // returned Single.
        Prefs.putInt("KEY_CHECKED_SOUND_VARIANT", koranVariant.id)

        return Single.just(true)
    }
}
