package com.rentedex.uc;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
