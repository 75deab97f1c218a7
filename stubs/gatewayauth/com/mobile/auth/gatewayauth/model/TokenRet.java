/*
 * Stand-in for the carrier one-tap login SDK (not served by any registry): a result as the SDK
 * reports it, read back from its JSON text.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static TokenRet fromJson(String json) {
        try {
            TokenRet ret = new TokenRet();
            ret.code = new JSONObject(json).optString("code", null);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }
}
