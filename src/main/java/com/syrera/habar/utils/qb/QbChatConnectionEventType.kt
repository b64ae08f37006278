/*
 * Lists the connection, closing and reconnection states carried by the shared chat connection
 * subject.
 */
package com.syrera.habar.utils.qb

enum class QbChatConnectionEventType{
    CONNECTED,
    AUTHENTICATED,
    CONNECTION_CLOSED,
    CONNECTION_CLOSED_ON_ERROR,
    RECONNECTING_IN,
    RECONNECTION_SUCCESSFUL,
    RECONNECTION_FAILED
}
