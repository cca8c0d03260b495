package com.quavatec.booksofwonders.journey.seek.and.find.games;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavatec.booksofwonders.journey.seek.and.find.games";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3028;
    public static final String VERSION_NAME = "1.14.8";
}
