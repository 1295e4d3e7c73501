/*
 * The two ad formats, with value() giving the string stored for each.
 */
package app.model;

public enum AdType implements Valued<String> {
    Native("Native"),
    Interstitial("Interstitial");

    private final String value;

    AdType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
