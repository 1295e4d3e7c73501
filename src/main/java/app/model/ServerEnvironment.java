/*
 * A single constant holds three fixed strings that the getters return unchanged. Adding another
 * placement set means adding a constant with its own three ids.
 */
package app.model;

/**
 * Ad unit ids of one ad placement set: getId() and getAppId() name native ad units (getAppId() also
 * initializes the ad SDK), getAppSecret() the interstitial ad unit. Each value keys a native ad queue.
 */
public enum ServerEnvironment {
    DEFAULT("default-native", "default-native-list", "default-interstitial");

    private final String id;
    private final String appId;
    private final String appSecret;

    ServerEnvironment(String id, String appId, String appSecret) {
        this.id = id;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
