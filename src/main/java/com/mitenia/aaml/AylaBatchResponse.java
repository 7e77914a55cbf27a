package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/**
 *
 * AylaBatchResponse
 *
 * Object for parsing the JSON response of a batch datapoint request.
 */
public class AylaBatchResponse extends AylaSystemUtils {

    @Expose public String dsn;
    @Expose public String name;
    @Expose public AylaDatapoint datapoint;
    /**
     * Status reported for this entry of the batch response.
     */
    @Expose public int status;
}
