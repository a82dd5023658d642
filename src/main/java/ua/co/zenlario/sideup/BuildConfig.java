package ua.co.zenlario.sideup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
