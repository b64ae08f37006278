/*
 * Subclass of LentBaseInteractor that adds only a log tag; its other behaviour is inherited.
 */
package com.syrera.habar.lent.list.interactor

import com.syrera.habar.lent.base.interactor.LentBaseInteractor

class LentUserListInteractor
    : LentBaseInteractor() {

    companion object {
        val TAG = "#HABAR " + LentUserListInteractor::class.java.simpleName
    }

}
