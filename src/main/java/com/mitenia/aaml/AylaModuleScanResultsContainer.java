/*
 * Gson target for module scan results: a time value and an array of results, with a toString that
 * prints both on separate lines.
 */
package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

import java.util.Arrays;

class AylaModuleScanResultsContainer {

    @Expose
    long mtime;
    @Expose
    AylaModuleScanResults[] results;

    AylaModuleScanResultsContainer() {

    }


    /**
     * Arrays.toString prints each result's own toString, or null when results is absent.
     */
    @Override
    public String toString() {

        final String NEW_LINE = System.getProperty("line.separator");

        StringBuilder result = new StringBuilder();
        result.append(this.getClass().getName() + " Object {" + NEW_LINE);
        result.append(" mtime: " + this.mtime + NEW_LINE);
        result.append(" AylaModuleScanResults: " + Arrays.toString(this.results) + NEW_LINE);
        result.append("}");

        return result.toString();
    }
}
