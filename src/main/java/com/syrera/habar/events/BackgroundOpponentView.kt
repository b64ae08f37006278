package com.syrera.habar.events

/**
 * The opponent's connection closed, so its tile shows the background.
 */
class BackgroundOpponentView(val userId: Int)
