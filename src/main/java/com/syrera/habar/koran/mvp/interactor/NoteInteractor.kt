/*
 * Reads and saves ayat notes through AyatRepository and reports each successful save to the shared
 * AyatDataManager. A note that saves as blank counts as a deletion, and a non-blank one counts as
 * an update.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.database.repositories.AyatRepository
import com.syrera.habar.koran.AyatDataManager
import com.syrera.habar.koran.mvp.model.AyatViewModel
import rx.Single

class NoteInteractor:INoteInteractor {

    companion object {
        val TAG = "#HABAR " + NoteInteractor::class.java.simpleName
    }

    private val ayatRepository = AyatRepository()
    private val ayatDataManager = AyatDataManager.getInstance()

    override fun getNote(idAyat: Int): Single<String> {
        return ayatRepository.getNote(idAyat).map { 
            // A missing note comes back as an empty string, so subscribers never receive null.
            it ?: ""
        }
    }

    override fun saveNote(ayatViewModel: AyatViewModel):Single<Int>{
        // A null note is stored as an empty string. Only response code 1 notifies the data
        // manager, and any other code passes through without notifying it.
        return ayatRepository.setNote(ayatViewModel.id, ayatViewModel.note ?: "").map { responseCode ->
            if (responseCode == 1) {
                // a blank note means the note was removed
                if (!ayatViewModel.note.isNullOrBlank()) {
                    ayatDataManager.onUpdateNote(ayatViewModel)
                } else {
                    ayatDataManager.onDeleteNote(ayatViewModel.id)
                }
            }
            // The repository's code is emitted unchanged, whichever branch ran.
            responseCode
        }
    }
    

}
