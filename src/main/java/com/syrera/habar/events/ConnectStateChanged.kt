/*
 * Carries a single Boolean connection flag as an immutable value object.
 */
package com.syrera.habar.events

class ConnectStateChanged(val isConnected: Boolean)
