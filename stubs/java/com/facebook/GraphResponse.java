/* Stand-in for the Facebook SDK (sign-in: not rebuilt). */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;

    GraphResponse(JSONObject object) {
        mObject = object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + mObject + "}";
    }
}
