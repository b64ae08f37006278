/*
 * Maps each video-chat peer connection state to the string resource used as its status text,
 * through a lookup table filled once when the class loads.
 */
package com.syrera.habar.utils;

import android.util.SparseArray;

import com.syrera.habar.R;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBRTCConnectionState;

public class QBRTCSessionUtils {

    /**
     * Keyed by the enum's ordinal so an int-keyed SparseArray can hold it; several states share
     * one message, such as both disconnect states and both no-answer states.
     */
    private static final SparseArray<Integer> peerStateDescriptions = new SparseArray<>();

    static {
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_PENDING.ordinal(), R.string.OpponentPending);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTING.ordinal(), R.string.TextStatusConnect);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_CHECKING.ordinal(), R.string.TextStatusChecking);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED.ordinal(), R.string.text_status_connected);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_DISCONNECTED.ordinal(), R.string.TextStatusDisconnected);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_CLOSED.ordinal(), R.string.OpponentClosed);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_DISCONNECT_TIMEOUT.ordinal(), R.string.TextStatusDisconnected);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_NOT_ANSWER.ordinal(), R.string.TextStatusNoAnswer);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_NOT_OFFER.ordinal(), R.string.TextStatusNoAnswer);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_REJECT.ordinal(), R.string.TextStatusRejected);
        peerStateDescriptions.put(QBRTCConnectionState.QB_RTC_CONNECTION_HANG_UP.ordinal(), R.string.AudioCallEnded);
    }

    /**
     * Returns null for any state not put in the table above, so callers must check it before using
     * it as a resource id; a null state throws when its ordinal is read.
     */
    public static Integer getStatusDescriptionResource(QBRTCConnectionState state) {
        return peerStateDescriptions.get(state.ordinal());
    }


}
