package com.brivozo.circlemusictageditor.model;

import java.util.List;

/**
 * The search service's answer, in its JSON field names.
 */
public class SearchResponse {

    private Integer resultCount;
    private List<SearchResult> results;

    public Integer getResultCount() {
        return resultCount;
    }

    public List<SearchResult> getResults() {
        return results;
    }
}
