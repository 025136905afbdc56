package com.EvnoLin.SayTheSameThing;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
