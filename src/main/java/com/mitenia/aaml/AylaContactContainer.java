package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/**
 *
 * AylaContactContainer
 *
 * data structure to GSON a single contact on JSON parse
 */

class AylaContactContainer {

    /**
     * Gson maps this field by its name, so the JSON key must be "contact".
     */
    @Expose AylaContact contact;

}
