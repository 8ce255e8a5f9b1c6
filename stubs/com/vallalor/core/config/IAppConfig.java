package com.vallalor.core.config;

/**
 * Stand-in for the application's config library, which is not available here. It holds only the
 * members that this library calls. A key that is not set gives null, 0, 0 and false.
 */
public interface IAppConfig {

  String getString(String key);

  int getInt(String key);

  long getLong(String key);

  boolean getBool(String key);

}
