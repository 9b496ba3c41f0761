package com.ixdavo.cloud;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ixdavo.cloud";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "cloudRelease";
}
