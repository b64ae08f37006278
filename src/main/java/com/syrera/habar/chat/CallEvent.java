/*
 * Carries one int event type, set once in the constructor and read back through getType.
 */
package com.syrera.habar.chat;

public class CallEvent {
    private int type;

    public CallEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
