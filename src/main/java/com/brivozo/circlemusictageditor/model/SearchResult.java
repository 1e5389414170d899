/*
 * Holds one track of the search service's JSON answer. The private fields carry the JSON key names
 * so Gson can fill them by reflection, and the getters expose them, two under shorter names. A key
 * missing from the answer leaves its field null.
 */
package com.brivozo.circlemusictageditor.model;

/**
 * One track of the search service's answer, in its JSON field names.
 */
public class SearchResult {

    private String trackName;
    private String artistName;
    private String collectionName;
    private String primaryGenreName;
    private String releaseDate;
    private String artworkUrl100;

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getGenre() {
        return primaryGenreName;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getArtworkUrl() {
        return artworkUrl100;
    }
}
