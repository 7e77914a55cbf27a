/*
 * Gson target for the {"group": ...} wrapper around one group.
 */
package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

public class AylaGroupContainer {

    @Expose
    AylaGroup group;
}
