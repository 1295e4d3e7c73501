/*
 * Ad network names. Each value() equals the constant's name, so a stored value and name() are
 * interchangeable.
 */
package app.model;

public enum AdNetwork implements Valued<String> {
    Facebook("Facebook"),
    TikTok("TikTok"),
    InMobi("InMobi"),
    InHouse("InHouse"),
    MoPub("MoPub"),
    Unity_Ads("Unity_Ads"),
    AdColony("AdColony"),
    AppBrain("AppBrain"),
    Mintegral("Mintegral");

    private final String value;

    AdNetwork(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
