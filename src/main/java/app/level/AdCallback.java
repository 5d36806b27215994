package app.level;

/**
 * Handed to an overlay with an interstitial; it has nothing to report back.
 */
public interface AdCallback {
}
