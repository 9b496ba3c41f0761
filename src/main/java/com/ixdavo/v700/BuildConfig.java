package com.ixdavo.v700;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ixdavo.v700";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_TYPE = "904";
}
