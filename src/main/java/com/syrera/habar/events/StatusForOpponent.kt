package com.syrera.habar.events

/**
 * The call state to show for the opponent, as display text.
 */
class StatusForOpponent(val status: String)
