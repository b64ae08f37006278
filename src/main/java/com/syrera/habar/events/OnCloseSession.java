/*
 * Empty class with no fields; an instance carries nothing beyond its type.
 */
package com.syrera.habar.events;

public class OnCloseSession {
    public OnCloseSession() {
    }
}
