package com.syrera.habar.events

/**
 * The opponent did not answer, so its tile stops showing progress.
 */
class ProgressBarForOpponentGone(val userId: Int)
