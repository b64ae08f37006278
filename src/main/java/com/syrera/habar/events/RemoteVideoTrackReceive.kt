package com.syrera.habar.events

/**
 * A video track of the opponent arrived.
 */
class RemoteVideoTrackReceive(val userId: Int)
