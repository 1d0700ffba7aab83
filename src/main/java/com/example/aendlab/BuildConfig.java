package com.example.aendlab;

/** Автоматически сгенерированный файл. НЕ изменять
 *  Этот класс будет перезаписан при сборке
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 5;
  public static final String APPLICATION_ID = "com.example.aendlab";
}
