/*
 * Holds one UserModel, set at construction and returned by getUser.
 */
package com.syrera.habar.events;

import com.syrera.habar.database.UserModel;

public class OnImageUpdated {
    private final UserModel user;

    public OnImageUpdated(UserModel user) {
        this.user = user;
    }

    public UserModel getUser() {
        return user;
    }
}
