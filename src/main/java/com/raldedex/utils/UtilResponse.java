/*
 * Accepts a profile JSON object and does nothing with it, because the method body is empty.
 */
package com.raldedex.utils;

import org.json.JSONObject;

public class UtilResponse {

    public static void saveJSONProfile(JSONObject jsonObject) {
    }
}
