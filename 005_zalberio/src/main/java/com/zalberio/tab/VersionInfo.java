package com.zalberio.tab;

/**
 *  Encapsulates version information.
 */
public final class VersionInfo {

    /***** Major version. *****/
    private static final int    MAJOR_VERSION = 1;

    /***** Minor version. *****/
    private static final int    MINOR_VERSION = 0;

    /***** Build number. *****/
    private static final String BUILD_NUMBER  = "11";

    /**
     * Make the private default constructor.
     */
    private VersionInfo() {
    }


    /** Return the major version number. */
    public static final int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /** Return the minor version number. */
    public static final int getMinorVersion() {
        return MINOR_VERSION;
    }

    /** Return the overall version number, built from the major and minor version. */
    public static final int getVersion() {
        // Major and minor combine as 100*major + 10*minor, so 1.0 gives 100; a minor version above
        // 9 would overlap the next major.
        return 100 * MAJOR_VERSION + 10 * MINOR_VERSION;
    }

    /** Return the build number. */
    public static final String getBuildNumber() {
        return BUILD_NUMBER;
    }

    /** Return the full release name. */
    public static final String getFullVersion() {
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_NUMBER;
    }
}
