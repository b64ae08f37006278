package com.syrera.habar.chat

import android.animation.AnimatorSet

/* Starts the given animator set when run. */
internal class StartAnimatorSetRunnable(private val animators : AnimatorSet) : Runnable {
    override fun run() {
        // Lets an animator set be started wherever a Runnable is accepted.
        animators.start()
    }
}
