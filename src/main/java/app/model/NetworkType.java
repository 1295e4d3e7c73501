/*
 * Network choice (any, Wi-Fi or mobile), each with the lowercase string that value() returns.
 */
package app.model;

public enum NetworkType implements Valued<String> {
    ANY("any"),
    WIFI("wifi"),
    MOBILE("mobile");

    private final String value;

    NetworkType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
