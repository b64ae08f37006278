/*
 * Describes one list change: its kind, affected range, optional scroll target and payload.
 */
package com.syrera.habar.chat.interactors

data class ChangeData(val changeType: ChangeType, val position: Int = 0, val count: Int = 0, val haveToScroll :Boolean = true, val scrollToPosition: Int = 0, val extra: Any? = null)
