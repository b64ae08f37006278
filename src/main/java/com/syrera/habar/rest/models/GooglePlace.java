package com.syrera.habar.rest.models;

import android.location.Location;

import java.io.Serializable;
import java.util.List;

/**
 * One result of a Google Places search.
 */
public class GooglePlace implements Serializable {
    private String name;
    private String vicinity;
    private List<String> types;
    private Geometry geometry;

    public String getName() {
        return name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public List<String> getTypes() {
        return types;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** The place's point as a Location, so distances can be measured to it. */
    public Location getLocation() {
        Location location = new Location(name);
        location.setLatitude(geometry.getLocation().getLat());
        location.setLongitude(geometry.getLocation().getLng());
        return location;
    }
}
