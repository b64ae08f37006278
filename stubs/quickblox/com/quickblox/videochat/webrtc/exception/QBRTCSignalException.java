// Stand-in for QuickBlox's QBRTCSignalException; in-process signals never fail.
package com.quickblox.videochat.webrtc.exception;

public class QBRTCSignalException extends Exception {
}
