// Stand-in for the InMobi adapter's GDPR consent holder of MoPub mediation.
package com.mopub.mobileads;

import org.json.JSONObject;

public class InMobiGDPR {
    private static JSONObject consent;

    public static void setGDPRConsentDictionary(JSONObject consentObj) {
        consent = consentObj;
    }
}
