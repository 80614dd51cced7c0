/* Stand-in for the Facebook SDK (sign-in: not rebuilt). The token carries the signed-in profile
 * that the login's answer gave, which GraphRequest's /me answers from. */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private final JSONObject mProfile;

    public AccessToken(JSONObject profile) {
        mProfile = profile;
    }

    JSONObject getProfile() {
        return mProfile;
    }
}
