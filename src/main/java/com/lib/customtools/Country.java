package com.lib.customtools;

import org.json.JSONArray;
import org.json.JSONException;

public class Country {
    /**
     * The "result" number of a server answer [{"result":N,...}], or -1 when the answer can't be read.
     */
    public static int getRequestResult(String answer) {
        try {
            return new JSONArray(answer).getJSONObject(0).getInt("result");
        } catch (JSONException e) {
            return -1;
        }
    }
}
