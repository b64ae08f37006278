/*
 * Describes one azan entry in the list: name, optional links, icon state, and mutable checked and
 * playing flags.
 */
package com.syrera.habar.azan.ui_model

import com.syrera.habar.utils.namaz.NamazState

data class AzanUiModel(
        val name: String,
        val href: String? = null,
        val showHref: String? = null,
        var isChecked: Boolean = false,
        val namazIcon: NamazState = NamazState.AZAN,
        var isPlaying: Boolean = false
)
