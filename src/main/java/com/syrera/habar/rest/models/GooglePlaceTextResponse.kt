package com.syrera.habar.rest.models

/**
 * The answer of a Google Places text search.
 */
class GooglePlaceTextResponse(val results: List<GooglePlace>?, val status: String?)
