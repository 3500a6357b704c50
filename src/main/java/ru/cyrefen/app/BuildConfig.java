package ru.cyrefen.app;

public final class BuildConfig {
  public static final String API_BASE = System.getProperty("cyrefen.api", "https://app-backend.example");

  public static final String APPLICATION_ID = "ru.cyrefen.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.8";
}
