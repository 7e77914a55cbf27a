/*
 * A callback base whose run does nothing until a subclass overrides it; a handler stores the
 * response message and its JSON text on it just before running it. Helper methods then read a
 * response body shaped as an errors object of field-to-message arrays into a map, pick one message
 * to show, or test for a specific field error.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AylaRunnable implements Runnable {
    String json;
    Message message;
    /**
     * Optional object held weakly; getReference needs it set by the constructor or by
     * setReference, since mReference is otherwise null.
     */
    WeakReference<Object> mReference;

    public AylaRunnable() {

    }

    public AylaRunnable(Object obj) {
        mReference = new WeakReference<>(obj);
    }

    public void run(){
    }

    void setMessage(Message message) {
        this.message = message;
    }

    void setJson(String json) {
        this.json = json;
    }

    void setReference(Object object) {
        mReference = new WeakReference<>(object);
    }

    public Message getMessage() {
        return message;
    }

    public String getJSON() {
        return json;
    }

    public Object getReference() {
        return mReference.get();
    }

    /**
     * Returns an empty map when json is null or has no errors key. Parsing stops at the first JSON
     * problem, such as a field whose value is not an array, and the fields read up to that point
     * are returned.
     */
    public HashMap<String, ArrayList<String>> getErrors() {
        HashMap<String, ArrayList<String>> errorMap = new HashMap<>();
        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has("errors")) {
                    jsonObj = jsonObj.getJSONObject("errors");
                    Iterator<String> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        ArrayList<String> fieldErrors = new ArrayList<>();
                        JSONArray specificJSON = jsonObj.getJSONArray(key);
                        int l = specificJSON.length();
                        for (int i = 0; i < l; i++) {
                            String value = specificJSON.getString(i);
                            fieldErrors.add(value);
                        }
                        errorMap.put(key, fieldErrors);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorMap;
    }

    /**
     * getMessage must be non-null when a context is given. The chosen field is whichever one the
     * HashMap yields first, not the first one in the JSON. Example: password_confirmation with
     * does not match gives "Password confirmation does not match."; an empty list gives
     * "password_confirmation error." with no capital letter.
     */
    public String getFirstError(Context context) {
        HashMap<String, ArrayList<String>> errors = getErrors();
        if (context == null) {
            return "Sorry, there was an error";
        }

        if (getMessage().arg1 == 1110) {
            return context.getString(R.string.error_service_unreachable);
        }

        if (errors.size() == 0) {
            return context.getString(R.string.error_unknown);
        }

        String key = (String) errors.keySet().toArray()[0];
        if (errors.get(key).size() == 0) {
            return key + " error.";
        }

        String error = key.replace("_", " ") + " " + errors.get(key).get(0) + ".";
        return error.substring(0, 1).toUpperCase() + error.substring(1);
    }

    /**
     * A null error asks only whether the field has any entry; otherwise the exact message must be
     * in the field's list. Each getErrors call parses the JSON again.
     */
    public boolean hasError(String key, String error) {
        if (error == null) {
            if (getErrors().containsKey(key)) {
                return true;
            }
        } else {
            if (getErrors().containsKey(key)) {
                ArrayList<String> errors = getErrors().get(key);
                if (errors.contains(error)) {
                    return true;
                }
            }
        }

        return false;
    }
}
