/*
 * The host string is read once, when the class loads. A later change to the property is not seen
 * unless the field is reassigned.
 */
package app.model;

public class ServerConfig {
    /** Host (and port) of the app's server: update check, ad tracking, crash reports. Set with -Dmessenger.server=host:port. */
    public static String serverHost = System.getProperty("messenger.server", "127.0.0.1:8087");
}
