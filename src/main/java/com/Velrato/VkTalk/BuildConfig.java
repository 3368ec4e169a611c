package com.Velrato.VkTalk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
