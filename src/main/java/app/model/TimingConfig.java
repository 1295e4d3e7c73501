/*
 * Durations in milliseconds for prompt and ad timing. Each uses a long literal because 30 days is
 * 2,592,000,000 ms, above the int maximum of 2,147,483,647.
 */
package app.model;

public class TimingConfig {
    /** Wait after a "no" to the rate prompt. */
    public static long cacheExpiryMillis = 30L * 24 * 60 * 60 * 1000;
    /** Time since first run before the review prompt may show. */
    public static long pollIntervalMillis = 7L * 24 * 60 * 60 * 1000;
    /** Time between two review prompts. */
    public static long sessionTimeoutMillis = 30L * 24 * 60 * 60 * 1000;
    /** Grace period after first run before ads show. */
    public static long retryDelayMillis = 3L * 24 * 60 * 60 * 1000;
}
