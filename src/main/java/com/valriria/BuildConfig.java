package com.valriria;

/**
 * Автоматически генерируемый класс конфигурации сборки.
 * Файл не редактировать — он создаётся плагином android.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.valriria";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
