package com.syrera.habar.events

/**
 * The camera track of the current user is ready.
 */
class LocalVideoTrackReceive(val userId: Int)
