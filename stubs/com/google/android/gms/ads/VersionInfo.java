// Stand-in for Google Mobile Ads' com.google.android.gms.ads.VersionInfo (returned by
// MobileAds.getVersion()).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, offers no getMicroVersion; only toString shows that part.
 */
public class VersionInfo {

    private final int majorVersion;
    private final int minorVersion;
    private final int microVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.microVersion = microVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + microVersion;
    }
}
