/*
 * Rx predicate that passes a list of UserGeo only when it has at least one entry.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.rest.models.UserGeo
import rx.functions.Func1

internal object OccupantsLocationFilter : Func1<List<UserGeo>, Boolean> {
    override fun call(users: List<UserGeo>): Boolean {
        return users.isNotEmpty()
    }
}
