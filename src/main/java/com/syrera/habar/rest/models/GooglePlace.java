package com.syrera.habar.rest.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One result of a Google Places search.
 */
public class GooglePlace implements Serializable {
    @SerializedName("place_id")
    private String id;
    private String name;
    private String icon;
    /** Given by the text search, in place of vicinity. */
    @SerializedName("formatted_address")
    private String address;
    private String vicinity;
    private List<String> types;
    private Geometry geometry;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAddress() {
        return address;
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
