// Stand-in helper of the cloud SDK replacement: the cloud's {"<name>":{...}} envelopes.
package com.mitenia.aaml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The cloud wraps each object in a one-key envelope, e.g. {"device":{...}}; lists are arrays of
 * envelopes. These helpers move between that form and the SDK's own classes.
 */
final class AylaJson {
    private AylaJson() {
    }

    static JsonElement unwrap(JsonElement element, String name) {
        if (element != null && element.isJsonObject() && element.getAsJsonObject().has(name)) {
            return element.getAsJsonObject().get(name);
        }
        return element;
    }

    /** Parses one envelope into the SDK class. */
    static <T> T parse(String body, String name, Class<T> type) {
        return AylaSystemUtils.gson.fromJson(unwrap(new JsonParser().parse(body), name), type);
    }

    /** Parses an array of envelopes into an array of the SDK class. */
    static <T> T[] parseArray(String body, String name, Class<T[]> type) {
        JsonArray in = new JsonParser().parse(body).getAsJsonArray();
        JsonArray out = new JsonArray();
        for (JsonElement element : in) {
            out.add(unwrap(element, name));
        }
        return AylaSystemUtils.gson.fromJson(out, type);
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
