/*
 * Serializable holder for a single LocationGoogle value, read and written only through its getter
 * and setter.
 */
package com.syrera.habar.rest.models;

import java.io.Serializable;

public class Geometry implements Serializable {

    private LocationGoogle location;

    public LocationGoogle getLocation() {
        return location;
    }

    public void setLocation(LocationGoogle location) {
        this.location = location;
    }
}
