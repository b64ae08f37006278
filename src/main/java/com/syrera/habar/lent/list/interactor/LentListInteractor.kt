/*
 * Subclass of LentBaseInteractor that adds only a log tag; its other behaviour is inherited.
 */
package com.syrera.habar.lent.list.interactor

import com.syrera.habar.lent.base.interactor.LentBaseInteractor

class LentListInteractor
    : LentBaseInteractor() {

    companion object {
        val TAG = "#HABAR " + LentListInteractor::class.java.simpleName
    }
}
