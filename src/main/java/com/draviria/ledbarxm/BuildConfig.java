package com.draviria.ledbarxm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
