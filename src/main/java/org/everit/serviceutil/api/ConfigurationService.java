package org.everit.serviceutil.api;

/**
 * Configuration values by key, and the text of the resource that a value names.
 */
public interface ConfigurationService {

  String getStringContent(String key);

  String getValue(String key);

  /**
   * Returns the previous value, which the properties implementation gives as the text "null" for a
   * new key.
   */
  String setValue(String key, String value);

}
