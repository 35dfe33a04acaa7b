package com.miretec.WirelessDataCable;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
