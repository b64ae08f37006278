package com.syrera.habar.rest.models;

import java.util.List;

/**
 * A page of a nearby search; next_page_token asks for the next page and is absent on the last.
 */
public class GooglePlaceResponse {
    private List<GooglePlace> results;
    private String next_page_token;

    public List<GooglePlace> getResults() {
        return results;
    }

    public String getNext_page_token() {
        return next_page_token;
    }
}
