package com.vallalor.core.config;

import java.util.Properties;

/**
 * Stand-in for the application's config library: an {@link IAppConfig} over
 * {@link java.util.Properties}, which a caller may load from a file.
 */
public class PropertiesAppConfig implements IAppConfig {

  private final Properties m_properties;

  public PropertiesAppConfig(final Properties properties) {
    m_properties = properties;
  }

  @Override
  public String getString(final String key) {
    return m_properties.getProperty(key);
  }

  @Override
  public int getInt(final String key) {
    return Integer.parseInt(m_properties.getProperty(key, "0"));
  }

  @Override
  public long getLong(final String key) {
    return Long.parseLong(m_properties.getProperty(key, "0"));
  }

  @Override
  public boolean getBool(final String key) {
    return Boolean.parseBoolean(m_properties.getProperty(key));
  }

}
