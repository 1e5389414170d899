package com.brivozo.circlemusictageditor.api;

import com.brivozo.circlemusictageditor.model.SearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * The iTunes search: the tracks that match a term.
 */
public interface SearchService {

    @GET("search")
    Call<SearchResponse> search(@Header("Content-Type") String contentType, @Query("term") String term);
}
