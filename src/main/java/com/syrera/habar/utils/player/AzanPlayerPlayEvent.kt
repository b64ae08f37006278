package com.syrera.habar.utils.player

/**
 * Azan started playing event
 */
class AzanPlayerPlayEvent
