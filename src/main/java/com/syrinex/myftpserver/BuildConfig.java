package com.syrinex.myftpserver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
