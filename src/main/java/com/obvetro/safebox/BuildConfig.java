package com.obvetro.safebox;

/**
 * 应用配置类，用于参数区分开关
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.obvetro.safebox";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "obvetro";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0.1";
}
